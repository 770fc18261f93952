/*
 * Runs a full-screen canvas that hosts one page at a time, passing it paint calls, key presses and
 * commands, and drawing the soft-key bar and the scroll arrows on top. Commands are checked in a
 * fixed order: the terms and operator forms come first, then navigation, the menu, the loading bar
 * and the help pages, and anything left goes to the current page. At startup a request to the
 * configured server returns ticker, certificate, structure, info and server-address sections,
 * which are parsed and, in online mode, stored. A certificate starting with ERROR instead carries
 * an offer template, which is turned into three forms for picking a country and an operator. The
 * current page must be set by opening the splash page before any page switch, because each switch
 * first asks the old page to release its images.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements both listener interfaces so the operator forms can report list changes through
 * itemStateChanged, while commands on those forms are sent to the MIDlet's main canvas.
 */
class ConfigScreen extends FullCanvas implements CommandListener, ItemStateListener
{
    /**
     * Receives every paint, key and command not handled here; it stays null until openSplashPage,
     * and both setPage and keyPressed dereference it.
     */
    ScreenHandler currentPage;
    /**
     * Kept so a cancelled load or a failed startup request can return to the same splash page.
     */
    SplashScreen splashPage;
    /**
     * Shown while the startup data loads; while it is current, commandAction ignores every command
     * except Cancel.
     */
    ScreenHandler loadingBar;

    /**
     * Byte of the 0xRRGGBB colour used to tint the arrows, as the shift 8*colorChannel shows: 0 is
     * blue, 1 green and the default 2 red.
     */
    int colorChannel=Integer.parseInt(AppConfig.getStringOr("col.arrows", "2"));
    /**
     * Written by updateArrowColors and read by paintSoftKeys.
     */
    int activeColor=AppConfig.BLACK;
    int inactiveColor=AppConfig.WHITE;
    int arrowLevel=0;

    /**
     * The left and right pair are what the soft keys show and trigger; the saved pair holds them
     * while a help or about text is open, so Back on the text pager can put them back.
     */
    private Command
            leftCommand,
            rightCommand,
            savedLeftCommand,
            savedRightCommand;

    /**
     * Set by parseServerResponse from the last reply; info is shown as a server message when
     * longer than one character, and certificate decides between saving a new id and the
     * expired-offer path.
     */
    String ticker, info;
    String certificate;
    String serverUrl;
    StringBuffer buffer;

// MIDlet which uses this Canvas
//
    private final News midlet;

    /**
     * countryIndex is the item index of the country list on the first form, and operatorSlot
     * encodes the operator list position as form*10+item, for example 12 for item 2 on form 1.
     */
    int countryIndex=0,operatorSlot=0,cursor=0;

    /**
     * Its keys are matched by prefix to list a country's operators, so the Hashtable's enumeration
     * order, not the certificate order, decides the order of the operator list.
     */
    Hashtable operatorsByCountry;
    /**
     * Both are rebuilt from the certificate; entry 0 of each list is a Select placeholder that the
     * code treats as no choice.
     */
    ChoiceGroup countryChoice,operatorChoice;
    /**
     * Summary template taken from the text after the last %p marker; kept across calls so operator
     * changes can redraw the summary.
     */
    String templateText=null;

    /**
     * Screen size goes into shared static fields that paint and paintSoftKeys use, so this
     * constructor must run before any painting. arrowX centres the 9-pixel-wide arrows: on a
     * 176-pixel screen it is 88-4=84, spanning 84 to 92. The 5-row arrows sit 17 and 9 pixels
     * above the bottom edge, inside the soft-key bar.
     */
    ConfigScreen(News midlet)
    {
// Set parent MIDlet
        this.midlet=midlet;

        currentPage=null;
        loadingBar=new LoadingBar(this, midlet.timer);
        News.screenWidth=getWidth();
        News.screenHeight=getHeight();
        News.arrowX=(News.screenWidth>>1)-4;
        News.upArrowY=News.screenHeight-17;
        News.downArrowY=News.screenHeight-9;
        News.activityIndicator=new ActivityIndicator(this, 2, 2);
        News.activityIndicator.start();
    }

    /**
     * Must be called before setPage, because setPage asks the current page to clear its images and
     * would fail while it is still null. The menu and exit soft keys are set before the splash
     * page is shown.
     */
    public void openSplashPage()
    {
        setLeftCommand(News.menuCommand);
        setRightCommand(News.exitCommand);
        splashPage=new SplashScreen(this, midlet.timer);
        currentPage=splashPage;
        currentPage.show();
    }

    /**
     * These four only store and return commands; paintSoftKeys draws their labels and keyPressed
     * sends them to commandAction when a soft key is pressed.
     */
    public void setLeftCommand(Command command)
    {
        leftCommand=command;
    }

    public void setRightCommand(Command command)
    {
        rightCommand=command;
    }

    public Command getLeftCommand()
    {
        return leftCommand;
    }

    public Command getRightCommand()
    {
        return rightCommand;
    }

    void exitWith(String url)
    {
        midlet.exitWith(url);
    }

    void showAlert(String title, String message, AlertType type)
    {
        midlet.showAlert(title, message, type);
    }

    /**
     * ConnectionNotFoundException is tested before IOException because it is a subclass and would
     * otherwise be reported as 702. A server Response reports its own HTTP code; any other error
     * type shows nothing.
     */
    void handleError(Object error, boolean doClose)
    {
        if(error instanceof ConnectionNotFoundException)
        {
            showErrorCode(701, doClose);
            return;
        }

        if(error instanceof IOException)
        {
            showErrorCode(702, doClose);
            return;
        }

        if(error instanceof OutOfMemoryError)
        {
            showErrorCode(703, doClose);
            return;
        }

        if(error instanceof Response)
        {
            showErrorCode(((Response) error).responseCode, doClose);
        }
    }

