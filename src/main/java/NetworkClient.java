import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Singleton wrapper for making HTTP requests to the news server.
 * <p>
 * It also maps parameter names to their abbreviated aliases.
 */
public class NetworkClient {

    static String certMarker = "[Certificate]OK[Structure]";
    static String tickerMarker = "[Ticker]";

    //
    // Configuration parameters.
    //

    /** The maximum number of times to attempt a connection before giving up. */
    final static int retryLimit = 3;

    //
    // The internal state
    //

    /** The singleton instance. */
    static NetworkClient instance;

    /** Set when network requests are allowed; otherwise a request returns an empty response. */
    static boolean onlineMode = false;

    /** Whether the parameters are sent by POST rather than as a GET query. */
    static boolean usePost = true;

    /** A running total of bytes transferred by all instances of the network client. */
    private static int bytesRead = 0;

    /** The server's address. */
    static String serverUrl;

    /** Map from parameter names to their abbreviated aliases. */
    static Hashtable keyAliases = null;
    static {
        // Runs once when the class loads, so the alias table exists before the first mapKey call.
        initAliases();
    }

    /** The connection to the next URL to read. */
    HttpConnection connection = null;

    /** The input stream for data received from the server. */

    DataInputStream input = null;

    /** The output stream for data to be sent to the server. */

    OutputStream output = null;

    /** The buffer that captures received data. */
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** The run-time "abort" flag - it can be raised to shut down network activity. */

    static boolean aborted = false;

    /** A flag indicating that a connection is in progress. */

    static boolean busy = false;

    /**
     *  The singleton should be obtained through the getInstance() method,
     *  so the constructor is protected to restrict instantiation to this class
     *  and subclasses.
     */
    protected NetworkClient() {
    }

    /** Gets the instance. */
    static NetworkClient getInstance() {
        // Creates the shared instance lazily on the first call.
        if (instance == null)
            instance = new NetworkClient();
        return instance;
    }

    /**
     * Initialize the parameter name aliases.
     */
    private static void initAliases() {
        // Keys are case-sensitive. "category" maps to "T" but "country" maps to "C", and "Article"
        // maps to "A" while "aid" maps to "a".
        keyAliases = new Hashtable();
        keyAliases.put("cert", "c");
        keyAliases.put("category", "T");
        keyAliases.put("country", "C");
        keyAliases.put("dev", "d");
        keyAliases.put("exauthid", "e");
        keyAliases.put("object", "o");
        keyAliases.put("service", "s");
        keyAliases.put("spkey", "sp");
        keyAliases.put("aid", "a");
        keyAliases.put("version", "v");
        keyAliases.put("Startup", "S");
        keyAliases.put("Article", "A");
        keyAliases.put("ArticleWithImage", "AI");
        keyAliases.put("Image", "I");
    }

    /** Tells any current network activity to stop. */
    public static void abort() {
        aborted = true;
    }

    /** Lowers the abort flag to enable network requests. */
    public static void resetAbort() {
        aborted = false;
    }

    /** Tests the status of the abort flag. */
    public static boolean isAborted() {
        return aborted;
    }


    /**
     * Maps a parameter name to its short alias.
     * The shortened aliases are a no-op when using POST transport.
     */
    public static String mapKey(String keyName) {
        // Aliases only shorten GET query strings. With POST, every name is sent exactly as given.
        if (usePost)
            return keyName;
        String alias = (String) keyAliases.get(keyName);
        // A name with no alias passes through unchanged.
        return alias != null ? alias : keyName;
    }

