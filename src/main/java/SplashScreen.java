/*
 * Shows a splash image centred on a white screen and offers the opening menu choices. The
 * constructor loads the image and scans record store names for ones ending in ".art", so the menu
 * offers offline reading only when saved articles exist. The first paint schedules splashTimer on
 * the shared timer to fire after 3000 ms; the online and offline commands and clearImages cancel
 * it. Those two commands set NetworkClient.onlineMode before calling canvas.startBackgroundLoad,
 * since that flag decides whether later requests open connections.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements ScreenHandler {

    // backlink

    ConfigScreen canvas;

    // state

    int width, height;

    Image splashImage;

    /**
     * Set when at least one record store name ends in ".art"; buildMenu adds the offline command
     * only then.
     */
    boolean hasArticles = false;

    /**
     * Lets paint schedule splashTimer just once, because a TimerTask cannot be scheduled a second
     * time on later repaints.
     */
    boolean firstPaint = true;

    TimerTask splashTimer;

    Timer timer;

//--------------------------------------------------------------------

    public SplashScreen(ConfigScreen canvas, Timer timer) {
        this.canvas = canvas;
        this.timer = timer;
        width = canvas.getWidth();
        height = canvas.getHeight();

        try {
            splashImage = Image.createImage("/splash1.png");
        } catch (IOException failedToLoadSplash) {
        }

        splashTimer = new ScreenUpdateTask(this);

        // Check the record stores for saved articles.

        String[] storeNames = Storage.listStores();
        if (storeNames != null)
            for (int i = 0; i < storeNames.length || (i == 0 && NewsScreen.tinyScreenMode != 0); i++) {
                if (storeNames[i].endsWith(".art")) {
                    hasArticles = true;
                    if (NewsScreen.tinyScreenMode == 0) break;
                }
            }
    }

//--------------------------------------------------------------------

    public void show() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Menu order is online first, offline only with saved articles, then help and about items as
     * their config flags allow, and exit last.
     */
    public void buildMenu(CommandMenu menu) {
        menu.items.removeAllElements();
        menu.items.addElement(News.onlineCommand);
        if (hasArticles) menu.items.addElement(News.offlineCommand);
        if (AppConfig.helpMenuEnabled) menu.items.addElement(News.helpCommand);
        if (AppConfig.aboutAppEnabled) menu.items.addElement(News.aboutAppCommand);
        if (AppConfig.aboutContentEnabled) menu.items.addElement(News.aboutContentCommand);
        menu.items.addElement(News.exitCommand);
    }

    public void clearImages() {
        splashTimer.cancel();
    }

    public void handleCommand(Command command) {
        // The menu command is passed on to the canvas rather than handled by this screen.
        if (command == News.menuCommand) {
            canvas.commandAction(command, null);
            if (NewsScreen.tinyScreenMode == 0) return;
        }

        if (command == News.onlineCommand) {
            splashTimer.cancel();
            // Setting onlineMode to true is what lets NetworkClient.sendRequest open connections.
            NetworkClient.onlineMode = true;
            canvas.startBackgroundLoad(true);
            if (NewsScreen.tinyScreenMode == 0) return;
        }

        if (command == News.offlineCommand) {
            splashTimer.cancel();
            // With onlineMode false, sendRequest returns empty responses without connecting.
            NetworkClient.onlineMode = false;
            // Offline loading hides the activity indicator before the load starts.
            News.activityIndicator.setVisible(false);
            canvas.startBackgroundLoad(false);
        }
    }

    public void handleKey(int keyCode) {
    }

    public void hide() {
    }

    public void paint(Graphics g) {
        g.setColor(AppConfig.WHITE);
        g.fillRect(0, 0, width, height);
        // Halving by shift puts the image centre at the screen centre, for example 176 by 208
        // gives the point 88, 104.
        g.drawImage(splashImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        if (firstPaint) {
            firstPaint = false;
            timer.schedule(splashTimer, 3000);
        }
        canvas.paintSoftKeys(g);
    }
}
