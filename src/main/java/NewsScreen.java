/*
 * An abstract base for the news screens that keeps one article list, shared by every instance
 * through static fields, and the ticker line at the bottom of the screen. parseStructure and
 * parseArticles turn a server response into that list. Each pass calls refreshCurrent, then
 * resetStates, then addArticle for each entry, loads each queued article from its "<key>.art"
 * record or over the network, places it with insertArticle, and ends with pruneArticles. Records
 * named struct.txt, read.txt and ticker.txt hold the list order, the read keys and the last ticker
 * text. Subclasses supply showArticle, paintBody and refreshView. One shared Timer runs the ticker
 * scroll task and the poll task, and buildRequestUrls must run before fetchArticle can build a
 * request.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost all state is static, so every NewsScreen shares the same article list, selection, timer,
 * URLs and ticker text.
 */
public abstract class NewsScreen implements ScreenHandler {
    static final int MAX_ARTICLES = 200;
    static ConfigScreen canvas;

    /**
     * Built together by buildRequestUrls from the certificate code and null until then;
     * fetchArticle appends to articleUrl and trims it back after each request.
     */
    static StringBuffer structUrl = null, tickerUrl = null, articleUrl = null, headlinesUrl = null;
    static NetworkClient network;

    static boolean fetching = false;
    static boolean firstArticleShown = false;
    /**
     * One timer runs both the scroll task and the poll task; scheduleTask creates it on demand.
     */
    static Timer timer = null;
    static int screenWidth;
    static int screenHeight;

    static final String SEPARATOR = "¤¤";

    /**
     * Bit masks read by cancelTasks; passing scrollFlag|refreshFlag (6) cancels both tasks.
     */
    int scrollFlag = 2, refreshFlag = 4;
    static ScrollTask scrollTask;
    static PollTask refreshTask;

    static NewsItem currentArticle = null;

    static String tickerText = null;
    /**
     * tickerOffset is the index of the first ticker character drawn; tickerBaseLength is the
     * length of the text before setTickerText repeated it.
     */
    static int tickerOffset, tickerBaseLength;
    /**
     * Each int packs a colour type above bit 24, the start of the coloured part in bits 12 to 23
     * and the segment end in bits 0 to 11.
     */
    static int[] tickerSegments;

    static final int MAX_STRUCT_SIZE = 10;
    /**
     * articles is the ordered list on screen; newArticles holds the entries a parse pass added or
     * refilled that still need loading from cache or network, and pruneArticles empties it.
     */
    static Vector articles = new Vector(), newArticles = new Vector();
    /**
     * -1 means nothing is selected; insertArticle moves it to 0 when the first article arrives.
     */
    static int selectedIndex = -1;
    /**
     * Besides this value, -1 marks an article not yet confirmed by the latest response and 4 one
     * that was current before the pass began.
     */
    static final int STATE_CURRENT = 3;

    /**
     * Index of the first of the three list rows in view, moved by adjustPage.
     */
    protected static int scrollOffset = 0;
    protected static boolean wrapAround = false;
    protected abstract void showArticle(NewsItem article);
    protected abstract void refreshView();
    protected abstract void paintBody(Graphics g);

    int refreshDelay = 200;
    static boolean tickerEnabled = true;

    //set of icons and other images
    static Image topBarImage, iconImage, noIconImage;

    //when non-zero, loops run their first pass without checking their condition
    public static int fastMode;
    public static int tinyScreenMode;

    /**
     * Stores canvas and network in the shared static fields and reads the screen size once. If an
     * image fails to load, that image and any listed after it stay unset, because the exception is
     * swallowed.
     */
    public NewsScreen(ConfigScreen canvas, NetworkClient network){
        this.canvas = canvas;
        this.network = network;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        tickerEnabled = AppConfig.tickerActive;

        try{
            topBarImage = Image.createImage("/topbar.png");
            iconImage = Image.createImage("/mb_icon.png");
            noIconImage = Image.createImage("/no_icon.png");
        }catch(IOException ex){
        }catch(Throwable ex){
        }
    }

    /**
     * Builds a common query of service, device, provider and external authentication id, taking
     * the values from the canvas properties and the key names from NetworkClient.mapKey. Each of
     * the four URLs starts from a fresh copy of that query, so appending to one leaves the others
     * unchanged.
     */
    static void buildRequestUrls(String certCode){
        StringBuffer sb = new StringBuffer();
        sb.append(NetworkClient.mapKey("service")).append('=').append(canvas.getProperty("Mediabricks-Service"));
        sb.append('&').append(NetworkClient.mapKey("dev")).append('=').append("7650");
        sb.append('&').append(NetworkClient.mapKey("spkey")).append('=').append(canvas.getProperty("Mediabricks-Service-Provider"));
        sb.append('&').append(NetworkClient.mapKey("exauthid")).append('=').append(canvas.getProperty("Mediabricks-External-Authentication-Id"));

        tickerUrl = new StringBuffer(sb.toString());
        tickerUrl.append('&').append(NetworkClient.mapKey("object")).append('=').append(NetworkClient.mapKey("Ticker"));
        tickerUrl.append('&').append(NetworkClient.mapKey("cert")).append('=').append(certCode);

        articleUrl = new StringBuffer(sb.toString());
        articleUrl.append('&').append(NetworkClient.mapKey("object")).append('=').append(NetworkClient.mapKey("ArticleWithBinaries"));
        articleUrl.append("&ib=true");
        // The article URL stops right after the article-id key, so fetchArticle can append the key
        // and the certificate for each request.
        articleUrl.append('&').append(NetworkClient.mapKey("aid")).append('=');

        structUrl = new StringBuffer(sb.toString());
        structUrl.append('&').append(NetworkClient.mapKey("object")).append('=').append(NetworkClient.mapKey("Structure"));
        structUrl.append('&').append(NetworkClient.mapKey("cert")).append('=').append(certCode);

        headlinesUrl = new StringBuffer(sb.toString());
        headlinesUrl.append('&').append(NetworkClient.mapKey("object")).append('=').append(NetworkClient.mapKey("Headlines"));
        headlinesUrl.append('&').append(NetworkClient.mapKey("cert")).append('=').append(certCode);
    }