    /**
     * Abstracted away the mechanics of making a connection, sending
     * some parameters and receiving the response.
     *
     * Retries up to the retry limit and stops when the abort flag is raised.
     *
     * @param params the URL-encoded parameters to send across.
     */
    public synchronized Response sendRequest(String params, boolean isFastMode) throws IOException {
        // Requests go out only while onlineMode is true. Otherwise the caller gets a Response
        // with code -1 and a null body, and no connection is opened.
        if (!onlineMode) {
            return new Response();
        }

        int attempt = 0;

        Response response = new Response();

        // The animation started here is stopped by closeStreams, which every attempt reaches.
        News.activityIndicator.setAnimating(true);

        // The first abort check is skipped when the flag is set.
        boolean checkAbort = NewsScreen.tinyScreenMode == 0;
        // The loop ends by returning on success or by rethrowing after retryLimit failures. After
        // a failed attempt, a raised abort ends it too, and the shared response is returned with a
        // null body.
        while (!checkAbort || !aborted) {
            checkAbort = true;
            // The buffer is reused across attempts, so it is emptied first to drop bytes left by a
            // failed read.
            buffer.reset();
            busy = true;
            try {
                // Do the connection step.

                if (usePost) {
                    byte[] paramBytes = params.getBytes();

                    connection = (HttpConnection) Connector.open(serverUrl);
                    connection.setRequestMethod(HttpConnection.POST);
                    // Content-Length counts the encoded bytes of params, not its characters.
                    connection.setRequestProperty("Content-Length", "" + paramBytes.length);
                    connection.setRequestProperty("Content-Type", "text/plain");

                    output = connection.openOutputStream();
                    output.write(paramBytes);
                    output.flush();
                    // The whole body is written and the output closed before the response is read.
                    output.close();
                }
                if (!usePost) {
                    // GET version
                    System.out.println("GET " + serverUrl + "?" + params);
                    connection = (HttpConnection) Connector.open(serverUrl + "?" + params);
                }

                // Pick off the response code.

                input = connection.openDataInputStream();
                response.responseCode = connection.getResponseCode();

                // Read the body of the response.

                int bodyLength = (int) connection.getLength();
                byte[] body;
                // getLength returns -1 when the server sends no length.
                if (bodyLength == -1) {

                    // Unknown length: read in 2048-byte chunks until the end or an abort.

                    byte[] readBuffer = new byte[2048];
                    int bytesRead;

                    // Checking aborted between chunks lets abort() on another thread end the
                    // download. The body then holds only the bytes read so far.
                    while (!aborted
                            && (bytesRead = input.read(readBuffer)) != -1) {
                        buffer.write(readBuffer, 0, bytesRead);
                        NetworkClient.bytesRead += bytesRead;
                    }

                    body = buffer.toByteArray();

                    // A second read by length needs a length, which this branch does not have.
                    if (NewsScreen.tinyScreenMode != 0 && bodyLength != -1) {
                        body = new byte[bodyLength];
                        input.readFully(body);
                        NetworkClient.bytesRead += bodyLength;
                    }
                } else {

                    body = new byte[bodyLength];
                    // readFully throws EOFException if the stream ends early, and that is retried
                    // like any other IOException.
                    input.readFully(body);
                    NetworkClient.bytesRead += bodyLength;
                }
                closeStreams();
                response.body = body;
                return response;

            } catch (IOException e) {
                closeStreams();

                // Give up once the retry limit is reached.

                if (++attempt == retryLimit)
                    throw e;

            } catch (OutOfMemoryError e) {
                closeStreams();

                // Running out of memory also counts as a failed attempt, and the third failure
                // rethrows the error.
                if (++attempt == retryLimit)
                    throw e;
            } finally {
                closeStreams();
            }
        }

        return response;
    }

    /**
     * Utility method to ensure the input/output streams to the server are closed.
     * <p>
     * Called after successful or unsuccessful requests.
     */
    void closeStreams() {
        // Besides closing the streams, this stops the activity animation and clears busy, so it
        // also marks the end of a request.
        News.activityIndicator.setAnimating(false);

        try {
            // Each close error is ignored on its own, so one failing stream does not leave the
            // others open.
            if (input != null)
                input.close();
        } catch (IOException ignore) {
        }
        try {
            if (output != null)
                output.close();
        } catch (IOException ignore) {
        }
        try {
            if (connection != null)
                connection.close();
        } catch (IOException ignore) {
        }

        busy = false;
    }

    /** Returns the number of bytes transferred (across all threads) scaled by 110%, rounded. */
    static int getScaledBytesRead() {
        // For example, 2000 bytes gives (2000 * 110 + 50) / 100 = 2200. The product fits in an int
        // only while the total is at most 19,522,578 bytes.
        return (NetworkClient.bytesRead * 110 + 50) / 100;
    }

} // NetworkClient
