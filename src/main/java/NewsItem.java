import java.util.Vector;

import javax.microedition.lcdui.Image;

//Contains one headline and other related information.
public class NewsItem {

    public NewsItem() {
    }

    /**
     *  Parse a headline record made of source, text, lines and link,
     *  separated by one of the DELIMITERS.
     *  A link given as "null" is stored as null.
     */
    public void parse(String line) {
        int n, n1, n2;

        // Error responses return before any field is touched, and state keeps its previous value.
        if (line.startsWith("ERROR")) {
            return;
        }

        // The delimiters are tried in array order, and the first one found is used for the whole
        // record.
        delimiterIndex = 0;
        //Find which delimiter the record uses.
        n2 = line.indexOf(DELIMITERS[delimiterIndex]);
        if (n2 == -1) {
            delimiterIndex++;
            n2 = line.indexOf(DELIMITERS[delimiterIndex]);
        }
        if (n2 == -1) {
            delimiterIndex++;
            n2 = line.indexOf(DELIMITERS[delimiterIndex]);
        }
        if (n2 == -1) {
            delimiterIndex++;
            n2 = line.indexOf(DELIMITERS[delimiterIndex]);
        }

        // With "@@", the record "src@@head@@l1\nl2@@null" gives source "src", text "head", lines
        // {"l1","l2"} and link null.
        source = line.substring(0, n2);

        n1 = n2 + DELIMITERS[delimiterIndex].length();
        n2 = line.indexOf(DELIMITERS[delimiterIndex], n1);
        text = joinLines(line.substring(n1, n2).trim());
        // This wraps to screenWidth - 5 with the bold font, so News.screenWidth must be set before
        // parsing.
        wrappedLines = News.wrapText(text, News.boldSmallFont,
                News.screenWidth - 5);

        n1 = n2 + DELIMITERS[delimiterIndex].length();
        n2 = line.indexOf(DELIMITERS[delimiterIndex], n1);
        lines = splitLines(line.substring(n1, n2));

        n1 = n2 + DELIMITERS[delimiterIndex].length();
        n2 = line.length();
        link = line.substring(n1, n2);
        if (link.equals("null")) {
            link = null;
        }
        // Only a fully parsed record sets state to NewsScreen.STATE_CURRENT.
        state = NewsScreen.STATE_CURRENT;
        return;
    }

    /**
     * Replace each \n in <code>in</code> with a space.
     * Null or empty input gives an empty string.
     */
    static String joinLines(String in) {
        // For example, "a\nb" gives "a b", and "a\n\nb" gives "a  b" with two spaces.
        boolean fastMode = NewsScreen.fastMode != 0;
        if ((in == null) || in.length() < 1) {
            return "";
        }
        int start = 0;
        int end = 0;
        StringBuffer out = new StringBuffer("");

        do {
            end = in.indexOf('\n', end); //Note: new value stored in end.
            if (start != 0) {
                out.append(" ");
            }
            if (end == -1) {
                out.append(in.substring(start));
                if (!fastMode) {
                    break;
                }
            }
            out.append(in.substring(start, end));
            end++;
            start = end;
        } while (!fastMode);

        return out.toString();
    }

    /**
     * Split a string of several substrings delimited by '\n' into an array
     * of strings. Each item will not contain a trailing '\n'; empty items are skipped.
     */
    static String[] splitLines(String in) {
        // For example, "a\n\nb" gives {"a","b"}, and "" gives an empty array unless fastMode is
        // set.
        boolean fastMode = NewsScreen.fastMode != 0;
        Vector v = new Vector();
        int start = 0;
        int end = 0;
        int inLength = in.length();
        String tmp;

        boolean checkFirst = !fastMode;
        while (!checkFirst || start < inLength) {
            checkFirst = true;
            end = in.indexOf('\n', start);
            if (end == -1) {
                tmp = in.substring(start);
                start = inLength;
                if (fastMode) {
                    tmp = in.substring(start, end);
                    start = end + 1;
                }
            } else {
                tmp = in.substring(start, end);
                start = end + 1;
            }
            if (tmp.length() > 0) {
                v.addElement(tmp);
            }
        }

        String[] rv = new String[v.size()];
        v.copyInto(rv);
        return rv;
    }

    /**  Two news items are considered equal if they have the same key. */
    public boolean equals(Object o) {
        // The key of this item must be set before comparing; the other item's key may be null.
        if (o instanceof NewsItem) {
            return key.equals(((NewsItem) o).key);
        }
        return false;
    }
    /**
     * The order matters, because parse uses the first entry found in the record.
     */
    static final String[] DELIMITERS = {"\u00a4\u00a4", "@@", "\u00c2\u00a4\u00c2\u00a4", "??"};
    int delimiterIndex = 0;
    String source;
    String key;
    String text;
    String[] lines;
    String[] wrappedLines;
    boolean isNew;
    boolean read = false;
    Image picture = null;
    Image icon = null;
    String link = null;
    public static final int MAX_TOKENS = 4;
    public static final int NO_INDEX = -1;
    int index = NO_INDEX;
    int state = -1;
}