    /**
     * selectedIndex must already point at a held article; with -1 or an empty list, elementAt
     * throws before anything is shown.
     */
    public void show() {
        currentArticle = (NewsItem) articles.elementAt(selectedIndex);
        showArticle(currentArticle);

        canvas.repaint();

        // The scroll task runs every 200 ms only when the ticker is switched on in the
        // configuration and not hidden by the user.
        if (AppConfig.tickerActive){
            if (tickerEnabled){
                cancelTasks(scrollFlag);
                scrollTask = new ScrollTask(this);
                scheduleTask(scrollTask, 0, 200);
            }
        }

        // The earlier poll task is cancelled first, so only the new one remains scheduled with
        // refreshDelay as both its first delay and its period.
        cancelTasks(refreshFlag);
        refreshTask = new PollTask(this);
        schedule(refreshTask, refreshDelay);
    }

    public void clearImages(){
        // A cancelled java.util.Timer cannot take new tasks, so the field is cleared and
        // scheduleTask builds a new timer the next time one is needed. This drops both the scroll
        // and the poll task.
        if (timer != null){
            timer.cancel();
            timer = null;
       }
    }

    protected void cancelTasks(int flag)
    {
        // With no timer, no task can have been scheduled, so there is nothing to cancel.
        if (timer == null) return;
        if ((flag & refreshFlag) != 0){
            if (refreshTask != null){
                refreshTask.cancel();
                refreshTask = null;
            }
        }
        if ((flag & scrollFlag) != 0){
            if (scrollTask != null){
                scrollTask.cancel();
                scrollTask = null;
            }
        }
    }

    /**
     * Uses the same value for the first delay and the repeat period.
     */
    protected void schedule(TimerTask tt, int time){
        scheduleTask(tt, time, time);
    }

    protected void scheduleTask(TimerTask tt, int firstTime, int delay){
        if (timer == null)
            timer = new Timer();
        timer.schedule(tt, firstTime, delay);
    }

    /**
     * At index 0 the selection stays put unless wrapAround is set, in which case it moves to the
     * last article. The article is shown again either way and the arrow colours are updated on the
     * main page.
     */
    void moveToPrevious(){
        int size = articles.size();
        if (size > 0){
            if (selectedIndex != 0)
                selectedIndex--;
            else if (wrapAround){
                selectedIndex = size-1;
                if (fastMode != 0) --selectedIndex;
            }
            currentArticle = (NewsItem) articles.elementAt(selectedIndex);
        }
        showArticle(currentArticle);

        if (canvas.isOnMainPage()){
            canvas.updateArrowColors(selectedIndex, articles.size());
        }
        canvas.repaint();
        // Each move restarts the poll task, so its first run comes a full refreshDelay after the
        // last key press.
        cancelTasks(refreshFlag);
        refreshTask = new PollTask(this);
        scheduleTask(refreshTask, refreshDelay, refreshDelay);
    }

    /**
     * Mirror of moveToPrevious: the selection stops at the last article or wraps to 0 when
     * wrapAround is set.
     */
    void moveToNext(){
        int size = articles.size();
        if (size > 0){
            if (selectedIndex != size-1)
                selectedIndex++;
            else if (wrapAround){
                selectedIndex = 0;
                if (fastMode != 0) ++selectedIndex;
            }
            currentArticle = (NewsItem) articles.elementAt(selectedIndex);
        }
        showArticle(currentArticle);

        if (canvas.isOnMainPage()){
            canvas.updateArrowColors(selectedIndex, articles.size());
        }
        canvas.repaint();
        cancelTasks(refreshFlag);
        refreshTask = new PollTask(this);
        scheduleTask(refreshTask, refreshDelay, refreshDelay);
    }

    /**
     * Does nothing before an article has been shown; otherwise it redraws that article and
     * restarts the poll task.
     */
    void refreshCurrent(){
        if (currentArticle != null){
            showArticle(currentArticle);
            cancelTasks(refreshFlag);
            refreshTask = new PollTask(this);
            schedule(refreshTask, refreshDelay);
        }
    }

