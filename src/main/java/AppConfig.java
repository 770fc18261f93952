import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Stores all static configuration, localized strings, color and UI constants.
 */
class AppConfig
{
    //------------------------------------- Feature Flags & Settings --------------------------------------------------

    // Whether the news ticker is active
    static final boolean tickerActive;

    // Display a "Help" command in menus
    static final boolean helpMenuEnabled;

    // Enable "About Content" menu option
    static final boolean aboutContentEnabled;

    // Enable "About Application" menu option
    static final boolean aboutAppEnabled;

    // Use terms and conditions
    static final boolean termsEnabled;

    // Show headlines after they expire
    static final boolean showExpiredHeadlines;

    // Show a connection alert
    static final boolean connectionAlertEnabled;

    //------------------------------------- Localization & Resources -------------------------------------------------
    // Holds all localized UI strings loaded from lang_xx.txt
    static Hashtable strings             = new Hashtable();

    // Current device locale
    static final String locale           = System.getProperty("microedition.locale");

    //------------------------------------- Defaults & Attributes -----------------------------------------------------------
    // Whether to use default entries
    static final boolean useDefaultEntries;

    // Servlet path
    static final String servletPath;

    // Servlet request method
    static final String servletRequestMethod;

    // Service name
    static final String serviceName;

    // Service provider name
    static final String serviceProvider;

    // Version information
    static final String version;

    // Optional external authentication id
    static final String externalAuthId;

    //------------------------------------- UI Styling & Colors -----------------------------------------------------------------
    // Whether the ticker is colorized
    static final boolean tickerColorize;

    // RGB color constants
    static final int WHITE                       = 0xFFFFFF;
    static final int BLACK                       = 0x000000;
    static final int selectedArticleColor;       // selected article color
    static final int selectedArticleShade;       // selected article shade
    static final int topBarColor;                // top bar color

    //------------------------------------- Key Codes & Actions -----------------------------------------------------------------

    // Key codes for device-specific key events
    static final int KEY_UP          = -1;
    /**
     * The handleKey methods compare raw key codes against these values directly.
     */
    static final int KEY_DOWN        = -2;
    static final int KEY_LEFT        = -3;
    static final int KEY_RIGHT       = -4;
    static final int KEY_FIRE        = -5;
    static final int KEY_MENU        = -10;
    static final int KEY_SOFT_LEFT   = -6;
    static final int KEY_SOFT_RIGHT  = -7;

    //------------------------------------- HTTP Error Messaging ----------------------------------------------------------------

    // HTTP error message
    static final String httpErrorMessage;

    // Install notification header name
    static final String installNotifyHeader = "Mediabricks-Install-Notify";

    /**
     * Runs once when AppConfig is first used; every final field above is assigned here, so an
     * exception here leaves the class unusable.
     */
    static
    {
        byte[] properties;

        // Attempt to load locale-specific strings; fallback to English
        properties = Storage.readResource
        (
            "/lang_" + locale + ".txt"
        );

        // Only a zero-length array triggers the English fallback.
        if (properties.length == 0)
        {
            properties = Storage.readResource("/lang_en.txt");
        }
        // The language file is parsed before res.txt, so a key present in both keeps the res.txt
        // value.
        parseProperties(properties);

        // Load additional resources from res.txt
        parseProperties(Storage.readResource("/res.txt"));

        // Parse runtime flags from parsed properties
        tickerActive           = getStringOr("ticker.active", "false").equals("true");
        // Flags are true only for the exact text "true"; missing keys, empty values and other
        // spellings such as "TRUE" give false.
        helpMenuEnabled        = getStringOr("menu.help", "false").equals("true");
        aboutContentEnabled    = getStringOr("menu.aboutContent", "false").equals("true");
        aboutAppEnabled        = getStringOr("menu.aboutApplication", "false").equals("true");
        termsEnabled           = getStringOr("useTermsAndConditions", "false").equals("true");
        showExpiredHeadlines   = getStringOr("showHeadlinesAfterExpire", "false").equals("true");
        connectionAlertEnabled = getStringOr("showConnectionAlert", "false").equals("true");
        // Unlike the other flags, this one defaults to true.
        useDefaultEntries      = getStringOr("useDefaultEntries","true").equals("true");
        // These are null when the key is absent or its value was empty.
        servletPath            = getString("MediabricksServletPath");
        servletRequestMethod   = getString("MediabricksServletRequestMethod");
        serviceName            = getString("MediabricksService");
        serviceProvider        = getString("MediabricksServiceProvider");
        version                = getString("MediabricksVersion");
        externalAuthId         = getString("MBExternalAuthenticationId");
        tickerColorize         = getStringOr("ticker.colorize", "false").equals("true");

        // Parse color settings (hex to int)
        selectedArticleColor       = Integer.parseInt(getStringOr("col.selectedarticlecolor", "FCF6AE"), 16);
        // Colours are hex without a prefix, e.g. "DC3737" becomes 0xDC3737; malformed text throws
        // NumberFormatException out of this initializer.
        selectedArticleShade = Integer.parseInt(getStringOr("col.selectedarticleshade", "C7C7C7"), 16);
        topBarColor              = Integer.parseInt(getStringOr("col.topbar", "DC3737"), 16);
        httpErrorMessage       = getString("err.http");
    }

