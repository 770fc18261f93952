import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

//Main MIDlet.
public class News extends MIDlet {

    /**
     * Only the display and the main canvas are built here; the remaining screens are created in
     * startApp.
     */
    public News() {
        //Open the Display for this MIDlet
        display = Display.getDisplay(this);

        //Create the main configuration canvass.
        mainCanvas = new ConfigScreen(this);
    }

    /**
     * Reads /tac<version>_<locale>.txt and falls back to the English file of the same version when
     * the localized one yields no bytes. For example, version 2 with locale "sv" tries
     * /tac2_sv.txt, then /tac2_en.txt. If both are empty, the result is an empty string.
     */
    String loadTerms(String locale, int version) {
        String resourceName =
                "/tac" + version + "_" + locale + ".txt";
        byte[] rawData = Storage.readResource(resourceName);
        if (rawData.length == 0) {
            resourceName = "/tac" + version + "_en" + ".txt";
            rawData = Storage.readResource(resourceName);
        }
        return new String(rawData);
    }

    public void startApp() throws MIDletStateChangeException {
        // With fastMode non-zero, the terms loop makes its first pass without testing, and the
        // main canvas replaces the terms form.
        boolean fastMode = NewsScreen.fastMode != 0;

        // Check if terms and conditions has been accepted
        byte[] bytes = Storage.readRecord("accepted.txt");
        // Only the exact stored text "yes" counts as accepted; an empty record leaves accepted
        // false.
        if (new String(bytes).equals("yes")) {
            accepted = true;
        } else {
            accepted = false;
        }

        //Start timer, once: a resumed MIDlet keeps the timer it has
        if (timer == null) timer = new Timer();

        //Ensure that servlet request-method is valid
        String val = mainCanvas.getProperty(REQUEST_METHOD_HEADER);
        // A missing request-method property defaults to POST; any other value than exactly "POST"
        // sets usePost to false.
        if (val == null) {
            val = "POST";
        }
        NetworkClient.usePost = val.equals("POST");

        //Add commands for enabled menu items
        if (AppConfig.helpMenuEnabled) {
            // These commands stay null when their flag is off; buildMenu adds them only under the
            // same flags, so it relies on startApp having run first.
            helpCommand = new Command(AppConfig.getString("m.help"),
                    Command.SCREEN, 2);
        }
        if (AppConfig.aboutContentEnabled) {
            aboutContentCommand = new Command(
                    AppConfig.getString("m.aboutcontent"), Command.SCREEN, 2);
        }
        if (AppConfig.aboutAppEnabled) {
            aboutAppCommand = new Command(
                    AppConfig.getString("m.aboutapplication"), Command.SCREEN, 2);
        }

        //Check for changes in the installed application - we must clear stored
        //config data if the application has changed since previous run.
        boolean appVersionHasChanged = checkAppChanged();
        // This must run before the terms check, so that a changed installation asks for acceptance
        // again and drops the stored config.
        if (appVersionHasChanged) {
            Storage.deleteStore("accepted.txt");
            accepted = false;

            Storage.deleteStore("config.txt");
        }

        //Check if terms and conditions should be shown
        if (AppConfig.termsEnabled && !accepted) {
            // Check number of terms files to te shown
            termsText = new String[6];
            // Slot 0 holds version 1, and each non-empty text pulls the next version into the next
            // slot, up to five texts and the empty one after them. With files for versions 1 and
            // 2, slots 0 and 1 are filled, slot 2 holds the empty text, and termsIndex ends at 2.
            termsText[termsIndex] = loadTerms(AppConfig.locale, 1);
            boolean skipCheck = fastMode;
            while (skipCheck || (termsText[termsIndex].length() > 0
                    && termsIndex < 5)) {
                String text = loadTerms(AppConfig.locale, termsIndex + 2);
                termsText[++termsIndex] = text;
                skipCheck = false;
            }

            termsForm = new Form(AppConfig.getStringOr("m.tac",
                    "Terms and conditions"));
            termsForm.append("Loading text. Please wait...");
            // The form is shown with a placeholder first; set(0, ...) below replaces that
            // placeholder, which is item 0.
            display.setCurrent(termsForm);

            termsForm.set(0, new StringItem(null, termsText[termsShown]));
            termsForm.addCommand(exitCommand);
            termsForm.addCommand(acceptCommand);

            // Accept and exit on the terms form are handled by the main canvas.
            termsForm.setCommandListener(mainCanvas);
            if (fastMode) {
                display.setCurrent(mainCanvas);
            }
        } else {
            display.setCurrent(mainCanvas);
        }

        //Get the network client used by the screens.
        network = NetworkClient.getInstance();

        //Create the menu, headlines screen, article screen, text pager screen and exit screen.
        menuScreen = new CommandMenu(mainCanvas);
        // The screens are built after the first setCurrent, so the terms form or main canvas is
        // already visible while they are created.
        mainCanvas.openSplashPage();
        reportsScreen = new ReportsScreen(mainCanvas, network);
        detailScreen = new ArticleScreen(mainCanvas, network);
        textPagerScreen = new TextPagerScreen(mainCanvas);
        exitScreen = new ExitScreen(this);

        //Show the main screen.
        mainCanvas.repaint();
    }