    /**
     * Synchronized, so two structure responses cannot rebuild the shared list at the same time.
     * With doFetch false, only articles found in the local cache can enter the list.
     */
    synchronized void parseStructure(String response, boolean doFetch) {
        int turbo = fastMode;
        refreshCurrent();
        // A null, empty or error response leaves the held list untouched, but refreshCurrent has
        // already redrawn the current article.
        if (response == null || response.length() == 0 || response.startsWith("ERROR")) return;
        int begin = 0, line = 0, offset = 0;
        int length = response.length();
        // Marks every held article as stale (-1), or 4 if it was current before this pass.
        // addArticle then raises each key still listed to STATE_CURRENT, and pruneArticles drops
        // the rest.
        resetStates();
        NewsItem article;
        Hashtable readMarks = new Hashtable();
        loadReadMarks(readMarks);
        boolean checkFirst = turbo == 0;
        while (!checkFirst || begin < length) {
            checkFirst = true;
            int index = response.indexOf('-', begin);
            String key = response.substring(begin, index);
            boolean isNewArticle = false;
            if (response.charAt(index + 1) == 'Y')
                isNewArticle = true;
            begin = index + 3; //-Y; is 3 characters
            // The running line number becomes the article's index, which insertArticle uses to
            // keep the response order.
            addArticle(readMarks, key, null, null, null, isNewArticle, line++);
        }

        int size = newArticles.size();
        checkFirst = turbo == 0;
        while (!checkFirst || offset < size) {
            checkFirst = true;
            article = (NewsItem) newArticles.elementAt(offset);
            boolean fetched = false;
            // The cached record is decoded first. An article it leaves at STATE_CURRENT is inserted
            // without going to the network.
            byte[] buffer = Storage.readRecord(article.key + ".art");
            decodeArticle(article, buffer);
            check: {
                if (article.state == STATE_CURRENT){
                    insertArticle(article, doFetch);
                    fetched = true;
                    if (turbo == 0) break check;
                }
                // When doFetch is false, an article that the cache does not make current is never
                // inserted, so it stays out of the list or is removed by pruneArticles.
                if (doFetch){
                    fetchArticle(article);
                    if (article.state == STATE_CURRENT)
                        fetched = true;
                }
            }

            select: {
                // The first article to arrive is shown and sets firstArticleShown. Only after that
                // does paint draw the body and ticker.
                if (!firstArticleShown && fetched){
                    showArticle(article);
                    firstArticleShown = true;
                    // Hands the back command to the canvas and drops the canvas's splash page
                    // reference.
                    canvas.commandAction(News.backCommand, null);
                    canvas.splashPage = null;
                    if (turbo == 0) break select;
                }
                if (articles.size() > 0 && articles.size() > selectedIndex){ //be sure we have something selected already
                    currentArticle = (NewsItem) articles.elementAt(selectedIndex);
                    showArticle(currentArticle);
                    if (canvas.isOnMainPage()){
                        canvas.updateArrowColors(selectedIndex, articles.size());
                    }
                }
            }

            canvas.repaint();
            offset++;
        }

        // Removes every held article that this response did not confirm and clears newArticles.
        pruneArticles();
    }

    //parses the headlines list: key, source and text separated by a delimiter, followed by the new flag
    void parseArticles(String response, boolean doFetch)
    {
        // Reads the headlines form of the list, where each entry carries its source and text and
        // not just the key. Articles that are neither cached nor fetched still enter the list with
        // the headline alone.
        int turbo = fastMode;
        refreshCurrent();
        if (response == null || response.length() == 0 || response.startsWith("ERROR")) return;
        int begin = 0, line = 0, delimCount = 0, length = response.length();
        String key, text, source;
        resetStates();
        NewsItem article;
        Hashtable readMarks = new Hashtable();
        loadReadMarks(readMarks);

        //find the first delimiter used in the response
        boolean checkFirst = turbo == 0;
        // Chooses the first entry of NewsItem.DELIMITERS that appears anywhere in the response and
        // uses it for the whole parse; the code steps over each delimiter as two characters.
        while (!checkFirst || delimCount < NewsItem.DELIMITERS.length) {
            checkFirst = true;
            if (response.indexOf(NewsItem.DELIMITERS[delimCount]) != -1)
                break;
            delimCount++;
        }

        // If the delimiter is "¤¤", then "k1¤¤Src¤¤Text¤¤Y;¤¤" gives key k1, source Src and text
        // Text. The character at 15 is 'Y', so the entry is new, and begin moves to 19, the end of
        // the entry.
        while (begin < length) {
            int index = response.indexOf(NewsItem.DELIMITERS[delimCount], begin);
            key = response.substring(begin, index);
            index += 2;
            int index2 = response.indexOf(NewsItem.DELIMITERS[delimCount], index);
            source = response.substring(index, index2);
            index = index2 + 2;
            index2 = response.indexOf(NewsItem.DELIMITERS[delimCount], index);
            text = response.substring(index, index2);
            text = NewsItem.joinLines(text);
            index = index2;
            boolean isNewArticle = false;
            if (response.charAt(index + 2) == 'Y')
                isNewArticle = true;
            begin = index + 6; //¤¤Y;¤¤ is 6 characters
            // News.offerText is passed as the lines, so a headline-only article carries the offer
            // text as its body.
            addArticle(readMarks, key, text, News.offerText, source, isNewArticle, line++);
        }

        int size = newArticles.size();
        int offset = 0;
        checkFirst = turbo == 0;
        while (!checkFirst || offset < size) {
            checkFirst = true;
            article = (NewsItem) newArticles.elementAt(offset);
            byte[] buffer = Storage.readRecord(article.key + ".art");
            decodeArticle(article, buffer);
            store: {
                if (article.state == STATE_CURRENT)
                {
                    insertArticle(article, doFetch);
                    if (turbo == 0) break store;
                }
                // With fastMode zero, a fetch that makes the article current has already inserted
                // and cached it, and one that fails skips the headline record. So the code below
                // runs only when doFetch is false and the cache did not make the article current.
                if (doFetch){
                    fetchArticle(article);
                    if (article.state != STATE_CURRENT) break store;
                    if (turbo == 0) break store;
                }
                // Stores a headline-only record in the layout that decodeArticle reads back later:
                // source, text, the offer text as body, "null" as link, then two empty image parts.
                insertArticle(article, doFetch);
                //cache the headline as an article record without images
                StringBuffer record = new StringBuffer();
                record.append(article.source).append(SEPARATOR);
                record.append(article.text).append(SEPARATOR);
                record.append(News.offerText).append(SEPARATOR);
                record.append("null").append(SEPARATOR).append("@@@@@@@@");
                // A failed write is ignored, and the article stays in the list without a cached
                // record.
                try{
                    Storage.writeRecord(article.key+".art", record.toString().getBytes());
                }catch(Throwable tt){
                }
            }
            // The first article to arrive switches to the headline list, as in parseStructure.
            if (!firstArticleShown){
                showArticle(article);
                firstArticleShown = true;
                canvas.commandAction(News.backCommand, null);
                canvas.splashPage = null;
            }
            offset++;
        }

        // Drops the articles this headline list did not confirm.
        pruneArticles();
    }

