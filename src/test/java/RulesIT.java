/*
 * Checks parsing and layout rules by calling the MIDlet's methods inside one MicroEmulator session
 * that start() opens once for the class. Static methods go through run(), and other members go
 * through Phone's call, field, stat and get. State that one test leaves in the shared phone stays
 * for the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run in the MIDlet as MicroEmulator loads it. */
public class RulesIT {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.start(Phone.jad(1));
    }

    /**
     * The name alone picks the method: the first match that getDeclaredMethods returns runs, and
     * invoke(null, ...) needs that method to be static. Loading through the MIDlet's class loader
     * gives the class the running MIDlet uses, with its static state.
     */
    static Object run(String className, String method, Object... args) throws Exception {
        Class<?> type = phone.midlet.getClass().getClassLoader().loadClass(className);
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError(method);
    }

    @Test
    public void propertiesAndServerValues() throws Exception {
        // Per the asserts below, only the first '=' splits a line. A value holding ' # ' reads as
        // null, and so does an empty value. The last line needs no CRLF, and a line starting with
        // '#' defines nothing.
        run("AppConfig", "parseProperties", (Object) "# comment=1\r\nrule.a=one=two\r\nrule.b=x # note\r\nrule.c=\r\nrule.d=last".getBytes());
        assertEquals("one=two", run("AppConfig", "getString", "rule.a"));
        assertNull(run("AppConfig", "getString", "rule.b"));
        assertNull(run("AppConfig", "getString", "rule.c"));
        assertEquals("last", run("AppConfig", "getString", "rule.d"));
        assertNull(run("AppConfig", "getString", "# comment"));

        // A value runs to the next tag or to the end of the reply. An empty value, as after
        // [Info], gives null, and so does an absent tag such as [Structure].
        String reply = "[Ticker]A 1 +2[Certificate]OK[Info][IP]http://localhost:1/news";
        assertEquals("A 1 +2", phone.call(phone.midlet, "extractValue", "[Ticker]", reply));
        assertEquals("OK", phone.call(phone.midlet, "extractValue", "[Certificate]", reply));
        assertNull(phone.call(phone.midlet, "extractValue", "[Info]", reply));
        assertEquals("http://localhost:1/news", phone.call(phone.midlet, "extractValue", "[IP]", reply));
        assertNull(phone.call(phone.midlet, "extractValue", "[Structure]", reply));
    }

    @Test
    public void recordsParseWithEachDelimiter() throws Exception {
        for (String delimiter : new String[] {"\u00a4\u00a4", "@@", "\u00c2\u00a4\u00c2\u00a4", "??"}) {
            Object item = phone.midlet.getClass().getClassLoader().loadClass("NewsItem").newInstance();
            // The line break in the headline becomes a space and the empty body line is dropped.
            // The text 'null' as link gives a null field, which the next parse of the same item
            // replaces.
            phone.call(item, "parse", "Wire" + delimiter + "Head\nline" + delimiter + "one\n\ntwo" + delimiter + "null");
            assertEquals("Wire", Phone.field(item, "source"));
            assertEquals("Head line", Phone.field(item, "text"));
            assertArrayEquals(new String[] {"one", "two"}, (String[]) Phone.field(item, "lines"));
            assertNull(Phone.field(item, "link"));
            phone.call(item, "parse", "Wire" + delimiter + "Head" + delimiter + "one" + delimiter + "A. Berg");
            assertEquals("A. Berg", Phone.field(item, "link"));
        }
    }

    @Test
    public void wrappingAndPageArrows() throws Exception {
        Font font = (Font) phone.stat("News", "boldSmallFont");
        String text = "The new harbour bridge opens to traffic after three years of building work";
        // Joining the lines with single spaces must give the text back, so breaks fall only at
        // spaces and each break drops exactly one space.
        String[] lines = (String[]) run("News", "wrapText", text, font, 100);
        assertTrue(lines.length > 2);
        assertEquals(text, String.join(" ", lines));
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= 100);
        assertArrayEquals(new String[] {"Short text"}, (String[]) run("News", "wrapText", "Short text", font, 100));

        // Per the asserts, when the second argument is 5, first arguments 0, 2 and 4 set
        // arrowLevel to -20, 0 and 20. At 2 both arrows are red. When the second argument is 3,
        // both arrows are white.
        Object canvas = phone.get("mainCanvas");
        phone.call(canvas, "updateArrowColors", 0, 3);
        assertEquals(0xffffff, Phone.field(canvas, "activeColor"));
        assertEquals(0xffffff, Phone.field(canvas, "inactiveColor"));
        phone.call(canvas, "updateArrowColors", 2, 5);
        assertEquals(0, Phone.field(canvas, "arrowLevel"));
        assertEquals(0xff0000, Phone.field(canvas, "activeColor"));
        assertEquals(0xff0000, Phone.field(canvas, "inactiveColor"));
        phone.call(canvas, "updateArrowColors", 0, 5);
        assertEquals(-20, Phone.field(canvas, "arrowLevel"));
        assertEquals(0, Phone.field(canvas, "activeColor"));
        assertEquals(0xffffff, Phone.field(canvas, "inactiveColor"));
        phone.call(canvas, "updateArrowColors", 4, 5);
        assertEquals(20, Phone.field(canvas, "arrowLevel"));
    }

    @Test
    public void tickerSectionsTakeTheColourOfTheirSign() throws Exception {
        String text = "A 1 +2  BB 3 -1  C 4 0  ";
        phone.call(phone.get("reportsScreen"), "setTickerText", text);
        int[] segments = (int[]) phone.stat("NewsScreen", "tickerSegments");
        String ticker = (String) phone.stat("NewsScreen", "tickerText");
        String[] coloured = {"1 +2", "3 -1", "4 0"};
        // The sign of the change picks the type: '+2' gives 3, '-1' gives 1, and a zero change
        // gives 2.
        int[] types = {3, 1, 2};
        for (int i = 0; i < 3; i++) {
            // The type sits above bit 24, the start in bits 12 to 23 and the end in bits 0 to 11.
            // For example, the span '1 +2' of 'A 1 +2' is 3<<24 | 2<<12 | 6.
            assertEquals(types[i], segments[i] >> 24);
            assertEquals(coloured[i], ticker.substring((segments[i] >> 12) & 0xfff, segments[i] & 0xfff));
        }
        // The ticker repeats the text at least twice and runs at least 40 characters past one
        // copy, while ticker.txt keeps a single copy.
        assertEquals(text.length(), phone.stat("NewsScreen", "tickerBaseLength"));
        assertTrue(ticker.length() >= text.length() + 40);
        assertTrue(ticker.startsWith(text + text));
        assertEquals(text, phone.record("ticker.txt"));
    }
}
