/*
 * Integration tests of what the MIDlet keeps in its record store. A second start with the store
 * kept reads saved articles without any server request. A manual run of the refresh task reloads
 * the structure and the ticker from changed server data. Exit shows a goodbye page, then ends the
 * MIDlet and writes its records. Each test creates its own server, because stop() shuts down
 * whichever one the field holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Reading offline from the record store, the periodic refresh, and leaving with Exit. */
public class OfflineIT {
    NewsServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void savedArticlesAreReadOffline() throws Exception {
        server = new NewsServer(0, new File("stubs/server/data"));
        Phone phone = Phone.headlines(server);
        phone.press(Phone.RIGHT_SOFT);
        // Exit ends the MIDlet only after its goodbye page, so the wait allows six seconds.
        phone.waitFor("exit", 6000, phone::destroyed);
        int requests = server.requests.size();

        // restart keeps the record store, so the second start can read what the first one saved.
        Phone again = phone.restart(Phone.jad(server.port()));
        again.menu("Offline");
        again.waitForHeadlines();
        again.press(Phone.SELECT, Phone.DOWN);
        again.waitFor("article", () -> again.paint().texts.contains("The bridge was opened this"));
        // Reading offline makes no request to the server.
        assertEquals(requests, server.requests.size());

        // Choosing Online shows an alert first, and the next request the server receives is a
        // Startup.
        again.press(Phone.RIGHT_SOFT);
        again.menu("Online");
        again.dismissAlert();
        again.waitFor("online", () -> server.requests.size() > requests);
        assertTrue(server.requests.get(requests).contains("object=Startup"));
        again.menu("Offline");
        // After going back offline, the menu offers Online again.
        again.press(Phone.LEFT_SOFT);
        assertTrue(again.menuItems().contains("Online"));
    }

    @Test
    public void refreshFetchesTheStructureAndTheTicker() throws Exception {
        // A copy of the data is used, so the files edited below are not the shared ones.
        File data = Phone.data();
        server = new NewsServer(0, data);
        Phone phone = Phone.headlines(server);
        String articles = new String(Files.readAllBytes(new File(data, "articles.txt").toPath()), "UTF-8");
        // Removes every line starting with a4 and a tab, which drops article a4 from what the
        // server serves.
        Files.write(new File(data, "articles.txt").toPath(), articles.replaceAll("a4\t[^\n]*\n", "").getBytes("UTF-8"));
        Files.write(new File(data, "ticker.txt").toPath(), "NEWS 13.0 +0.5  BANK 3.0 -0.1".getBytes());
        int requests = server.requests.size();
        ((Runnable) phone.stat("News", "refreshTask")).run();
        // The refresh asks for the structure first and the ticker last.
        assertTrue(server.requests.get(requests).contains("object=Structure"));
        assertTrue(server.requests.get(server.requests.size() - 1).contains("object=Ticker"));
        // Article a4 is gone from the list and from the saved structure, and its weather headline
        // goes with it.
        assertEquals(4, phone.headlines().size());
        assertFalse(phone.headlines().contains("Sunny weekend ahead"));
        assertEquals("a1-Y;a2-N;a3-Y;a5-Y;", phone.record("struct.txt"));
        assertTrue(((String) phone.stat("NewsScreen", "tickerText")).startsWith("NEWS 13.0 +0.5  BANK 3.0 -0.1"));
    }

    @Test
    public void exitSavesAndCleansUp() throws Exception {
        server = new NewsServer(0, new File("stubs/server/data"));
        Phone phone = Phone.headlines(server);
        // Opens the first article, turns a page and goes back, so only a1 counts as read.
        phone.press(Phone.SELECT, Phone.DOWN, Phone.RIGHT_SOFT);
        // A leftover store that no article names, used to check that Exit removes it.
        RecordStore old = phone.records.openRecordStore("old.art", true);
        old.addRecord(new byte[] {1}, 0, 1);
        old.closeRecordStore();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("ExitScreen", phone.page());
        String box = phone.paint().all();
        // The data figure must be a whole number of at least 1 kB with no leading zero.
        assertTrue(box, box.matches(".*Goodbye!\\|Thank you for reading\\.\\|Data used: [1-9][0-9]* kB.*"));
        // The goodbye page stays for at least two seconds, and the MIDlet must end within three
        // more.
        Thread.sleep(2000);
        assertFalse(phone.destroyed());
        phone.waitFor("exit", 3000, phone::destroyed);
        assertEquals("a1;", phone.record("read.txt"));
        assertEquals("a1-Y;a2-N;a3-Y;a4-N;a5-Y;", phone.record("struct.txt"));
        assertFalse(phone.stores().contains("old.art"));
        assertTrue(phone.stores().contains("a1.art"));
        assertEquals("[ServletPath]http://localhost:" + server.port() + "/news", phone.record("config.txt"));
    }
}