    //process an individual article
    void addArticle(Hashtable readMarks, String key, String text, String lines, String source, boolean isNew, int lineNum)
    {
        // findArticle never returns null; for an unknown key it returns a fresh NewsItem. A held
        // article that was current before this pass (state 4) only has its state restored, and its
        // cached content is kept.
        NewsItem article = findArticle(key);
        if (article == null || article.state >= STATE_CURRENT)
            article.state = STATE_CURRENT;
        else
        {
            // A stale or unknown key is refilled from the headline data and queued in newArticles.
            // Its state stays -1 until a cache read or a fetch makes it current.
            article.key = key;
            article.text = text;
            if (text != null)
                article.wrappedLines = News.wrapText(text, News.boldSmallFont, News.screenWidth-5);
            if (lines != null)
                article.lines = NewsItem.splitLines(lines);
            article.source = source;
            article.state = -1;
            article.isNew = isNew;
            newArticles.addElement(article);
            if (fastMode != 0) article.state = STATE_CURRENT;
        }
        // Keys listed in read.txt get their read flag set again, so the flag survives each rebuild
        // of the list.
        if (readMarks.get(article.key) != null)
            article.read = true;
        // The position in the response becomes the sort key that insertArticle orders by.
        article.index = lineNum;
    }

    /**
     * Runs at the start of each parse pass and walks the list from the end; with an empty list it
     * changes nothing.
     */
    void resetStates(){
        NewsItem article;
        int turbo = fastMode;
        int offset = articles.size()-1;
        boolean checkFirst = turbo == 0;
        while (!checkFirst || offset >= 0) {
            checkFirst = true;
            article = (NewsItem) articles.elementAt(offset);
            if (article.state == STATE_CURRENT)
            {
                article.state = 4;
                if (turbo != 0) article.state = -1;
            }
            else
                article.state = -1;
            offset--;
        }
    }

    /**
     * After a removal, offset is stepped back so that the element now in that slot is checked
     * next. selectedIndex drops by one when the removed article was at or before it, but never
     * below 0, so the selection stays on the same article where it can.
     */
    void pruneArticles(){
        NewsItem article;
        int offset = 0;
        boolean checkFirst = fastMode == 0;
        while (!checkFirst || offset < articles.size()) {
            checkFirst = true;
            article = (NewsItem)articles.elementAt(offset);
            if (article.state != STATE_CURRENT) //old article -> remove from struct
            {
                articles.removeElementAt(offset);
                if (selectedIndex >= offset && selectedIndex > 0)
                    selectedIndex--;
                offset--;
            }
            offset++;
        }
        newArticles.removeAllElements();
    }

    /**
     * Produces the same "key-Y;key-N;" form that parseStructure reads, in list order. An empty
     * list gives a string starting with "ERROR", which parseStructure rejects.
     */
    static String serializeStructure() {
        StringBuffer result;
        NewsItem article;
        int turbo = fastMode;
        int offset = 0, size = articles.size();
        if (size == 0)
            return "ERROR: Struct is empty";
        else {
            result = new StringBuffer();
            boolean checkFirst = turbo == 0;
            while (!checkFirst || offset < size) {
                checkFirst = true;
                article = (NewsItem)articles.elementAt(offset);
                result.append(article.key);
                if (article.isNew){
                    result.append("-Y;");
                    if (turbo != 0) result.append("-N;");
                }
                else
                    result.append("-N;");
                offset++;
            }
            return result.toString();
        }
    }