    public void pauseApp() {
    }

    /**
     * config.txt is rewritten only when configChanged is set. Its content is "[ServletPath]"
     * followed by serverUrl, or empty when serverUrl is null or does not start with "http".
     */
    public void destroyApp(boolean cond) {
        //If a new ServletPath is set we must save it
        if (configChanged) {
            String updConf = "";
            //Save ServletPath
            if ((serverUrl != null) && serverUrl.startsWith("http")) {
                updConf = updConf + "[ServletPath]" + serverUrl;
            }
            try {
                // If the write fails after this delete, the previous config is already gone and
                // only the alert reports it.
                Storage.deleteStore("config.txt");
                Storage.writeRecord("config.txt",
                        updConf.trim().getBytes());
            } catch (javax.microedition.rms.RecordStoreException rse) {
                Alert a = new Alert(AppConfig.getString("err.info"),
                        AppConfig.getString("err.write_conf")
                        + rse.getMessage(),
                        null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
            }
        }
        // This is reached on every path, including after a write error, so the error alert is
        // followed immediately by destruction.
        notifyDestroyed();
    }

    /**
     * Synchronized so that concurrent exit requests set serverUrl and run destroyApp one at a
     * time.
     */
    synchronized void exitWith(String url) {
        //Exit application with clean up
        serverUrl = url;
        this.destroyApp(true);
    }

    public void showAlert(String title, String message, AlertType type) {
        showAlertThenExit(title, message, type, false);
    }

    /**
     * With doClose, the calling thread blocks for 3000 ms so the alert can be seen, then exits
     * keeping the current serverUrl. An interrupt ends the wait early and exits at once.
     */
    public void showAlertThenExit(String title, String message,
            AlertType type, boolean doClose) {
        //Display error message and ask user for input
        Alert a = new Alert(title, message, null, type);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a);

        //Terminate app if required
        if (doClose) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
            }
            exitWith(serverUrl);
        }
    }

    //Split text at spaces into lines that fit within the given pixel width.
    static String[] wrapText(String text, Font font, int width) {
        // Each overflow emits the text up to and including the previous space, trimmed, and the
        // next line starts after that space. The remainder is added once no spaces are left. An
        // empty text gives an empty array unless fastMode is set.
        boolean fastMode = NewsScreen.fastMode != 0;
        int start = 0;
        int end = 0;
        int nextStart = 0;
        int last = text.length();
        Vector lines = new Vector();

        boolean checkFirst = !fastMode;
        while (!checkFirst || nextStart < last) {
            checkFirst = true;
            nextStart = end + 1;
            // The search starts at end + 1, so a space at index 0 is never a break point.
            end = text.indexOf(' ', nextStart);
            if (end > 0 && font.stringWidth(text.substring(start, end)) > width) {
                lines.addElement(text.substring(start, nextStart).trim());
                start = nextStart;
                if (!fastMode) {
                    continue;
                }
            }
            if (end >= 0) {
                continue;
            }
            if (font.stringWidth(text.substring(start)) > width) {
                lines.addElement(text.substring(start, nextStart).trim());
                lines.addElement(text.substring(nextStart).trim());
                if (!fastMode) {
                    break;
                }
            }
            lines.addElement(text.substring(start).trim());
            if (!fastMode) {
                break;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    //Find a key prefix in inStr and return the string between the prefix and '['.
    //Example:
    //     String r=extractValue("Version=","[Version=42.00][Status=0]");
    //Now variable r holds the value "42.00".
    //
    String extractValue(String prefix, String inStr) {
        int start = prefix.length();
        int stop1 = inStr.indexOf(prefix);
        int stop2 = inStr.indexOf('[', stop1 + start);
        if (stop1 == -1) {
            return null;
        }
        // An empty value (prefix at the end of input, or directly before '[') gives null, not an
        // empty string.
        if (stop1 + start == inStr.length()) {
            return null;
        }
        // With no following '[', the value runs to the end, e.g. "Version=42" gives "42".
        if (stop2 == -1) {
            return inStr.substring(stop1 + prefix.length());
        }
        if (stop1 + start == stop2) {
            return null;
        }
        return inStr.substring(stop1 + prefix.length(), stop2);
    }

    /**
     * Check whether the installed application has changed since the last run.
     */
    private boolean checkAppChanged() {
        //Read installNotifyId through the property named by the install-notify property.
        installNotifyId = this.getAppProperty("Mediabricks-Install-Notify");
        if (installNotifyId != null) {
            installNotifyId = getAppProperty(installNotifyId);
        }
        // Without an install id, the change check is skipped and stored data is kept.
        if (installNotifyId == null) {
            return false;
        }

        //Compare appId from device memory to appId from appProperty
        String appId = new String(Storage.readRecord("appid.txt"));
        // Any differing appid.txt content, including an empty record, counts as a change. The new
        // id is not stored here, so every start reports a change until saveAppId runs.
        if (appId.equals(installNotifyId)) {
            //No change detected.
            return false;
        } else {
            //If app changed we must delete previous cert to ensure that a new cert is received
            certId = "";
            Storage.deleteStore("cert.txt");
            //Change detected.
            return true;
        }
    }

    /**
     * This does nothing when no install id was read; otherwise appid.txt is replaced by the id.
     */
    private void saveAppId() throws RecordStoreException {
        //Save installNotifyId to device memory
        if (installNotifyId != null) {
            Storage.deleteStore("appid.txt");
            Storage.writeRecord("appid.txt",
                    installNotifyId.getBytes());
        }
    }

    static void saveAppIdFor(News news) throws RecordStoreException {
        news.saveAppId();
    }
    //Application property names.
    static final String SERVLET_PATH_HEADER =
            "Mediabricks-Servlet-Path";
    static final String REQUEST_METHOD_HEADER =
            "Mediabricks-Servlet-Request-Method";
    static final String SERVICE_HEADER =
            "Mediabricks-Service";
    static final String VERSION_HEADER =
            "Mediabricks-Version";
    static final String SERVICE_PROVIDER_HEADER =
            "Mediabricks-Service-Provider";
    static final String EXTERNAL_AUTH_ID_HEADER =
            "Mediabricks-External-Authentication-Id";
    //commands.
    static final Command connectingCommand =
            new Command("CONNECTING", Command.SCREEN, 1);
    /**
     * Labels are read from AppConfig when News is initialized, so localized strings must be
     * available before the class is first used.
     */
    static final Command menuCommand =
            new Command(AppConfig.getString("m.menu"), Command.SCREEN, 1);
    static final Command selectCommand =
            new Command(AppConfig.getString("m.select"), Command.SCREEN, 1);
    static final Command cancelCommand =
            new Command(AppConfig.getString("m.cancel"), Command.SCREEN, 1);
    static final Command exitCommand =
            new Command(AppConfig.getString("m.exit"), Command.EXIT, 1);
    static final Command openCommand =
            new Command(AppConfig.getString("m.open"), Command.SCREEN, 1);
    static final Command onlineCommand =
            new Command(AppConfig.getString("m.online"), Command.SCREEN, 2);
    static final Command offlineCommand =
            new Command(AppConfig.getString("m.offline"), Command.SCREEN, 2);
    static final Command backCommand =
            new Command(AppConfig.getString("m.back"), Command.BACK, 1);
    static final Command hideTickerCommand =
            new Command(AppConfig.getString("m.hideticker"), Command.SCREEN, 2);
    static final Command showTickerCommand =
            new Command(AppConfig.getString("m.showticker"), Command.SCREEN, 2);
    static final Command flipOnCommand =
            new Command(AppConfig.getString("m.flip.on"), Command.SCREEN, 2);
    static final Command flipOffCommand =
            new Command(AppConfig.getString("m.flip.off"), Command.SCREEN, 2);
    static final Command nextPageCommand =
            new Command(AppConfig.getString("m.nextpage"), Command.SCREEN, 2);
    static final Command firstPageCommand =
            new Command(AppConfig.getString("m.firstpage"), Command.SCREEN, 2);
    static final Command acceptCommand =
            new Command(AppConfig.getString("m.accept"), Command.SCREEN, 2);
    static Command helpCommand = null;
    static Command aboutAppCommand = null;
    static Command aboutContentCommand = null;
    //Fonts used to display articles and other forms of textual information.
    static final Font boldLargeFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static final Font plainLargeFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static final Font boldSmallFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static final Font plainSmallFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font plainTinyFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font boldTinyFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Used to identify terminating server response string
    static final String ERROR_PREFIX = "ERROR";
    /**
     * ReportsScreen computes rowWidth from this value once, when that class is loaded; later
     * changes do not reach it.
     */
    static int screenWidth;
    static int screenHeight;
    static String certId;
    static String installNotifyId;
    static boolean idle = false;
    static int idleTicks = 0;
    static String latestStructure;
    Display display; //Current Display instance.
    static String serverUrl = null;
    static String offerText = null;
    static boolean configChanged = false;
    static boolean mainPageBuilt = false;
    Form termsForm = null;
    Form[] forms = null;
    static String[] termsText = null;
    static int formIndex = 0;
    /**
     * termsIndex ends at the slot of the first empty text; termsShown selects the slot placed on
     * the terms form.
     */
    static int termsIndex = 0;
    static int termsShown = 0;
    static boolean accepted = false;
    ConfigScreen mainCanvas;         //Application main screen.
    ReportsScreen reportsScreen;       //Screen for headlines display.
    ArticleScreen detailScreen;     //Screen for article display.
    TextPagerScreen textPagerScreen;
    ExitScreen exitScreen;
    ScreenHandler pageBeforeHelp;
    CommandMenu menuScreen;    //Menu screen.
    NetworkClient network;        //Network client shared by the screens.
    Timer timer;                //Timer used for periodic timings.
    static StructFetchTask refreshTask;
    static StartupThread startupThread;
    static ActivityIndicator activityIndicator;
    static int paintCount;
    public static int requestCount;
    static int upArrowY;
    static int arrowX;
    static int downArrowY;
}
