/*
 * Integration tests that start the news MIDlet online with a paid subscription, then check what
 * the canvas paints and the MIDlet's own fields. They cover the scrolling headline rows and the
 * list selection, article paging by key and by menu, read marks, timed flip mode and the colours
 * of the share ticker. Each test gets a new NewsServer from the field initialiser, and stop()
 * shuts it down afterwards. Screen checks rely on paint() recording every drawn string in order,
 * so row() finds a value by the label painted just before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

/** The headline list, the articles, flip mode and the ticker, online with a paid subscription. */
public class ListIT {
    /**
     * The first headline in the server data. It is longer than the 40 characters a list row shows,
     * so that row scrolls through it.
     */
    static final String HEADLINE = "The new harbour bridge opens to traffic after three years of building work";
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server. It is
     * given port 0, and the port it actually uses is later read with port().
     */
    NewsServer server = new NewsServer(0, new File("stubs/server/data"));

    /**
     * This constructor must declare Exception because the field initialiser creating the server
     * can throw a checked exception, and Java requires each constructor to declare it.
     */
    public ListIT() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The text drawn in the row after this source name. */
    static String row(Phone.Screen screen, String source) {
        // Relies on the label being drawn just before its value. A label drawn twice matches its
        // first drawing. If the label is not drawn at all, indexOf gives -1 and the first drawn
        // string is returned.
        return screen.texts.get(screen.texts.indexOf(source) + 1);
    }

    @Test
    public void upAndDownMoveTheSelectionAndTheThreeRows() throws Exception {
        Phone phone = Phone.headlines(server);
        // A fresh row shows the first 40 characters. Three seconds later the text must have moved,
        // and what is shown must be a window of the headline repeated with six spaces between the
        // copies.
        String shown = row(phone.paint(), "City Post");
        assertEquals(HEADLINE.substring(0, 40), shown);
        Thread.sleep(3000);
        String scrolled = row(phone.paint(), "City Post");
        assertNotEquals(shown, scrolled);
        assertTrue((HEADLINE + "      " + HEADLINE).contains(scrolled));

        // Index 2 still leaves the first row on screen. A third DOWN reaches index 3 and scrolls
        // the first article out of the three visible rows.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.stat("NewsScreen", "selectedIndex"));
        assertTrue(phone.paint().texts.contains("City Post"));
        phone.press(Phone.DOWN);
        assertEquals(3, phone.stat("NewsScreen", "selectedIndex"));
        Phone.Screen moved = phone.paint();
        assertFalse(moved.texts.contains("City Post"));
        assertEquals("Sunny weekend ahead", row(moved, "Weather"));
        // With five headlines the last index is 4, so the second DOWN moves no further. The
        // three-row window then starts at 2.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(4, phone.stat("NewsScreen", "selectedIndex"));
        assertEquals(2, phone.stat("NewsScreen", "scrollOffset"));
        // Five UPs from index 4 stop at 0, and the window returns to the top.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, phone.stat("NewsScreen", "selectedIndex"));
        assertEquals(0, phone.stat("NewsScreen", "scrollOffset"));
        assertTrue(phone.paint().texts.contains("City Post"));
    }

    int page(Phone phone) {
        return (Integer) phone.get("detailScreen.pageIndex");
    }