    //request a single article
    boolean fetchArticle(NewsItem article)
    {
        // Appends the key and certificate to the shared articleUrl and sends the request. On a 200
        // response it decodes the body, and if that makes the article current, inserts it and
        // caches the raw body as "<key>.art". Returns true on every path, including failures.
        Response resp;
        int prefixLength = articleUrl.length();
        try{
            articleUrl.append(article.key);
            articleUrl.append('&').append(NetworkClient.mapKey("cert")).append('=').append(News.certId);
            String url = articleUrl.toString();
            resp = network.sendRequest(url, false);
            if (resp.responseCode == 200){
                decodeArticle(article, resp.body);
                if (article.state == STATE_CURRENT){
                    insertArticle(article, true);
                    Storage.writeRecord(article.key+".art", resp.body);
                }
            }
        }catch(Throwable tt){
           return true;
        }finally{
           // Trims articleUrl back to the part ending at the article-id key, so the next call does
           // not carry this key and certificate.
           articleUrl.setLength(prefixLength);
        }
        return true;
    }

    //decode byte data and fill out article object with data
    void decodeArticle(NewsItem article, byte[] buffer){
        // Buffers of 10 bytes or fewer return before anything is parsed; any other exception is
        // printed and leaves the article as far as it got.
        try{
            // A record is text, "@@@@", picture bytes, "@@@@", icon bytes. Records of 10 bytes or
            // fewer, including an empty read, are left unparsed.
            if (buffer.length <= 10) return;
            //separate out the article text and the article images
            int firstImage = indexOfBytes(buffer, "@@@@".getBytes(), 0);
            // Searching from one past the first marker finds the next separate run of four '@'. In
            // "ab@@@@cd@@@@" the first marker is at 2 and the second at 8.
            int secondImage = indexOfBytes(buffer, "@@@@".getBytes(), firstImage+1);
            int index = secondImage + 4;//"@@@@" is 4 characters

            String itemData = "ERROR";
            boolean error = false;
            try{
                itemData = new String(buffer, 0, firstImage);
            }catch(Exception ex){
                error = true;
            }
            if (!error && !itemData.startsWith("ERROR"))
            {
                // The text before the first marker is handed to article.parse only when it could
                // be built and does not start with "ERROR".
                article.parse(itemData);
                firstImage += 4;
                // Images are decoded only for articles flagged new and only when more than 30
                // bytes follow the first marker. A headline-only record ends right after its eight
                // '@', so it never gets images.
                if (buffer.length > firstImage + 30 && article.isNew){
                    article.picture = Image.createImage(buffer, firstImage, secondImage-firstImage);
                    try{
                        // A bad icon is ignored, and the picture decoded just before it is kept.
                        article.icon = Image.createImage(buffer, index, buffer.length-index);
                    }catch(Throwable tt){
                    }
                }
            }
        }catch(Throwable tt){
            tt.printStackTrace();
        }
    }

    //find an index of a byte array within another (and return it) or return -1
    int indexOfBytes(byte[] arr1, byte[] arr2, int from){
        // Scans arr1 from index from for the first place where all of arr2 matches byte by byte,
        // and returns -1 if none does. For example, "@@@@" in "ab@@@@cd" is found at 2 when
        // searching from 0, and is not found when searching from 3.
        int turbo = fastMode;
        int temp = 0, current = from;

        boolean checkFirst = turbo == 0;
        while (!checkFirst || current < arr1.length) {
            checkFirst = true;
            if (arr1[current] == arr2[0])
            {
                temp = 0;
                boolean mismatch = false;
                boolean checkFirstInner = turbo == 0;
                while (!checkFirstInner || (temp < arr2.length && current + temp < arr1.length)) {
                    checkFirstInner = true;
                    if (arr1[current + temp] != arr2[temp]) {
                        mismatch = true;
                        break;
                    }
                    temp++;
                }
                if (!mismatch) return current;
            }
            current++;
        }
        return -1;
    }

    /**
     * Marks the article current and places it before the first current article with a larger
     * index, counting only current articles in pos. For example, if the current indexes are 0, 2
     * and 5, an article with index 3 goes in at pos 2, and a selection at 2 moves to 3 so the same
     * article stays selected.
     */
    void insertArticle(NewsItem article, boolean doStorage) {
        int turbo = fastMode;
        article.state = STATE_CURRENT;
        NewsItem temp;
        int size = articles.size();
        int pos = 0;
        boolean found = false;
        int index = 0;
        boolean checkFirst = turbo == 0;
        while (!checkFirst || index < size) {
            checkFirst = true;
            temp = (NewsItem) articles.elementAt(index);
            if (temp.state == STATE_CURRENT){
                if (article.index < temp.index){
                    try{
                        articles.insertElementAt(article, pos);
                        if (pos <= selectedIndex)
                            selectedIndex++;
                        found = true;
                        break;
                    }catch(ArrayIndexOutOfBoundsException tct){
                    }
                }
                pos++;
            }
            index++;
        }

        // When no larger index exists, the article goes at pos, or at the end when pos reaches the
        // list size.
        if(!found){
            try{
                if (pos < size){
                    articles.insertElementAt(article, pos);
                    if (turbo != 0) articles.addElement(article);
                }else{
                    articles.addElement(article);
                }
            }catch(IndexOutOfBoundsException ex){
            }

            // The selection shifts with an insert at or before it. The first article to arrive in
            // an empty selection becomes selected at 0.
            if (pos <= selectedIndex)
            {
                selectedIndex++;
                if (turbo != 0) if (selectedIndex == -1) selectedIndex = 0;
            }
            else if (selectedIndex == -1) selectedIndex = 0;
        }

        //remove old items
        if (articles.size() > MAX_STRUCT_SIZE)
            removeByState(4, 1);
        // struct.txt is replaced with the serialized list after each insert when doStorage is set;
        // a store error is ignored.
        if (doStorage){
            try{
                Storage.deleteStore("struct.txt");
                Storage.writeRecord("struct.txt", serializeStructure().getBytes());
            }catch(RecordStoreException rex){
            }
        }
        // KEY_DOWN scrolls the three-row window down when the selection has moved below it.
        adjustPage(AppConfig.KEY_DOWN);
    }


