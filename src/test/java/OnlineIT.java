/*
 * Integration tests of going online. With a paid subscription the MIDlet sends Startup, fetches
 * each article with its pictures and saves them. With an expired subscription it leads through a
 * country form and an operator form to a summary, or, when a resource setting allows, shows
 * headlines only. A GET request method set in the JAD makes the requests use short parameter
 * names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Going online: with a paid subscription, with an expired one, and over GET. */
public class OnlineIT {
    NewsServer server = new NewsServer(0, new File("stubs/server/data"));

    public OnlineIT() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void paidSubscriptionShowsTheHeadlineList() throws Exception {
        Phone phone = Phone.headlines(server);
        assertTrue(server.requests.get(0).startsWith("POST service=news&object=Startup&"));
        // The certificate saved in the record store is sent with each article request.
        String cert = phone.record("cert.txt");
        assertTrue(server.requests.get(1).endsWith("object=ArticleWithBinaries&ib=true&aid=a1&cert=" + cert));
        for (String key : new String[] {"a1", "a2", "a3", "a4", "a5"}) {
            assertTrue(key, phone.stores().contains(key + ".art"));
        }
        assertEquals("a1-Y;a2-N;a3-Y;a4-N;a5-Y;", phone.record("struct.txt"));
        Phone.Screen screen = phone.paint();
        // All five articles are unread, but only three rows fit, so the fourth source, Weather, is
        // not drawn.
        assertTrue(screen.texts.contains("5 unread"));
        assertTrue(screen.texts.containsAll(Arrays.asList("City Post", "Sports Daily", "Business Wire")));
        assertFalse(screen.texts.contains("Weather"));
        assertEquals("Menu|Exit", phone.softKeys());
    }

    static Form form(Phone phone) {
        return (Form) phone.current();
    }

    /**
     * Joins the label and text of each StringItem, each followed by a bar. Choice groups and other
     * items are skipped.
     */
    static String texts(Form form) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) sb.append(form.get(i).getLabel()).append(((StringItem) form.get(i)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void expiredSubscriptionOffersOperators() throws Exception {
        // The server is not set to paid here, so the subscription reads as expired.
        Phone phone = Phone.online(Phone.jad(server.port()));
        phone.dismissAlert();
        Form countries = form(phone);
        assertEquals("Expired", countries.getTitle());
        assertTrue(texts(countries).contains("Your subscription has expired."));
        ChoiceGroup list = (ChoiceGroup) countries.get(1);
        assertEquals("Select country", list.getString(0));
        assertEquals("Sweden", list.getString(2));
        // Index 0 is a prompt, so two DOWNs select the entry at index 2.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.waitFor("operators", () -> phone.current() != countries);
        Form operators = form(phone);
        assertTrue(texts(operators).startsWith("Sweden Selected"));
        ChoiceGroup names = (ChoiceGroup) operators.get(2);
        assertEquals(3, names.size());
        // The operator order is not fixed, so the wanted entry's index is read from the list and
        // used as the DOWN count.
        int tele2 = names.getString(1).equals("Tele2") ? 1 : 2;
        for (int i = 0; i < tele2; i++) phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitFor("summary", () -> phone.current() != operators);
        assertEquals("Sweden/Tele2 Selected| Send the text NEWS4 to 72200. The price is 35 SEK a month.|", texts(form(phone)));
        // Back returns through the same form objects. Exit then ends the MIDlet without any
        // article having been fetched.
        phone.command("Back");
        assertTrue(phone.current() == operators);
        phone.command("Back");
        assertTrue(phone.current() == countries);
        phone.command("Exit");
        assertTrue(phone.destroyed());
        assertFalse(server.requests.toString().contains("ArticleWithBinaries"));
    }

    @Test
    public void expiredSubscriptionCanShowTheHeadlines() throws Exception {
        // Uses a copy of the data because operators.txt is emptied later. The field's server is
        // replaced, so @After stops this one.
        File data = Phone.data();
        server.stop();
        server = new NewsServer(0, data);
        File res = Phone.resources("showHeadlinesAfterExpire=true");
        Phone phone = Phone.start(Phone.jad(server.port()), null, res);
        phone.acceptTerms();
        phone.menu("Online");
        phone.dismissAlert();
        phone.waitForHeadlines();
        // When expired, the second request asks for headlines instead of articles with pictures.
        assertTrue(server.requests.get(1).contains("object=Headlines"));
        assertEquals("Local team wins the cup", phone.headlines().get(1));
        assertEquals("a1-Y;a2-N;a3-Y;a4-N;a5-Y;", phone.record("struct.txt"));
        phone.waitFor("cached headline", () -> phone.stores().contains("a5.art"));
        // The saved record joins source, headline and body with a double ¤ between them. The body
        // is the expiry notice.
        assertTrue(phone.record("a2.art").startsWith("Sports Daily\u00a4\u00a4Local team wins the cup\u00a4\u00a4Your subscription has expired."));
        phone.press(Phone.DOWN, Phone.SELECT);
        phone.waitFor("article", () -> "ArticleScreen".equals(phone.page()));
        assertTrue(phone.paint().all().contains("|Local team wins the cup|Your subscription has expired. %b"));
        assertFalse(server.requests.toString().contains("ArticleWithBinaries"));

        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        phone.waitFor("exit", 6000, phone::destroyed);
        // With the operators file emptied, the next start asks for network permission before it
        // reaches the headlines.
        Files.write(new File(data, "operators.txt").toPath(), new byte[0]);
        Phone again = Phone.start(Phone.jad(server.port()), phone.records, res);
        again.acceptTerms();
        again.menu("Online");
        assertEquals("Please allow the application to use the network.", again.dismissAlert());
        again.waitForHeadlines();
    }

    @Test
    public void getRequestsUseTheShortNames() throws Exception {
        // A JAD line switches the request method to GET.
        Phone phone = Phone.headlines(server, "Mediabricks-Servlet-Request-Method: GET");
        assertTrue(server.requests.get(0).startsWith("GET s=news&o=S&d=7650&sp=demo&e=guest&c="));
        assertTrue(server.requests.get(1).startsWith("GET s=news&d=7650&sp=demo&e=guest&o=ArticleWithBinaries&ib=true&a=a1&c="));
        assertEquals("The new harbour bridge opens to traffic after three years of building work", phone.headlines().get(0));
    }
}