    // Parse simple key=value .txt resource files into `strings` table
    static void parseProperties(byte[] data)
    {
        // Format is one key=value per line with no trimming, so spaces around = become part of the
        // key or value.
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            // No charset is given, so the platform default encoding applies.
            InputStreamReader reader  = new InputStreamReader(bais);
            StringBuffer buffer = new StringBuffer();
            // Set by # anywhere on a line; the whole line, including text before the #, is then
            // dropped.
            boolean comment = false;
            String key = "";
            boolean isKey = true;

            // Read character by character
            for (boolean loop = true; loop;)
            {
                int ch = reader.read();
                switch (ch)
                {
                    // break, unlike continue, falls through to the store block, so a last line
                    // without a newline is still stored.
                    case -1:
                        // End of file
                        loop = false;
                        break;

                    case '\n':
                        break;

                    // Carriage returns are dropped, so CRLF files parse like LF files.
                    case 13:
                        continue;

                    case '#':
                        comment = true;
                        continue;

                    // Only the first = separates key and value; later ones stay in the value.
                    case '=':
                        if (isKey)
                        {
                            key = buffer.toString();
                            buffer.setLength(0);
                        }
                        else
                        {
                            buffer.append((char) ch);
                        }
                        isKey = false;
                        continue;

                    // Char value 128 is stored as U+20AC.
                    case 128:
                        buffer.append("\u20ac");
                        continue;

                    default:
                        buffer.append((char) ch);
                        continue;
                }

                // Store completed entry if not a comment
                if (!comment)
                {
                    String value = buffer.toString();
                    // Empty values are not stored, so lookups fall back to their defaults.
                    if (value.length() > 0)
                    {
                        strings.put(key, value);
                    }
                }
                isKey = true;
                comment = false;
                buffer.setLength(0);
            }
            reader.close();
            bais.close();
        }
        catch (IOException ioe)
        {
            // unreadable resources are ignored
        }
    }

    //------------------------------------- String Lookup Utilities -------------------------------------------------------------

    /**
     * Return a string for given key, or null if missing
     */
    static String getString(String key)
    {
        return getStringOr(key, null);
    }

    /**
     * Return a string for given key, or defaultStr if missing
     */
    static String getStringOr(String key, String defaultStr)
    {

        Object v = strings.get(key);

        if (v == null)
        {
            return defaultStr;
        }
        // parseProperties only puts Strings, so the cast holds for its entries.
        return (String) v;
    }

    /**
     * Recursively split an HTML-like string into an array of <p>…</p> segments
     */
    static String[] splitParagraphs(String content, int count)
    {
        String[] paragraphs;

        // Each paragraph is assumed to open with the 3-character "<p>"; the 4 below skips "</p>".
        int indx = content.indexOf("</p>");

        // Recursively split paragraphs, build array in reverse
        if (indx != -1)
        {
            // count is the number of paragraphs before content, starting at 0; the array is sized
            // at the deepest call and filled on the way back. Example: "<p>a</p><p>b</p>" gives
            // {"a", "b"}; text after the last </p> is dropped.
            paragraphs = splitParagraphs((content.substring(indx + 4)), ++count);
            paragraphs[--count] = content.substring(3, indx);
            return paragraphs;
        }
        else
        {
            // No closing tag remains, so this allocates one slot per paragraph found; recursion
            // depth equals that count.
            return new String[count];
        }
    }

    /**
     * Convert <br/> tags to newline characters in content
     */
    static String replaceLineBreaks(String desc)
    {
        // Only the exact 5-character "<br/>" is replaced; "<br>" and "<br />" stay. Example:
        // "a<br/>b" gives "a\nb".
        StringBuffer out = new StringBuffer();
        int indx         = 0;
        int front        = 0;

        // Iterate through content, replacing <br/> with "\n"
        while (true)
        {
            // Find next break
            indx = desc.indexOf("<br/>", front);

            // No more breaks; append rest and return
            if (indx < 0)
            {
                out.append(desc.substring(front));
                return out.toString();
            }

            // Append text before break and replace tag with newline
            out.append(desc.substring(front, indx)).append("\n");

            // Skip past the tag
            front = indx + 5;
        }
    }
}