    /**
     * Scans from the end and removes up to num articles whose state equals state; num -1 means the
     * whole list. The selection drops by one for each removal at or before it, so it stays on the
     * same article.
     */
    void removeByState(int state, int num){
        NewsItem temp;
        int turbo = fastMode;
        int offset = articles.size() - 1;
        boolean checkFirst = true;

        if (num == -1){
            num = articles.size();
            checkFirst = turbo == 0;
        }
        while (!checkFirst || (offset >= 0 && num > 0)) {
            checkFirst = true;
            temp = (NewsItem) articles.elementAt(offset);
            if (temp.state == state){
                if (offset <= selectedIndex && selectedIndex > 0)
                    selectedIndex--;
                articles.removeElementAt(offset);
                --num;
                if (turbo == 0) continue;
            }
            offset--;
        }
    }

    /**
     * Matches keys with equals in list order. It never returns null: an unknown key yields a fresh
     * NewsItem that is not in the list.
     */
    NewsItem findArticle(String key) {
        int offset = 0;
        int size = articles.size();
        boolean checkFirst = fastMode == 0;
        while (!checkFirst || offset < size) {
            checkFirst = true;
            NewsItem article = (NewsItem)articles.elementAt(offset);
            if (key.equals(article.key))
                return article;
            offset++;
        }
        return new NewsItem();
    }

    /**
     * With fastMode zero, each command is handled on its own and the method returns. Going online
     * shows the activity indicator and starts a background load; going offline hides the
     * indicator.
     */
    public void handleCommand(Command command){
        int turbo = fastMode;
        if (command == News.onlineCommand)
        {
            NetworkClient.onlineMode = true;
            News.activityIndicator.setVisible(true);//here we need to update the state of the menu item
            canvas.startBackgroundLoad(false);
            canvas.repaint();
            if (turbo == 0) return;
        }
        if (command == News.offlineCommand)
        {
            News.activityIndicator.setVisible(false);//here we need to update the state of the menu item
            NetworkClient.onlineMode = false;
            canvas.repaint();
            if (turbo == 0) return;
        }
        // Hiding only clears the flag, so paintTicker draws nothing while the scroll task stays
        // scheduled.
        if (command == News.hideTickerCommand)
        {
            tickerEnabled = false;
            if (turbo == 0) return;
        }
        // Showing the ticker replaces any scroll task with a new one that runs every 200 ms from
        // now.
        if (command == News.showTickerCommand)
        {
            tickerEnabled = true;
            cancelTasks(scrollFlag);
            scrollTask = new ScrollTask(this);
            scheduleTask(scrollTask, 0, 200);
        }
    }

    /**
     * Adjusts the struct page for an action.
     */
    protected void adjustPage(int action) {
        // Keeps the selection inside a window of three list rows that starts at scrollOffset.
        int turbo = fastMode;
        int size = articles.size();
        if (size > 3)
        {
            // With scrollOffset 0 and the selection moved to 3, 3 > 2, so the window moves down to
            // start at 1.
            if (action == AppConfig.KEY_DOWN && selectedIndex > scrollOffset + 3 - 1)
            {
                scrollOffset++;
                if (turbo == 0) return;
            }
            // A selection at 0 after KEY_DOWN puts the window back at the top.
            if (action == AppConfig.KEY_DOWN && selectedIndex == 0)
            {
                scrollOffset = 0;
                if (turbo == 0) return;
            }
            if (action == AppConfig.KEY_UP && selectedIndex < scrollOffset)
            {
                scrollOffset--;
                if (turbo == 0) return;
            }
            // Moving up from the last article (KEY_UP) shows the final three rows. With size 7,
            // scrollOffset becomes 4.
            if (action != AppConfig.KEY_UP || selectedIndex != size-1)
                return;
            scrollOffset = size - 3;
            if (turbo == 0) return;
        }
        // Lists of three rows or fewer always start at row 0.
        scrollOffset = 0;
    }

    public void hide() {
        canvas.repaint();
    }

