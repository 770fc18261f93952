/*
 * Integration tests of the text pages opened from the splash menu. Help pages forward by key and
 * by menu and returns to the splash page. About shows its version and loads an icon, and About
 * content shows its text. A resource folder with a tall picture checks that the picture gets a
 * page to itself between the text before it and the text after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Help, About and About content: text pages with properties and pictures in them. */
public class PagesIT {

    @Test
    public void textPagesPageAndGoBack() throws Exception {
        // No server is started; port 1 only fills the servlet path in the JAD.
        Phone phone = Phone.start(Phone.jad(1));
        phone.acceptTerms();
        phone.menu("Help");
        assertEquals("TextPagerScreen", phone.page());
        assertEquals("Menu|Back", phone.softKeys());
        String first = phone.paint().all();
        assertTrue(first.contains("How to read the news|Choose Online in the menu|to fetch the latest news."));
        int pages = (Integer) phone.get("textPagerScreen.pageCount");
        assertTrue(pages > 2);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("textPagerScreen.pageIndex"));
        assertFalse(phone.paint().all().contains("How to read the news"));
        // From page 1 each Next page adds one, ending on pageCount - 1.
        for (int page = 2; page < pages; page++) phone.menu("Next page");
        assertEquals(pages - 1, phone.get("textPagerScreen.pageIndex"));
        phone.menu("First page");
        assertEquals(0, phone.get("textPagerScreen.pageIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("SplashScreen", phone.page());
        assertEquals("Menu|Exit", phone.softKeys());

        phone.menu("About");
        assertTrue(phone.paint().texts.contains("Version 1.0"));
        // The images map is keyed by resource path.
        assertTrue(((Map<?, ?>) phone.get("textPagerScreen.images")).containsKey("/mb_icon.png"));
        phone.press(Phone.RIGHT_SOFT);
        phone.menu("About content");
        assertTrue(phone.paint().texts.contains("their photographers."));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("SplashScreen", phone.page());
    }

    @Test
    public void aPictureTallerThanAPageHasThePageAlone() throws Exception {
        File res = Phone.resources();
        // A picture 1000 pixels high, taller than the canvas.
        ImageIO.write(new BufferedImage(20, 1000, BufferedImage.TYPE_INT_RGB), "png", new File(res, "tall.png"));
        // An overriding help file with a line of text, the picture tag and another line of text.
        Files.write(new File(res, "help_en.art").toPath(), "Help@@Tall picture@@before\n[img=/tall.png]\nafter@@null".getBytes());
        // The resources folder comes first on the class path, so its files replace the packaged
        // ones.
        Phone phone = Phone.start(Phone.jad(1), null, res);
        phone.acceptTerms();
        phone.menu("Help");
        phone.waitFor("help", () -> "TextPagerScreen".equals(phone.page()));
        // The text before the picture, the picture alone and the text after it make three pages.
        assertEquals(3, phone.get("textPagerScreen.pageCount"));
        assertTrue(phone.paint().texts.contains("before"));
        phone.press(Phone.DOWN);
        Phone.Screen picture = phone.paint();
        assertFalse(picture.texts.contains("before") || picture.texts.contains("after"));
        phone.press(Phone.DOWN);
        assertTrue(phone.paint().texts.contains("after"));
    }
}
