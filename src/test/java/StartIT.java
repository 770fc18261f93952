/*
 * Covers the start of the MIDlet: the splash timer and menu, the paged terms of use and the record
 * they write, and the network-permission alert on early starts. Records carry over through restart
 * or by passing phone.records to Phone.start. This lets the tests count startups and show that a
 * new install id clears stored settings. After each test, stop() ends any NewsServer the test
 * opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Starting the MIDlet: the splash page and its menu, the terms, the connection alert. */
public class StartIT {
    NewsServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void splashOpensTheMenuAfterThreeSeconds() throws Exception {
        Phone phone = Phone.start(Phone.jad(1));
        phone.acceptTerms();
        assertEquals("Menu|Exit", phone.softKeys());
        // The menu must appear after 2 s and within 5 s of accepting the terms.
        Thread.sleep(2000);
        assertEquals("SplashScreen", phone.page());
        phone.waitFor("menu", 3000, () -> "CommandMenu".equals(phone.page()));
        assertEquals(Arrays.asList("Online", "Help", "About", "About content", "Exit"), phone.menuItems());
        assertEquals("Select|Cancel", phone.softKeys());
    }

    static String terms(Phone phone) {
        // Needs the current Displayable to be a Form whose first item is the StringItem holding
        // the terms text.
        return ((StringItem) ((Form) phone.current()).get(0)).getText();
    }

    @Test
    public void termsAreAskedOnTheFirstStartAndAfterANewInstall() throws Exception {
        server = new NewsServer(0, new File("stubs/server/data"));
        server.paid = true;
        File jad = Phone.jad(server.port());
        Phone phone = Phone.start(jad);
        assertTrue(terms(phone).startsWith("Terms of use (1/2)"));
        phone.command("Accept");
        assertTrue(terms(phone).startsWith("Terms of use (2/2)"));
        // accepted.txt is written only once the last page is accepted.
        assertNull(phone.record("accepted.txt"));
        phone.command("Accept");
        assertTrue(phone.current() instanceof Canvas);
        assertEquals("yes", phone.record("accepted.txt"));
        phone.menu("Online");
        phone.dismissAlert();
        phone.waitFor("headline list", () -> "ReportsScreen".equals(phone.page()));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("exit", 6000, phone::destroyed);
        assertTrue(phone.stores().containsAll(Arrays.asList("config.txt", "cert.txt")));

        // With the terms accepted and the same descriptor, the next start goes straight to a
        // canvas.
        Phone again = phone.restart(jad);
        assertTrue(again.current() instanceof Canvas);
        again.press(Phone.RIGHT_SOFT);
        again.waitFor("exit", 6000, again::destroyed);

        // A changed install id brings back the terms and removes config.txt and cert.txt.
        Phone reinstalled = again.restart(Phone.jad(server.port(), "Mediabricks-Install-Id: 2"));
        assertTrue(terms(reinstalled).startsWith("Terms of use (1/2)"));
        assertFalse(reinstalled.stores().contains("config.txt"));
        assertFalse(reinstalled.stores().contains("cert.txt"));
        reinstalled.command("Exit");
        assertTrue(reinstalled.destroyed());

        File res = Phone.resources();
        // Adding tac3 to tac5 to the resources makes five pages. Only the page number before '/'
        // is checked, because pages 1 and 2 keep their own texts.
        for (int version = 3; version <= 5; version++) {
            Files.write(new File(res, "tac" + version + "_en.txt").toPath(), ("Terms of use (" + version + "/5)").getBytes());
        }
        Phone five = Phone.start(Phone.jad(server.port(), "Mediabricks-Install-Notify:"), null, res);
        for (int page = 1; page <= 5; page++) {
            assertTrue(terms(five).startsWith("Terms of use (" + page + "/"));
            five.command("Accept");
        }
        assertTrue(five.current() instanceof Canvas);
    }

    @Test
    public void connectionAlertOnTheFirstTwoStartsOnly() throws Exception {
        // This server is not paid, so the third start ends on the Expired offer rather than the
        // alert.
        server = new NewsServer(0, new File("stubs/server/data"));
        File jad = Phone.jad(server.port());
        Phone phone = Phone.online(jad);
        assertEquals("Please allow the application to use the network.", phone.dismissAlert());
        phone.command("Exit");
        Phone second = Phone.start(jad, phone.records, null);
        second.acceptTerms();
        second.menu("Online");
        assertEquals("Please allow the application to use the network.", second.dismissAlert());
        second.command("Exit");
        // startups.txt counts the starts, and at a count of 3 the alert no longer appears.
        assertEquals("2", second.record("startups.txt"));
        Phone third = Phone.start(jad, phone.records, null);
        third.acceptTerms();
        third.menu("Online");
        third.waitFor("offer", () -> third.current() instanceof Form && "Expired".equals(third.current().getTitle()));
        // After 2 s the Expired form is still current, so no late alert has replaced it.
        Thread.sleep(2000);
        assertEquals("Expired", third.current().getTitle());
        assertEquals("3", third.record("startups.txt"));
    }
}