    /**
     * Repaints that lie wholly inside the ticker band redraw only the ticker, so each scroll step
     * does not repaint the whole screen.
     */
    public void paint(Graphics g) {
        if (isClipInsideTicker(g))
        {
            if (firstArticleShown)
                paintTicker(g);
            return;
        }

        // The colour -1 becomes white, because Graphics.setColor keeps only the low 24 bits.
        fillRectDefault(g, 0, 0, screenWidth, screenHeight-News.boldLargeFont.getHeight()-3);

        //paint the top bar and icon
        g.drawImage(topBarImage, 0, 0, Graphics.TOP|Graphics.LEFT);

        g.setColor(AppConfig.topBarColor);
        g.fillRect(0, 30, News.screenWidth, News.plainSmallFont.getHeight() + 4);
        g.drawImage(iconImage, 3, 32, Graphics.TOP|Graphics.LEFT);

        if (firstArticleShown)
        {
            paintBody(g);
            paintTicker(g);
        }
        canvas.paintSoftKeys(g);
    }

    /**
     * The band runs from screenHeight-38 down for one tiny-font line. The clip must start at or
     * below that top and end at or above that bottom.
     */
    public boolean isClipInsideTicker(Graphics g){
        int ypos = screenHeight-38;
        int h = News.plainTinyFont.getHeight();
        if (g.getClipY() < ypos) return false;
        if (g.getClipHeight()+g.getClipY() > h+ypos) return false;
        return true;
    }

    /**
     * Fills the ticker band grey and draws the text from tickerOffset. Each section is split into
     * a black lead and a coloured tail, and drawing stops once the x position passes the screen
     * width.
     */
    public void paintTicker(Graphics g) {
        int turbo = fastMode;
        if (AppConfig.tickerActive && tickerEnabled)
        {
            if (tickerText == null) return;
            if (tickerText.startsWith("ERROR")) return;
            g.setFont(News.plainTinyFont);
            g.setColor(0xd4d0c8);
            g.fillRect(0, screenHeight-38, screenWidth, News.plainTinyFont.getHeight());
            g.setColor(AppConfig.BLACK);
            if (AppConfig.tickerColorize)
            {
                String segment;
                int offset = 0;
                int i = 0;
                //the text is painted twice so the scrolled ticker wraps around
                boolean checkFirst = turbo == 0;
                // The sections are drawn in two passes, the second shifted by tickerBaseLength.
                // This lets the text continue past the end of the original string, because
                // setTickerText repeated it.
                while (!checkFirst || i < 2) {
                    checkFirst = true;
                    int j = 0;
                    boolean checkFirstInner = turbo == 0;
                    while (!checkFirstInner || j < tickerSegments.length) {
                        checkFirstInner = true;
                        // With fastMode zero, a segment starts where the previous one ended, and
                        // the first one starts at 0.
                        int type = (tickerSegments[j] >> 24) & 0xFF;
                        int segstart;
                        if (j == 0) {
                        	segstart = 0;
                        	if (turbo != 0) segstart = tickerSegments[j-1] & 0xFFF;
                        } else {
                        	segstart = tickerSegments[j-1] & 0xFFF;
                        }
                        int colstart = (tickerSegments[j] >> 12) & 0xFFF;
                        int segend = tickerSegments[j] & 0xFFF;

                        if (i == 1)
                        {
                            segstart += tickerBaseLength;
                            colstart += tickerBaseLength;
                            segend += tickerBaseLength;
                        }
                        // Only the part of the black lead at or after tickerOffset is drawn.
                        if (tickerOffset < colstart)
                        {
                            if (segstart < tickerOffset)
                                segstart = tickerOffset;
                            if (segstart < colstart)
                            {
                                g.setColor(AppConfig.BLACK);
                                segment = tickerText.substring(segstart, colstart);
                                g.drawString(segment, offset, screenHeight-24, Graphics.LEFT|Graphics.BASELINE);
                                offset += News.plainTinyFont.stringWidth(segment);
                            }
                        }
                        if (offset > screenWidth) break;

                        if (tickerOffset < segend)
                        {
                            if (colstart < tickerOffset)
                                colstart = tickerOffset;

                            if (colstart < segend)
                            {
                                // Type 1 is drawn red, type 2 yellow and type 3 green.
                                colors: {
                                    if (type == 1){
                                        g.setColor(0xff0000);
                                        if (turbo == 0) break colors;
                                    }
                                    if (type == 2){
                                        g.setColor(0xc8c800);
                                        if (turbo == 0) break colors;
                                    }
                                    if (type == 3){
                                        g.setColor(0x009600);
                                    }
                                }

                                segment = tickerText.substring(colstart, segend);
                                g.drawString(segment, offset, screenHeight-24, Graphics.LEFT|Graphics.BASELINE);
                                offset += News.plainTinyFont.stringWidth(segment);
                            }
                        }
                        if (offset > screenWidth) break;
                        j++;
                    }
                    if (offset > screenWidth) return;
                    i++;
                }
            }
            else
            {
                g.setColor(AppConfig.BLACK);
                try{
                    // Without colouring, exactly 40 characters from tickerOffset are drawn. If
                    // fewer remain, substring throws and nothing is drawn for that frame.
                    g.drawString(tickerText.substring(tickerOffset, tickerOffset+40), 0, screenHeight-24, Graphics.LEFT|Graphics.BASELINE);
                }catch(Exception e){
                }
            }
        }
    }

