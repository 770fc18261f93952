/*
 * Runs the MIDlet against live HTTP servers on ports the system picks. These are NewsServer
 * instances with paid set, and small handlers that strip, replace or hold back replies. Each test
 * starts phones through Phone, presses keys, and reads alerts, pages and record stores. The tests
 * cover the [IP] redirect, a reply without [Certificate]OK, the error alerts, and Cancel while a
 * request is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** The server's redirect and message, errors on the way to it, and Cancel while connecting. */
public class ServerIT {

    @Test
    public void serverMessageAndNewAddress() throws Exception {
        NewsServer moved = new NewsServer(0, new File("stubs/server/data"));
        moved.paid = true;
        // The server first is unpaid and holds only message.txt and an ip.txt that names moved.
        // Its Startup reply therefore carries [Info] and [IP], and every later request must go to
        // moved.
        NewsServer first = new NewsServer(0, Phone.data("message.txt", "Welcome to the news",
                "ip.txt", "http://localhost:" + moved.port() + "/news"));
        File jad = Phone.jad(first.port());
        Phone phone = Phone.start(jad);
        phone.acceptTerms();
        phone.menu("Online");
        assertEquals("Welcome to the news", phone.dismissAlert());
        assertEquals("Please allow the application to use the network.", phone.dismissAlert());
        phone.waitForHeadlines();
        assertEquals(phone.get("mainCanvas"), phone.current());
        // A single request to first plus a Startup on moved show that the address switched within
        // this session.
        assertEquals(1, first.requests.size());
        assertTrue(moved.requests.get(0).contains("object=Startup"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("exit", 6000, phone::destroyed);
        // The new address is kept in config.txt, so the restart below goes straight to moved.
        assertEquals("[ServletPath]http://localhost:" + moved.port() + "/news", phone.record("config.txt"));

        int before = moved.requests.size();
        Phone again = phone.restart(jad);
        again.menu("Online");
        again.waitFor("startup", () -> moved.requests.size() > before);
        assertEquals(1, first.requests.size());
        first.stop();
        moved.stop();
    }

    @Test
    public void startupReplyWithoutCertificate() throws Exception {
        NewsServer server = new NewsServer(0, new File("stubs/server/data"));
        server.paid = true;
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Passes each body through NewsServer's answer and drops '[Certificate]OK'. The first
        // startup gets a new CERT and is left untouched. After the restart the stored certificate
        // draws OK, which is removed.
        plain.createContext("/", exchange -> {
            String query = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] body = new String(server.answer(NewsServer.parse(query)), "UTF-8").replace("[Certificate]OK", "").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        File jad = Phone.jad(plain.getAddress().getPort());
        Phone phone = Phone.online(jad);
        phone.dismissAlert();
        phone.waitForHeadlines();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("exit", 6000, phone::destroyed);
        Phone again = phone.restart(jad);
        again.menu("Online");
        // Without the OK, the permission alert shows again, yet the headlines still load.
        assertEquals("Please allow the application to use the network.", again.dismissAlert());
        again.waitForHeadlines();
        plain.stop(0);
        server.stop();
    }

    static int closedPort() throws Exception {
        // Binding port 0 and closing at once yields a port with nothing listening, unless another
        // process takes it in the meantime.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void errorsAreReported() throws Exception {
        Phone phone = Phone.online(Phone.jad(closedPort()));
        // A refused connection is reported as 702. The MIDlet stays on the splash page, and its
        // Menu and Exit keys still work.
        assertEquals("Network error (702)", phone.dismissAlert());
        assertEquals("SplashScreen", phone.page());
        assertEquals("Menu|Exit", phone.softKeys());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("menu", () -> "CommandMenu".equals(phone.page()));

        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Answers every request with the bare text ERROR. After a first alert that the test does
        // not check, this shows as -1.
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("ERROR".getBytes());
            exchange.close();
        });
        refusing.start();
        Phone refused = Phone.online(Phone.jad(refusing.getAddress().getPort()));
        refused.dismissAlert();
        assertEquals("Network error (-1)", refused.dismissAlert());
        refusing.stop(0);

        // An empty servlet path header makes the MIDlet warn and then exit by itself.
        Phone unset = Phone.online(Phone.jad(1, "Mediabricks-Servlet-Path:"));
        assertEquals("The application settings are incomplete. Please reinstall the application.", unset.dismissAlert());
        unset.waitFor("exit", 6000, unset::destroyed);
    }

    @Test
    public void cancelWhileConnecting() throws Exception {
        NewsServer server = new NewsServer(0, new File("stubs/server/data"));
        server.paid = true;
        // The latch asked opens when the request reaches the server, and cancelled holds the
        // handler until the test has pressed Cancel.
        CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        HttpServer late = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        late.createContext("/", exchange -> {
            asked.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
            }
            server.handle(exchange);
        });
        late.start();
        Phone phone = Phone.online(Phone.jad(late.getAddress().getPort()));
        // Waits at most 15 seconds and ignores the result. The page check below then shows that
        // the MIDlet is still loading.
        asked.await(15, TimeUnit.SECONDS);
        assertEquals("LoadingBar", phone.page());
        assertEquals("null|Cancel", phone.softKeys());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("SplashScreen", phone.page());
        assertEquals("Menu|Exit", phone.softKeys());
        assertEquals(false, phone.get("mainCanvas.loadingBar.running"));
        // Releasing the held reply still brings the alert. After 2 s the page stays on splash,
        // with no headlines and no article requested.
        cancelled.countDown();
        assertEquals("Please allow the application to use the network.", phone.dismissAlert());
        Thread.sleep(2000);
        assertEquals("SplashScreen", phone.page());
        assertEquals(0, phone.headlines().size());
        assertFalse(server.requests.toString().contains("ArticleWithBinaries"));

        phone.menu("Online");
        phone.waitForHeadlines();
        late.stop(0);
        server.stop();
    }
}