    /**
     * Shows the configured HTTP error text with the code in brackets, e.g. (702); doClose is
     * passed unchanged to showAlertThenExit.
     */
    void showErrorCode(int code, boolean doClose)
    {
        midlet.showAlertThenExit(AppConfig.getString("err.info")
        , AppConfig.httpErrorMessage+"("+code+")", AlertType.INFO, doClose);
    }

    /**
     * Paints a white bar whose top lies font height plus 3 pixels above the bottom edge, with the
     * labels bottom-aligned 2 pixels up and 4 pixels in from each side. The fill is 30 pixels
     * tall, so it runs past the screen bottom whenever the font is shorter than 27 pixels.
     */
    public void paintSoftKeys(Graphics g)
    {
        g.setFont(News.boldLargeFont);
        g.setColor(AppConfig.WHITE);
        g.fillRect(0, News.screenHeight-News.boldLargeFont.getHeight()-3, News.screenWidth, 30);

        g.setColor(AppConfig.BLACK);

        if(leftCommand!=null)
        {
            g.drawString(leftCommand.getLabel(), 4, News.screenHeight-2, Graphics.LEFT|Graphics.BOTTOM);
        }

        if(rightCommand!=null)
        {
            g.drawString(rightCommand.getLabel(), News.screenWidth-4, News.screenHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
        }

        // Scroll arrows appear only on the reports, detail and text pager pages. When arrowLevel
        // is above zero the up arrow gets activeColor and the down arrow inactiveColor; at zero or
        // below it is the other way round.
        if(currentPage==midlet.reportsScreen
        || currentPage==midlet.detailScreen
        || currentPage==midlet.textPagerScreen)
        {
            g.setColor(activeColor);

            if(arrowLevel>0)
            {
                drawUpArrow(g, News.arrowX, News.upArrowY);
                g.setColor(inactiveColor);
                drawDownArrow(g, News.arrowX, News.downArrowY);

                return;
            }

            drawDownArrow(g, News.arrowX, News.downArrowY);
            g.setColor(inactiveColor);
            drawUpArrow(g, News.arrowX, News.upArrowY);
        }
    }

    /**
     * With more than three pages, arrowLevel=10*page-5*(numberOfPages-1) is negative before the
     * middle page and positive after it, and the divisor 5*(numberOfPages+1)-10 equals
     * 5*(numberOfPages-1), so for page 0 to numberOfPages-1 intensity runs from 0 at the middle to
     * 255 at either end. For 5 pages, page 0 gives arrowLevel -20, ratio -100 and intensity 255;
     * page 1 gives -10, -50 and 255*50/100=127.
     */
    public void updateArrowColors(int page, int numberOfPages)
    {
// Disable the up/down arrows when paging is not possible
//
        if(numberOfPages<=3)
        {
            // White on the white soft-key bar hides both arrows.
            activeColor=AppConfig.WHITE;
            inactiveColor=AppConfig.WHITE;
            return;
        }

        arrowLevel=(10*page-5*(numberOfPages-1));

        int intensity=255*Math.abs((100*arrowLevel)/((5*(numberOfPages+1)-10)))/100;

        // The active arrow keeps only the chosen channel and darkens as intensity grows: with the
        // default channel, intensity 255 gives black, 127 gives 128<<16, a dark red, and the
        // middle page gives pure red.
        activeColor=(255-intensity)<<(8*colorChannel);
        inactiveColor=0;

        // The inactive arrow gets 255 in the chosen channel and intensity in the other two, so it
        // fades from that pure colour at the middle page to white, invisible on the bar, at the
        // first and last page.
        for(int channel=0;channel<3;)
        {
            if(channel==colorChannel)
            {
                inactiveColor+=255<<(channel*8);
            }
            else
            {
                inactiveColor+=intensity<<(channel*8);
            }

            channel++;
        }
    }

    /**
     * Draws a filled triangle five rows tall: one pixel at x+4 on the top row, widening by one
     * pixel each side per row to nine pixels at y+4. drawDownArrow draws the same shape upside
     * down.
     */
    private void drawUpArrow(Graphics g, int x, int y)
    {
        g.drawLine(x+4, y, x+4, y);
        g.drawLine(x+3, y+1, x+5, y+1);
        g.drawLine(x+2, y+2, x+6, y+2);
        g.drawLine(x+1, y+3, x+7, y+3);
        g.drawLine(x, y+4, x+8, y+4);
    }

    private void drawDownArrow(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x+8, y);
        g.drawLine(x+1, y+1, x+7, y+1);
        g.drawLine(x+2, y+2, x+6, y+2);
        g.drawLine(x+3, y+3, x+5, y+3);
        g.drawLine(x+4, y+4, x+4, y+4);
    }

    /**
     * A repaint whose clip lies inside the activity indicator redraws just the indicator and
     * leaves the page as it is. Otherwise the page paints first, and the indicator and the 1-pixel
     * frame are drawn over it.
     */
    public void paint(Graphics g)
    {
        if(News.activityIndicator.isClipInside(g))
        {
            News.activityIndicator.paintIndicator(g);
            return;
        }

        if(currentPage!=null) currentPage.paint(g);

        News.activityIndicator.paintIndicator(g);

// Draw a 1-point frame around the screen edge
//
        g.setColor(AppConfig.WHITE);
        g.drawRect(0, 0, News.screenWidth-1, News.screenHeight-1);
    }

    public void showNotify()
    {
        if(currentPage!=null) currentPage.hide();
    }