    /**
     * Rejects null, empty or error text and keeps the previous ticker. Otherwise it saves the text
     * to ticker.txt, builds the colour segments and pads the text for scrolling.
     */
    public void setTickerText(String text){
        int turbo = fastMode;
        if (text == null || text.length() == 0 || text.startsWith("ERROR"))
            return;

        tickerText = text;

        try{
            Storage.deleteStore("ticker.txt");
            Storage.writeRecord("ticker.txt", text.getBytes());
        }catch(RecordStoreException e){
        }

        if (AppConfig.tickerColorize)
        {
            //sections are separated by two spaces; count them first
            int offset = 0;
            boolean found = true;
            int lastSectionCount = 0;
            boolean checkFirst = turbo == 0;
            while (!checkFirst || found) {
                checkFirst = true;
                // Counts one section per double space, plus one for the tail. For "A  B  C" the
                // spaces are found at 1 and 4, then no more, which gives 3.
                offset = tickerText.indexOf("  ", offset);
                if (offset < 0){
                    found = false;
                    if (turbo != 0) offset += "  ".length();
                }
                else
                    offset += "  ".length();
                lastSectionCount++;
            }

            //each segment packs its type, the start of the coloured part and its end
            tickerSegments = new int[lastSectionCount];
            found = true;
            offset = 0;
            lastSectionCount = 0;
            checkFirst = turbo == 0;
            while (!checkFirst || found) {
                checkFirst = true;
                String tmpStr;
                int startPos = offset, endPos, segStart;
                offset = tickerText.indexOf("  ", offset);
                if (offset < 0){
                    offset = tickerText.length();
                    found = false;
                    if (turbo != 0) offset += "  ".length();
                }
                else
                    offset += "  ".length();
                tmpStr = tickerText.substring(startPos, offset);

                // Steps back over two single spaces from the end of the section, so the coloured
                // part is the last two words. For "NOK 12.5 +0.3  " the lead is "NOK " and the
                // coloured part runs from 4 to 13, which is "12.5 +0.3".
                segStart = tmpStr.length()-2;
                int cnt = 0;
                boolean checkFirstInner = turbo == 0;
                while (!checkFirstInner || cnt < 2) {
                    checkFirstInner = true;
                    segStart = tmpStr.lastIndexOf(' ', segStart-1);
                    cnt++;
                }
                segStart += startPos+1;
                endPos = offset-2;
                int type;
                sign: {
                    // With fastMode zero, a '+' after the first character gives type 3, a '-'
                    // gives type 1, and otherwise type 2. In the example above the '+' gives type
                    // 3.
                    if (tmpStr.indexOf('+') > 0){
                        type = 3;
                        if (turbo == 0) break sign;
                    }
                    if (tmpStr.indexOf('-') > 0){
                        type = 1;
                        if (turbo != 0) type = 2;
                    }
                    else
                        type = 2;
                }
                // Each position has 12 bits, so the packing holds only for sections that start and
                // end below 4096.
                tickerSegments[lastSectionCount++] = type<<24|(segStart<<12)|endPos;
            }
        }

        // The text is doubled until it has at least 40 characters beyond its original length. A
        // 21-character text grows to 42 and then 84.
        tickerBaseLength = tickerText.length();

        boolean checkFirstInner = turbo == 0;
        while (!checkFirstInner || tickerText.length() < tickerBaseLength+40) {
            checkFirstInner = true;
            tickerText = tickerText + tickerText;
        }
    }

    /**
     * Restores the previous colour, so callers keep drawing in their own colour afterwards.
     */
    void fillRectColored(Graphics g, int x1, int y1, int width, int height, int color){
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x1, y1, width, height);
        g.setColor(oldColor);
    }

    void fillRectDefault(Graphics g, int x1, int y1, int width, int height){
        fillRectColored(g, x1, y1, width, height, -1);
    }

    /**
     * read.txt holds keys each followed by ';'. Every complete key is put into readMarks, and text
     * after the last ';' is ignored. An empty record adds nothing.
     */
    static void loadReadMarks(Hashtable readMarks){
        int index = -1;
        byte[] buf = Storage.readRecord("read.txt");
        if (buf.length == 0) return;
        String text = new String(buf);
        do {
            int start = index+1;
            if (start >= text.length())
                return;
            index = text.indexOf(';', start);
            if (index != -1){
                String key = text.substring(start, index);
                readMarks.put(key, key);
            }
        } while (index != -1);
    }

    /**
     * Writes the keys of read articles as "key;key;" to a fresh read.txt and returns the result of
     * the write. It returns null for an empty list or a failed write.
     */
    static String saveReadMarks() {
        StringBuffer readMarks = new StringBuffer();
        if (articles == null || articles.size() == 0)
            return null;

        Enumeration enumeration = articles.elements();
        boolean checkFirst = fastMode == 0;
        while (!checkFirst || enumeration.hasMoreElements()) {
            checkFirst = true;
            NewsItem element = (NewsItem) enumeration.nextElement();
            if (element.read){
                readMarks.append(element.key).append(';');
            }
        }
        try{
            Storage.deleteStore("read.txt");
            return Storage.writeRecord("read.txt", readMarks.toString().getBytes());
        }catch(Exception e){
            return null;
        }
    }
}