    @Test
    public void articlesArePagedAndCountAsRead() throws Exception {
        Phone phone = Phone.headlines(server);
        phone.press(Phone.SELECT);
        // Opening an article is asynchronous, so the test polls until the article page is current.
        phone.waitFor("article", () -> "ArticleScreen".equals(phone.page()));
        assertEquals("Menu|Back", phone.softKeys());
        Phone.Screen picture = phone.paint();
        // Page 0 holds the picture with the counter 1/5 and a photo credit drawn below the image's
        // lowest edge. The body text is not on this page yet.
        assertTrue(picture.texts.contains("1/5"));
        assertTrue(picture.texts.contains("Photo: A. Berg"));
        assertTrue(picture.tops.get("Photo: A. Berg") > picture.imageBottom);
        assertFalse(picture.all().contains("The bridge was opened this"));
        phone.press(Phone.DOWN);
        assertEquals(1, page(phone));
        assertTrue(phone.paint().texts.contains("The bridge was opened this"));
        // pageOffsets has one more entry than there are pages, so length - 1 is the page count.
        int pages = ((int[]) phone.get("detailScreen.pageOffsets")).length - 1;
        assertTrue(pages > 2);
        phone.menu("Next page");
        assertEquals(2, page(phone));
        assertFalse(phone.paint().all().contains("The bridge was opened this"));
        phone.press(Phone.UP);
        assertEquals(1, page(phone));
        // Starting from page 1, each Next page adds one. With pages = 5 the loop runs for p = 2, 3
        // and 4 and ends on page 4, the last one.
        for (int p = 2; p < pages; p++) phone.menu("Next page");
        assertEquals(pages - 1, page(phone));
        // Hiding the ticker leaves more room for text, so the article needs fewer pages, and the
        // current index is clamped to the new last page.
        phone.menu("Hide ticker");
        int fewer = ((int[]) phone.get("detailScreen.pageOffsets")).length - 1;
        assertTrue(fewer < pages);
        assertEquals(fewer - 1, page(phone));
        assertTrue(phone.paint().texts.contains("May."));
        phone.menu("Show ticker");
        // Showing the ticker again brings back the larger page count. The DOWN presses move
        // forward before First page is checked to jump back to 0.
        for (int p = fewer; p < pages; p++) phone.press(Phone.DOWN);
        phone.menu("First page");
        assertEquals(0, page(phone));

        // RIGHT and LEFT move between whole articles, not pages, as the counter and the source
        // name show.
        phone.press(Phone.RIGHT);
        assertTrue(phone.paint().texts.contains("2/5"));
        assertTrue(phone.paint().texts.contains("Sports Daily"));
        phone.press(Phone.LEFT);
        assertTrue(phone.paint().texts.contains("1/5"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("headline list", () -> "ReportsScreen".equals(phone.page()));
        Phone.Screen list = phone.paint();
        // Only the first article has been opened, so four of the five are unread. The read
        // headline is drawn plain and an unread one bold.
        assertTrue(list.texts.contains("4 unread"));
        assertEquals(Font.STYLE_PLAIN, list.fonts.get(row(list, "City Post")).getStyle());
        assertEquals(Font.STYLE_BOLD, list.fonts.get(row(list, "Sports Daily")).getStyle());
    }

    /** The times, in ms from the start, at which the article or its page changed. */
    List<Long> steps(Phone phone, long millis) throws InterruptedException {
        // Samples the article index and page every 20 ms and records when the pair changes.
        // Changes that come less than 20 ms apart count as one step.
        List<Long> times = new ArrayList<>();
        long start = System.currentTimeMillis();
        String last = phone.stat("NewsScreen", "selectedIndex") + "/" + page(phone);
        while (System.currentTimeMillis() - start < millis) {
            String now = phone.stat("NewsScreen", "selectedIndex") + "/" + page(phone);
            if (!now.equals(last)) times.add(System.currentTimeMillis() - start);
            last = now;
            Thread.sleep(20);
        }
        return times;
    }

    @Test
    public void flipModeStepsEveryTenSeconds() throws Exception {
        Phone phone = Phone.headlines(server);
        phone.press(Phone.SELECT);
        phone.waitFor("article", () -> "ArticleScreen".equals(phone.page()));
        phone.menu("Flip on");
        // In 21 seconds a ten-second flip gives exactly two steps. Both stay within the first
        // article, end on page 2 and are more than 9.5 seconds apart.
        List<Long> times = steps(phone, 21000);
        assertEquals(times.toString(), 2, times.size());
        assertEquals(2, page(phone));
        assertTrue(times.toString(), times.get(1) - times.get(0) > 9500);
        // After moving to index 1 by hand, the one flip seen within 10.5 seconds lands on article
        // index 2.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.stat("NewsScreen", "selectedIndex"));
        times = steps(phone, 10500);
        assertEquals(times.toString(), 1, times.size());
        assertEquals(2, phone.stat("NewsScreen", "selectedIndex"));
        phone.menu("Flip off");
        // With flip off, nothing changes in 11 seconds.
        assertEquals(0, steps(phone, 11000).size());

        // The article at index 3 has a single page, so the next flip moves to article 4 on page 0,
        // and the one after turns to its page 1. Each wait allows 11 seconds for a ten-second
        // period.
        phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(1, ((int[]) phone.get("detailScreen.pageOffsets")).length - 1);
        phone.menu("Flip on");
        phone.waitFor("next article", 11000, () -> phone.stat("NewsScreen", "selectedIndex").equals(4));
        assertEquals(0, page(phone));
        phone.waitFor("its next page", 11000, () -> page(phone) == 1);
    }

    @Test
    public void tickerShowsTheSharesColouredBySign() throws Exception {
        Phone phone = Phone.headlines(server);
        assertTrue(((String) phone.stat("NewsScreen", "tickerText")).startsWith("NEWS 12.5 +0.3  BANK 3.1 -0.2  FOOD"));
        // NewsScreen is loaded through the MIDlet's class loader, so that the static field set
        // here is the one the MIDlet reads.
        Class<?> screen = phone.midlet.getClass().getClassLoader().loadClass("NewsScreen");
        // Pinning the scroll offset at 0 makes the painted segments predictable. A rising value is
        // drawn green and a falling one red.
        Phone.find(screen, "tickerOffset").set(null, 0);
        Phone.Screen painted = phone.paint();
        assertEquals(0x009600, (int) painted.colors.get("12.5 +0.3"));
        assertEquals(0xff0000, (int) painted.colors.get("3.1 -0.2"));
        String ticker = (String) phone.stat("NewsScreen", "tickerText");
        // Starting the ticker at BANK brings the unchanged value 45.0 0.0 into view, which is
        // drawn yellow.
        Phone.find(screen, "tickerOffset").set(null, ticker.indexOf("BANK"));
        assertEquals(0xc8c800, (int) phone.paint().colors.get("45.0 0.0"));
        phone.menu("Hide ticker");
        assertFalse(phone.paint().texts.contains("3.1 -0.2"));
        phone.menu("Show ticker");
        // The offset keeps moving, so it is reset before checking that the shares are drawn again.
        Phone.find(screen, "tickerOffset").set(null, 0);
        assertTrue(phone.paint().texts.contains("3.1 -0.2"));
    }
}