    /**
     * Any key clears the idle flag. Soft keys go through commandAction with whatever command is
     * set, the fire key closes an open menu or runs its first entry, and every other key goes to
     * the current page.
     */
    public void keyPressed(int keyCode)
    {
        News.idle=false;

// Left softkey
        if(keyCode==AppConfig.KEY_SOFT_LEFT)
        {
            commandAction(leftCommand, null);
            return;
        }

// Right softkey
        if(keyCode==AppConfig.KEY_SOFT_RIGHT)
        {
            commandAction(rightCommand, null);
            return;
        }

// Select key closes an open menu
        if(keyCode==AppConfig.KEY_FIRE && midlet.menuScreen.opened)
        {
            midlet.menuScreen.dismiss();
            return;
        }

// Select key runs the first menu entry
        if(keyCode==AppConfig.KEY_FIRE)
        {
            currentPage.buildMenu(midlet.menuScreen);

            // The first entry runs only when buildMenu produced at least two entries; with zero or
            // one, the fire key does nothing.
            if(midlet.menuScreen.items.size()<=1) return;

            commandAction((Command) midlet.menuScreen.items.elementAt(0), null);
            return;
        }

// Send the actual keypress to the current visible page.
//
        currentPage.handleKey(keyCode);
    }

    public void setPage(ScreenHandler page)
    {
// Don't change until we have something to change to...
//
        if(page==null) return;

        // currentPage must already be set (openSplashPage does this), since the old page releases
        // its images before the switch.
        currentPage.clearImages();

// Switch the pages.
//
        currentPage=page;
        currentPage.show();
    }

    public boolean isOnMainPage()
    {
        // The reports screen counts as the main page here, not the splash page held in splashPage.
        return currentPage==midlet.reportsScreen;
    }

    /**
     * Tests run in a fixed order and the first match returns, so moving a test changes which
     * handler wins; for example the text pager Back test has to stay ahead of the general Back
     * test. Any exception thrown by a handler is caught and dropped, leaving the screen unchanged.
     */
    public void commandAction(Command command, Displayable screen)
    {
        try
        {
// Terms and conditions or the operator forms are being shown
//
            if(midlet.forms!=null || midlet.termsForm!=null)
            {
                // termsShown counts accepted texts. When it reaches termsIndex the main canvas
                // returns and acceptance is stored; otherwise the next text,
                // termsText[termsShown], is shown. If termsShown starts at 0 and termsIndex is 2,
                // the first Accept shows termsText[1] and the second stores the acceptance.
                if(command==News.acceptCommand)
                {
                    ++News.termsShown;

                    if(News.termsShown==News.termsIndex)
                    {
                        midlet.display.setCurrent(midlet.mainCanvas);

// Remember that the user has seen/accepted the T&C...
//
                        Storage.writeRecord("accepted.txt", "yes".getBytes());
                        midlet.termsForm=null;
                        News.termsText=null;

                        return;
                    }

                    // A fresh form is built for each text, with the placeholder as item 0, so
                    // set(0, ...) below can replace it once the form is on screen.
                    midlet.termsForm=new Form(AppConfig.getStringOr("m.tac", "Terms and conditions"));
                    midlet.termsForm.append("Loading next text. Please wait...");
                    midlet.termsForm.addCommand(News.exitCommand);
                    midlet.termsForm.addCommand(News.acceptCommand);
                    // Its commands go to the main canvas, so the next Accept or Exit comes back
                    // through this branch.
                    midlet.termsForm.setCommandListener(midlet.mainCanvas);

                    midlet.display.setCurrent(midlet.termsForm);

                    midlet.termsForm.set(0, new StringItem(null, News.termsText[News.termsShown]));
                    return;
                }

                if(command==News.backCommand && midlet.forms!=null)
                {
                    // formIndex is the index of the form on screen; going back resets that form's
                    // list to its "Select ..." entry 0.
                    --News.formIndex;

                    // Returning to form 0 resets the country list and returning to form 1 resets
                    // the operator list; going back from form 1 to 0 leaves the operator list as
                    // it was.
                    if(News.formIndex==0)
                    {
                        countryChoice.setSelectedIndex(0, true);
                    }
                    else
                    {
                        operatorChoice.setSelectedIndex(0, true);
                    }
                    onSlotChanged(News.formIndex);

                    midlet.display.setCurrent(midlet.forms[News.formIndex]);
                    return;
                }

                // While terms or operator forms are up, commands other than Accept, Back and Exit
                // are ignored, and Exit ends the MIDlet at once instead of showing the exit page.
                if(command!=News.exitCommand) return;

                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            }

            if(command==News.exitCommand)
            {
                setPage(midlet.exitScreen);
                return;
            }

            // Restores the soft keys saved when help or about was opened and returns to the page
            // recorded then.
            if(command==News.backCommand && currentPage==midlet.textPagerScreen)
            {
                leftCommand=savedLeftCommand;
                rightCommand=savedRightCommand;

                setPage(midlet.pageBeforeHelp);
                return;
            }

            // Back from any other page returns to the reports page; the activity indicator is
            // shown only in online mode.
            if(command==News.backCommand && currentPage!=midlet.reportsScreen)
            {
                News.activityIndicator.setVisible(NetworkClient.onlineMode);
                setPage(midlet.reportsScreen);
                return;
            }

            // Open switches to the detail page unless it is already current, with the same
            // indicator rule.
            if(command==News.openCommand && currentPage!=midlet.detailScreen)
            {
                News.activityIndicator.setVisible(NetworkClient.onlineMode);
                setPage(midlet.detailScreen);
                return;
            }

// The user can click the 'Cancel' softkey during loading/refreshing/connecting.
//
            if(command==News.connectingCommand)
            {
                setPage(loadingBar);
                return;
            }

// Open the menu
//
            if(command==News.menuCommand)
            {
                // The current page fills the menu with its own entries before it opens.
                currentPage.buildMenu(midlet.menuScreen);
                midlet.menuScreen.open();
                return;
            }

            // While the loading bar is up only Cancel does anything; all other commands stop
            // here and never reach the current page.
            if(currentPage==loadingBar)
            {
                if(command!=News.cancelCommand) return;

                // Cancel returns to the splash page, aborts the network request and drops the
                // thread reference, so isLoading reports false and startBackgroundLoad will start
                // a new thread.
                setPage(splashPage);

// Cancel background loading of first page at startup.
//
                NetworkClient.abort();
                midlet.startupThread=null;
                return;
            }

            // The help and two about commands share one pattern: record the page to return to,
            // save the soft keys, load the locale's text resource, or the English one when load
            // returns false, and show the text pager.
            if(command==News.helpCommand)
            {
                // pageBeforeHelp holds the page to return to when Back is pressed on the text pager
                // screen.
                midlet.pageBeforeHelp=currentPage;

                savedLeftCommand=leftCommand;
                savedRightCommand=rightCommand;

                // For locale de this tries /help_de.art and then /help_en.art.
                if( !midlet.textPagerScreen.load("/help_"+AppConfig.locale+".art") )
                {
// Fall back on the English help screen
//
                    midlet.textPagerScreen.load("/help_en.art");
                }

                setPage(midlet.textPagerScreen);
                return;
            }

            if(command==News.aboutAppCommand)
            {
                midlet.pageBeforeHelp=currentPage;

                savedLeftCommand=leftCommand;
                savedRightCommand=rightCommand;

                if( !midlet.textPagerScreen.load("/about_app_"+AppConfig.locale+".art") )
                {
// Fall back on the English version
//
                    midlet.textPagerScreen.load("/about_app_en.art");
                }

                setPage(midlet.textPagerScreen);
                return;
            }

            if(command==News.aboutContentCommand)
            {
                midlet.pageBeforeHelp=currentPage;

                savedLeftCommand=leftCommand;
                savedRightCommand=rightCommand;

                if( !midlet.textPagerScreen.load("/about_cont_"+AppConfig.locale+".art") )
                {
// Fall back on the English version
//
                    midlet.textPagerScreen.load("/about_cont_en.art");
                }

                setPage(midlet.textPagerScreen);
                return;
            }

// Send the actual command to the current visible page.
//
            currentPage.handleCommand(command);
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Application properties win; the built-in values are used only when useDefaultEntries is set
     * and the property is missing, and unknown keys still return null.
     */
    public String getProperty(String key)
    {
        String out=midlet.getAppProperty(key);

// Include the fixed values in case properties are not available
//
        if(AppConfig.useDefaultEntries && out==null)
        {
            if(key.equals("Mediabricks-Servlet-Path"))           out=AppConfig.servletPath;
            else
            if(key.equals("Mediabricks-Servlet-Request-Method")) out=AppConfig.servletRequestMethod;
            else
            if(key.equals("Mediabricks-Service"))                out=AppConfig.serviceName;
            else
            if(key.equals("Mediabricks-Version"))                out=AppConfig.version;
            else
            if(key.equals("Mediabricks-Service-Provider"))       out=AppConfig.serviceProvider;
            else
            if(key.equals("Mediabricks-External-Authentication-Id")) out=AppConfig.externalAuthId;
        }

        return out;
    }

    public void scheduleRefresh()
    {
        // Cancelling the old task first keeps a single periodic refresh running; the new task runs
        // at once and then every 120000 ms, two minutes.
        if(News.refreshTask!=null) News.refreshTask.cancel();

        midlet.timer.schedule(News.refreshTask=new StructFetchTask(midlet), 0L, 120000L);
    }

    /**
     * True only while a startup thread is referenced and still running; a cancelled load clears
     * the reference, so this returns false even if that thread has not ended yet.
     */
    public boolean isLoading()
    {
        if(midlet.startupThread==null) return false;
        return midlet.startupThread.isAlive();
    }

    /**
     * Makes the startup request once per configuration: when configChanged is already set it only
     * restarts the refresh timer. Otherwise it picks the server, sends the request, may show a
     * first-run alert, and on HTTP 200 builds the main page and schedules refreshes. It blocks in
     * sleeps while waiting on alerts, and any Throwable ends in offline mode with an error alert
     * that does not close the app.
     */
    void fetchStartup()
    {
        try
        {
// Request the startup info unless it has already been received
//
            if(!News.configChanged)
            {
                String storedConfig=new String(Storage.readRecord("config.txt")).trim();

                News.certId=new String(Storage.readRecord("cert.txt"));

                String servletPath;

// Use the servlet from the stored config, otherwise fall back on the application property.
//
                servletPath=midlet.extractValue("[ServletPath]", storedConfig);

                // service and spKey are read here only to validate the setup below;
                // fetchFromServer reads the properties again itself.
                String service=midlet.mainCanvas.getProperty("Mediabricks-Service");
                String spKey=midlet.mainCanvas.getProperty("Mediabricks-Service-Provider");
                String exAuthId=midlet.mainCanvas.getProperty("Mediabricks-External-Authentication-Id");

                // A stored path counts only if it starts with http. Otherwise the property path is
                // required, along with a service and a provider key of at least two characters; if
                // any is missing an error alert stays up for 4 seconds before the app exits.
                if(servletPath==null || !servletPath.startsWith("http"))
                {
                    servletPath=midlet.mainCanvas.getProperty("Mediabricks-Servlet-Path");

                    if(servletPath==null || service==null || spKey==null || spKey.length()<2 || servletPath.indexOf("http")==-1)
                    {
                        midlet.showAlert(AppConfig.getString("err.err"), AppConfig.getString("msg.jad_err"), AlertType.ERROR);
                        try{Thread.sleep(4000);}catch(InterruptedException e){}
                        midlet.exitWith(null);
                    }
                }

                News.serverUrl=servletPath;

                int responseCode=-1;

                try
                {
                    // The first try may follow one server-address change sent by the server.
                    responseCode=fetchFromServer(News.serverUrl, News.certId, true);
                }
                catch(Throwable e)
                {
                    // On failure the property path is tried once without following address
                    // changes, but only if it differs from the address just tried, which
                    // fetchFromServer left in NetworkClient.serverUrl; otherwise the error goes to
                    // the outer catch.
                    servletPath=midlet.mainCanvas.getProperty("Mediabricks-Servlet-Path");

                    if(servletPath!=null && !NetworkClient.serverUrl.equals(servletPath))
                    {
                        responseCode=fetchFromServer(servletPath, News.certId, false);
                    }
                    else
                    {
                        throw e;
                    }
                }

                // The start counter in startups.txt decides the first-run alert: missing, empty,
                // unparsable or below 2 counts as a first run, and the stored value is then raised
                // by one. From an empty record the alert shows on two starts: nothing becomes 1, 1
                // becomes 2, and 2 is no longer a first run. Any failure here skips the alert
                // without stopping startup.
                if(AppConfig.connectionAlertEnabled)
                {
                    try
                    {
                        boolean isFirstRun=false;
                        int numberOfStarts=0;

                        String starts=new String(Storage.readRecord("startups.txt"));

                        if(starts.length()>0)
                        {
                            try
                            {
                                numberOfStarts=Integer.parseInt(starts);

                                if(numberOfStarts<2) isFirstRun=true;
                            }
                            catch(NumberFormatException e)
                            {
                                isFirstRun=true;
                            }
                        }
                        else
                        {
                            isFirstRun=true;
                        }

                        Storage.deleteStore("startups.txt");

                        Storage.writeRecord("startups.txt", String.valueOf(numberOfStarts+1).getBytes());

                        if(isFirstRun)
                        {
                            // An alert put up by the startup request, such as the server message,
                            // is shown and closed first, so each alert returns to the screen below.
                            do
                            {
                                try{Thread.sleep(1000);}catch(InterruptedException e){}
                            }
                            while(midlet.display.getCurrent() instanceof Alert);

                            Alert alert=new Alert(AppConfig.getString("err.info"),
                                                  AppConfig.getString("msg.enable_access"),
                                                  null, AlertType.INFO);

                            // FOREVER keeps the alert up until the user dismisses it; the two
                            // loops below poll once a second until it appears and then until it is
                            // gone, so startup continues only after dismissal.
                            alert.setTimeout(Alert.FOREVER);
                            midlet.display.setCurrent(alert);

                            while(!alert.isShown())
                            {
                                try{Thread.sleep(1000);}catch(InterruptedException e){}
                            }

                            while(alert.isShown())
                            {
                                try{Thread.sleep(1000);}catch(InterruptedException e){}
                            }
                        }
                    }
                    catch(Exception e){}
                }

                // HTTP 200 with no offer text is the normal case: the main page loads and the
                // first refresh waits two minutes. With an offer text, the main page is built
                // without loading and refreshes start at once, but only when expired headlines are
                // shown.
                if(responseCode==200)
                {
                    NewsScreen.buildRequestUrls(News.certId);

                    if(News.offerText==null)
                    {
                        buildMainPage(true);
                        // A cancelled load ends here without scheduling any refresh.
                        if(NetworkClient.isAborted()) return;
                        News.refreshTask=new StructFetchTask(midlet);
                        midlet.timer.schedule(News.refreshTask, 120000L, 120000L);

                        return;
                    }

                    if(!AppConfig.showExpiredHeadlines) return;

                    buildMainPage(false);
                    if(NetworkClient.isAborted()) return;
                    scheduleRefresh();
                    return;
                }

                // Other codes, including -1 for an ERROR reply, leave the loading bar for the
                // splash page and report the code without closing.
                if(currentPage==loadingBar) setPage(splashPage);

                showErrorCode(responseCode, false);
                return;
            }

            scheduleRefresh();
        }
        catch(Throwable e)
        {
            // Failures switch to offline mode and hide the activity indicator before the error is
            // reported.
            if(currentPage==loadingBar) setPage(splashPage);

            NetworkClient.onlineMode=false;
            News.activityIndicator.setVisible(NetworkClient.onlineMode);

            handleError(e, false);
        }
    }

    /**
     * Sends the startup request to serverAddress and returns its HTTP code, or -1 for a body
     * starting with ERROR. The address is stored in NetworkClient.serverUrl first, so after
     * parseServerResponse a different value there means the server sent a new address. A non-200
     * reply retries once with the property path when that differs from the address just tried.
     */
    int fetchFromServer(String serverAddress, String certId, boolean followNewAddress) throws IOException
    {
        NetworkClient.serverUrl=serverAddress;

        StringBuffer buffer=new StringBuffer();

        // The query is key=value pairs joined by &, with the names and the Startup object value
        // passed through NetworkClient.mapKey; dev is the fixed value 7650.
        buffer.append(NetworkClient.mapKey("service")).append('=').append( midlet.mainCanvas.getProperty("Mediabricks-Service") );
        buffer.append('&').append(NetworkClient.mapKey("object")).append('=').append(NetworkClient.mapKey("Startup"));
        buffer.append('&').append(NetworkClient.mapKey("dev")).append('=').append("7650");
        buffer.append('&').append(NetworkClient.mapKey("spkey")).append('=').append( midlet.mainCanvas.getProperty("Mediabricks-Service-Provider") );
        buffer.append('&').append(NetworkClient.mapKey("exauthid")).append('=').append( midlet.mainCanvas.getProperty("Mediabricks-External-Authentication-Id") );
        buffer.append('&').append(NetworkClient.mapKey("cert")).append('=').append(certId);

        Response response=midlet.network.sendRequest(buffer.toString(), false);

        if(response.responseCode==200)
        {
            String responseText=new String(response.body);

            if(responseText.startsWith("ERROR"))
            {
                response.responseCode=-1;
                return response.responseCode;
            }

            parseServerResponse(responseText);

// The server address has changed...
//
            boolean hasNewUrl=!NetworkClient.serverUrl.equals(serverAddress);

// Retry once with the new server address.
//
            if(hasNewUrl && followNewAddress)
            {
                // info is shown before the retry because the retry parses a new reply and
                // overwrites it.
                if(info!=null && info.length()>1)
                {
                    midlet.showAlert(AppConfig.getString("msg.server_msg"), info, AlertType.INFO);
                }

                // The retry passes followNewAddress=false, so a second address change is not
                // followed and recursion stops after one step.
                return fetchFromServer(NetworkClient.serverUrl, certId, false);
            }

            // Marks the configuration as received so fetchStartup skips the request next time; the
            // branches below reset it when no content arrived.
            News.configChanged=true;
            News.serverUrl=NetworkClient.serverUrl;

            if(certificate!=null && certificate.startsWith("ERROR"))
            {
                // "ERROR" plus one separator is 6 characters; the text after it up to "@@@@", or to
                // the end, becomes offerText.
                News.offerText=certificate.substring(6, certificate.indexOf("@@@@")==-1?certificate.length():certificate.indexOf("@@@@")).trim();

                // Without expired headlines the operator forms replace the normal screens.
                if(!AppConfig.showExpiredHeadlines)
                {
                    buildOperatorForms();
                }
            }
            else
            if(News.latestStructure==null)
            {
                // With no structure in the reply, an online session gets a network error and an
                // offline one a no-content message unless the exit page is up; either message
                // clears configChanged so the request repeats.
                if(NetworkClient.onlineMode)
                {
                    midlet.showAlert(AppConfig.getString("err.info"), AppConfig.getString("err.network"), AlertType.INFO);
                    News.configChanged=false;
                }
                else
                if(currentPage!=midlet.exitScreen)
                {
                    midlet.showAlert(AppConfig.getString("err.info"), AppConfig.getString("msg.no_content"), AlertType.INFO);
                    News.configChanged=false;
                }
            }

            // A CERT reply carries a new certificate id, which saveCertificate takes from after
            // the first space.
            if(certificate!=null && certificate.startsWith("CERT"))
            {
                saveCertificate(certificate);
            }

            if(info!=null && info.length()>1)
            {
                midlet.showAlert(AppConfig.getString("msg.server_msg"), info, AlertType.INFO);
            }

            return response.responseCode;
        }

        // For a non-200 reply the property path is tried once; the retry stores that path in
        // NetworkClient.serverUrl, so a second failure returns instead of recursing again.
        serverAddress=midlet.mainCanvas.getProperty("Mediabricks-Servlet-Path");

        if(serverAddress!=null && !NetworkClient.serverUrl.equals(serverAddress))
        {
            return fetchFromServer(serverAddress, News.certId, false);
        }

        return response.responseCode;
    }

    private void buildOperatorForms()
    {
        int
                slot,
                start1=certificate.indexOf("@@@@"),
                start2;

        if(start1==-1)
        {
            midlet.forms=new Form[1];
            midlet.forms[0]=new Form("Expired");
            midlet.forms[0].append(News.offerText);
            midlet.display.setCurrent(midlet.forms[0]);
            NetworkClient.abort();
            return;
        }

        // Operators are keyed by country name followed by operator name; the value is a Vector of
        // code, service and price.
        operatorsByCountry=new Hashtable();
        countryChoice=new ChoiceGroup("", Choice.EXCLUSIVE);

        countryChoice.append("Select country", null);

        try
        {
            do
            {
                int start3;
// Read the country name and add it as a new entry in the choice list
//
                String countryName=certificate.substring(start1+4, certificate.indexOf("@@", start1+4));
                countryChoice.append(countryName, null);

// Separator before the first operator of this country, and the start of the next country
//
                start2=certificate.indexOf("@@", start1+4);
                // start2 now points at the @@ before the first operator, and start1 at the next
                // country's @@@@, or -1 at the end.
                start1=certificate.indexOf("@@@@", start1+4);

                // Each pass reads name, code, service and price separated by @@. The price ends at
                // the next @@; when that @@ begins the next country's @@@@, start2 equals start1
                // and the loop ends, and at the end of the string both are -1.
                for(slot=0
                ;start2!=start1
                ;slot++)
                {
                    try
                    {
                        Vector data=new Vector();
                        String operatorPrice="";

                        start2+=2;
                        String operatorName=certificate.substring(start2, start2=certificate.indexOf("@@", start2));
                        start2+=2;
                        String operatorCode=certificate.substring(start2, start2=certificate.indexOf("@@", start2));
                        start2+=2;
                        String operatorService=certificate.substring(start2, start2=certificate.indexOf("@@", start2));
                        start2+=2;
                        start3=certificate.indexOf("@@", start2);
                        if(start3==-1)
                        {
                            operatorPrice=certificate.substring(start2);
                        }
                        else
                        {
                            operatorPrice=certificate.substring(start2, start3);
                        }
                        start2=start3;

                        data.addElement(operatorCode);
                        data.addElement(operatorService);
                        data.addElement(operatorPrice);

                        operatorsByCountry.put(countryName+operatorName, data);
                    }
                    catch(Exception e)
                    {
                        // A malformed entry ends the current country's operator list; an error
                        // outside the inner loop ends parsing with the countries read so far.
                        start2=start1;
                    }
                }
            }
            while(start1!=-1);
        }
        catch(Exception e){}

        midlet.forms=new Form[3];
        midlet.forms[0]=new Form("Expired");
        midlet.forms[1]=new Form("Expired");
        midlet.forms[2]=new Form("Expired");

        midlet.forms[0].addCommand(News.exitCommand);
        midlet.forms[1].addCommand(News.backCommand);
        midlet.forms[2].addCommand(News.backCommand);

        int
                first1=News.offerText.indexOf("%b"),
                first2=News.offerText.indexOf("%b", first1+2),
                second1=News.offerText.indexOf("%p"),
                second2=News.offerText.indexOf("%p", second1+2);

        // Requires both markers twice, in the order %b, %p, %b, %p.
        if( (first1==-1 || first2==-1 || second1==-1 || second2==-1)
        || (first1>second1 || first2<second1 || first2>second2) )
        {
            midlet.forms=new Form[1];
            midlet.forms[0]=new Form("Expired");
            midlet.forms[0].append(News.offerText);
            midlet.display.setCurrent(midlet.forms[0]);
            NetworkClient.abort();
            return;
        }

        // Form 0 gets the optional text before the first %b, the country list, and the text
        // between the first %b and the first %p, in that order, so countryIndex is 0 or 1.
        int altSlot=0;

        if(first1>0)
        {
            String part=News.offerText.substring(0, first1);
            midlet.forms[0].append(part);
            altSlot++;
        }

        countryIndex=altSlot++;
        midlet.forms[0].append(countryChoice);

        if(first1+2<second1)
        {
            String part=News.offerText.substring(first1+2, second1);
            midlet.forms[0].append(part);
            altSlot++;
        }

// Slots on the second form are counted from 10 (form index = slot/10, item index = slot%10)
//
        altSlot=10;
        // Item 0 of form 1 is a Selected label that updateOperatorChoice later replaces with the
        // country name.
        StringItem item=new StringItem("Selected", "");
        midlet.forms[altSlot/10].append(item);
        altSlot++;

        if(first2>second1+2)
        {
            String part=News.offerText.substring(second1+2, first2);
            midlet.forms[altSlot/10].append(part);
            altSlot++;
        }

        // Form 1 then gets the optional text between the first %p and the second %b, the operator
        // list, and the text between the second %b and the second %p, so operatorSlot is 11 or 12.
        // Everything after the second %p becomes the summary template on form 2.
        operatorSlot=altSlot++;
        updateOperatorChoice(true);

        if(first2+2<second2)
        {
            String part=News.offerText.substring(first2+2, second2);
            midlet.forms[altSlot/10].append(part);
            altSlot++;
        }

        showSummary(true, News.offerText.substring(second2+2));

        midlet.forms[0].setItemStateListener(this);
        midlet.forms[1].setItemStateListener(this);
        midlet.forms[2].setItemStateListener(this);

        midlet.forms[0].setCommandListener(midlet.mainCanvas);
        midlet.forms[1].setCommandListener(midlet.mainCanvas);
        midlet.forms[2].setCommandListener(midlet.mainCanvas);

        onSlotChanged(0);
        midlet.display.setCurrent(midlet.forms[0]);
        NetworkClient.abort();
    }

    /**
     * A country change rebuilds the operator list and moves to form 1; an operator change rewrites
     * the summary and moves to form 2.
     */
    public void itemStateChanged(Item item)
    {
        if(item.equals(countryChoice))
        {
            updateOperatorChoice(false);
            return;
        }

        if(item.equals(operatorChoice))
        {
            showSummary(false, null);
        }
    }

    /**
     * Picking the Select country entry is ignored, except when forceNewForm is set, which uses
     * entry 1 instead. Operators are found by matching key prefixes against the country name and
     * stripping it. The first build appends the list to form 1; later builds replace the label at
     * item 0 and the list at operatorSlot%10, then show form 1.
     */
    private void updateOperatorChoice(boolean forceNewForm)
    {
        String countryName;

        int index=countryChoice.getSelectedIndex();

        if(index==0)
        {
            if(!forceNewForm) return;
            index=1;
        }

        countryName=countryChoice.getString(index);

        operatorChoice=new ChoiceGroup("", Choice.EXCLUSIVE);

        Enumeration keys=operatorsByCountry.keys();

// The user has changed the selected country...
//
        operatorChoice.append("Select operator", null);

        while(keys.hasMoreElements())
        {
            String key=(String) keys.nextElement();

            if(key.startsWith(countryName))
            {
                operatorChoice.append(key.substring(countryName.length()), null);
            }
        }

        if(forceNewForm)
        {
            midlet.forms[operatorSlot/10].append(operatorChoice);
            return;
        }

        StringItem item=new StringItem(countryName+" Selected", "");
        News.formIndex=operatorSlot/10;
        midlet.forms[News.formIndex].set(0, item);

// Replace the operator list at the correct location.
//
        midlet.forms[News.formIndex].set(operatorSlot%10, operatorChoice);

        midlet.display.setCurrent(midlet.forms[News.formIndex]);
        onSlotChanged(News.formIndex);
    }

    public void onSlotChanged(int slot)
    {
    }

    /**
     * On the first call description becomes the template. A Select entry in the operator list
     * falls back on entry 1, as does the country list on the first call; a later call with no
     * country chosen returns early. The first call appends label and text to the empty form 2,
     * later calls replace items 0 and 1 and show it.
     */
    private void showSummary(boolean initial, String description)
    {
        String countryName;

        if(description!=null) templateText=description;

        int index=countryChoice.getSelectedIndex();

        if(index==0)
        {
            if(!initial) return;
            index=1;
        }

        countryName=countryChoice.getString(index);

        index=operatorChoice.getSelectedIndex();

        if(index==0)
        {
            index=1;
        }

        String operatorName=operatorChoice.getString(index);

// Find operator data
//
        Vector data=(Vector) operatorsByCountry.get(countryName+operatorName);

        String
                code    =(String) data.elementAt(0),
                service =(String) data.elementAt(1),
                price   =(String) data.elementAt(2);

        // A template without any token gets all three appended, so code, service and price still
        // show; the change is kept in templateText, so it happens once.
        if(templateText.indexOf("%s1")==-1 && templateText.indexOf("%s2")==-1 && templateText.indexOf("%s3")==-1)
        {
            templateText=templateText+"%s1 %s2 %s3";
        }

// Display the current description, and move to the last slot.

        String finalText=templateText;
        // %s1, %s2 and %s3 take the operator's code, service and price, in that order.
        finalText=replaceToken(finalText, "%s1", code);
        finalText=replaceToken(finalText, "%s2", service);
        finalText=replaceToken(finalText, "%s3", price);

        if(initial)
        {
            StringItem item=new StringItem(countryName+"/"+operatorName+" Selected", "");
            midlet.forms[2].append(item);

            item=new StringItem("", finalText);
            midlet.forms[2].append(item);

            return;
        }

        StringItem item=new StringItem(countryName+"/"+operatorName+" Selected", "");
        midlet.forms[2].set(0, item);

        item=new StringItem("", finalText);
        midlet.forms[2].set(1, item);

        News.formIndex=2;

        midlet.display.setCurrent(midlet.forms[News.formIndex]);
        onSlotChanged(News.formIndex);
    }

    /**
     * Replaces only the first occurrence, e.g. Send %s1 now with 55 gives Send 55 now. A missing
     * token makes indexOf return -1, substring throws, and the text comes back unchanged.
     */
    String replaceToken(String text, String token, String value)
    {
        try
        {
            int start=text.indexOf(token), length=token.length();
            String
                    part1 =text.substring(0, start),
                    part2 =text.substring(start+length);

            return part1+value+part2;
        }
        catch(Exception e){}
        return text;
    }

    /**
     * A stored structure that is empty or starts with ERROR is replaced by the [Structure] section
     * of the stored startup reply. It is parsed first without loading, ignoring its errors; the
     * latest structure from the server is then parsed with the load flag, and the main page is
     * marked built.
     */
    private void buildMainPage(boolean load)
    {
        String structure = new String(Storage.readRecord("struct.txt"));
        String startup   = new String(Storage.readRecord("startup.txt"));
        String ticker    = new String(Storage.readRecord( "ticker.txt"));

// No structure, e.g. first time. Then use the last stored startup data...
//
        if(structure==null || structure.length()==0 || structure.startsWith("ERROR"))
        {
            structure=midlet.extractValue("[Structure]", startup);
        }

        midlet.reportsScreen.setTickerText(ticker);

        try
        {
            midlet.reportsScreen.parseStructure(structure, false);
        }
        catch(Throwable e)
        {
        }

        midlet.reportsScreen.parseStructure(News.latestStructure, load);

        News.mainPageBuilt=true;
    }


    void saveCertificate(String cert)
    {
// Save the certificate ID.
//
        try
        {
            // The id is the text after the first space, e.g. CERT abc gives abc; with no space
            // indexOf gives -1 and the whole string is kept.
            News.certId=cert.substring(cert.indexOf(' ')+1);

            Storage.writeRecord("cert.txt", News.certId.getBytes());

            News.saveAppIdFor(midlet);
        }
        catch(RecordStoreException e)
        {
            // A write failure only raises an alert with the exception message appended;
            // News.certId has already been changed by then.
            midlet.showAlert(AppConfig.getString("err.info"), AppConfig.getString("err.write_cert")+e.getMessage(), AlertType.INFO);
        }
    }

// Parses data from the server, and updates the ticker, certificate, structure, info and server address
//
    void parseServerResponse(String result)
    {
        if(NetworkClient.onlineMode)
        {
            // In online mode the whole reply is kept as startup data, replacing the earlier
            // record.
            try
            {
                Storage.deleteStore("startup.txt");
                Storage.writeRecord("startup.txt", result.getBytes());
            }
            catch(RecordStoreException e)
            {
            }
        }

// Update title/news text
//
        ticker=midlet.extractValue("[Ticker]", result);
        // The ticker reaches the reports page as soon as the reply is parsed.
        midlet.reportsScreen.setTickerText(ticker);

        certificate=midlet.extractValue("[Certificate]", result);

        News.latestStructure=midlet.extractValue("[Structure]", result);

        info=midlet.extractValue("[Info]", result);

// Synchronize with the server
//
        String ip=midlet.extractValue("[IP]", result);

        // [IP] replaces the server address only when it starts with http; fetchFromServer detects
        // the change by comparing addresses.
        if(ip!=null && ip.startsWith("http"))
        {
            NetworkClient.serverUrl=ip;
        }
    }

    public void startBackgroundLoad(boolean showLoadingBar)
    {
        if(showLoadingBar)
        {
            // Switches to the loading bar, which shows the Cancel command during loading.
            midlet.mainCanvas.commandAction(News.connectingCommand, null);
        }

        // The abort flag is reset first so an earlier Cancel does not stop the new load. A new
        // thread starts only when none is running, so repeated calls during a load start no second
        // one.
        NetworkClient.resetAbort();

// Fire up the thread...
//
        if(midlet.startupThread==null || !midlet.startupThread.isAlive())
        {
            midlet.startupThread=new StartupThread(midlet);
            midlet.startupThread.start();
        }
    }

    /**
     * Lets other classes rebuild the main page through the private buildMainPage.
     */
    static void refreshMainPage(ConfigScreen canvas, boolean load)
    {
        canvas.buildMainPage(load);
    }
}
