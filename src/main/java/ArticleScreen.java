import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Renders an article across multiple pages; in flip mode the view advances
 * automatically through pages and articles.
 */
public class ArticleScreen extends NewsScreen
{
    int navigationState         = MODE_PAGING;     // last automatic step
    boolean flipped             = false;        // automatic page-flip mode
    private int pendingPage     = -1;
    int pageIndex               = 0;            // current page number
    /**
     * Has one trailing entry holding the total line count, so the last page index is length - 2
     * and length - 1 is the page count. Example: a picture plus 10 lines on one page gives [-1, 0,
     * 10].
     */
    int[] pageOffsets;                          // first line index per page, -1 for the picture page

    static final int HEADER_HEIGHT = 32;        // y of the header line
    /**
     * Body text starts at 53 (32 + 21); later text pages restart here without the headline.
     */
    static final int TEXT_START_Y = HEADER_HEIGHT + 21; // Y where body text starts
    static final int CONTENT_TOP =
        TEXT_START_Y + News.boldSmallFont.getHeight() + 5;

    static final int MODE_PAGING = 0x01;        // paging within an article
    static final int MODE_SWITCHING = 0x02;     // switching articles

    static final int FLAG_BIT_1 = 0x01;
    static final int FLAG_BIT_2 = 0x02;
    static final int FLAG_BIT_4 = 0x04;

    public ArticleScreen(ConfigScreen canvas, NetworkClient network)
    {
        super(canvas, network);
        // Delay handed to schedule() for every PollTask that advancePage and retreatPage queue.
        refreshDelay = 10000;
    }

    public void show()
    {
        NewsScreen.canvas.setLeftCommand(News.menuCommand);
        NewsScreen.canvas.setRightCommand(News.backCommand);
        super.show();

        NewsScreen.wrapAround = true;
        // Layout must come before the arrow update, which reads pageOffsets; it also resets
        // pageIndex to 0.
        recomputePages();
        NewsScreen.canvas.updateArrowColors(pageIndex, pageOffsets.length - 1);
        NewsScreen.canvas.repaint();
        // Forces the first paint to finish before show() returns.
        NewsScreen.canvas.serviceRepaints();
    }

    public void buildMenu(CommandMenu menu)
    {
        // With fastMode non-zero, each toggle pair below lists both commands, not just the one
        // matching the current state.
        boolean fastMode = (NewsScreen.fastMode != 0);
        // The list is rebuilt on every call; the order added is the menu order, with exit always
        // last.
        menu.items.removeAllElements();

        // "Next page" / "First page" based on current pageIndex
        if (pageIndex < pageOffsets.length - 2)
        {
            // A next page exists only while pageIndex is below length - 2, the last page index; on
            // the last page only First page is offered.
            menu.items.addElement(News.nextPageCommand);
            if (fastMode) { menu.items.addElement(News.firstPageCommand); }
        }
        else
        {
            menu.items.addElement(News.firstPageCommand);
        }

        // automatic page-flip commands
        if (flipped)
        {
            menu.items.addElement(News.flipOffCommand);
            if (fastMode) { menu.items.addElement(News.flipOnCommand); }
        }
        else
        {
            menu.items.addElement(News.flipOnCommand);
        }

        // online/offline based on NetworkClient.onlineMode
        if (NetworkClient.onlineMode)
        {
            menu.items.addElement(News.offlineCommand);
            if (fastMode) { menu.items.addElement(News.onlineCommand); }
        }
        else
        {
            menu.items.addElement(News.onlineCommand);
        }

        // ticker visibility
        if (AppConfig.tickerActive)
        {
            if (NewsScreen.tickerEnabled)
            {
                menu.items.addElement(News.hideTickerCommand);
                if (fastMode) { menu.items.addElement(News.showTickerCommand); }
            }
            else
            {
                menu.items.addElement(News.showTickerCommand);
            }
        }

        // optional items
        if (AppConfig.helpMenuEnabled)     { menu.items.addElement(News.helpCommand); }
        if (AppConfig.aboutAppEnabled)     { menu.items.addElement(News.aboutAppCommand); }
        if (AppConfig.aboutContentEnabled) { menu.items.addElement(News.aboutContentCommand); }

        // exit
        menu.items.addElement(News.exitCommand);
    }

    // move to the next article in the list
    void moveToNext()
    {
        super.moveToNext();
        // The new article needs a fresh layout; recomputePages also returns to its first page
        // before the arrows are updated.
        recomputePages();
        NewsScreen.canvas.updateArrowColors(pageIndex, pageOffsets.length - 1);
        adjustPage(AppConfig.KEY_DOWN);
        // In flip mode the next poll then switches article again instead of paging.
        navigationState = MODE_SWITCHING;
    }

    // move to the previous article in the list
    void moveToPrevious()
    {
        super.moveToPrevious();
        recomputePages();
        NewsScreen.canvas.updateArrowColors(pageIndex, pageOffsets.length - 1);
        adjustPage(AppConfig.KEY_UP);
        navigationState = MODE_SWITCHING;
    }

    // go forward one page, optionally wrapping to the first
    void advancePage(boolean forceFirstPage)
    {
        // Advances only while a later page exists; on the last page it stays put unless
        // forceFirstPage wraps to page 0.
        if (pageIndex < pageOffsets.length - 2)
        {
            pageIndex++;
            if (NewsScreen.fastMode != 0 && forceFirstPage) { pageIndex = 0; }
        }
        else if (forceFirstPage)
        {
            pageIndex = 0;
        }
        // Any forward step marks the article read, even when the index did not change.
        NewsScreen.currentArticle.read = true;
        // Puts flip mode back to paging within the article.
        navigationState = MODE_PAGING;
        NewsScreen.canvas.updateArrowColors(pageIndex, pageOffsets.length - 1);
        NewsScreen.canvas.repaint();
        // Stops the running refresh task, so only the one queued below steps flip mode.
        cancelTasks(refreshFlag);
        // Each page step queues a new PollTask after refreshDelay; the reference in
        // NewsScreen.refreshTask is replaced.
        NewsScreen.refreshTask = new PollTask(this);
        schedule(NewsScreen.refreshTask, refreshDelay);
    }

    // go back one page (no wrap-around)
    void retreatPage()
    {
        // Stops at page 0; unlike advancePage it leaves navigationState and the read flag alone.
        if (pageIndex > 0)
        {
            pageIndex--;
        }
        NewsScreen.canvas.updateArrowColors(pageIndex, pageOffsets.length - 1);
        NewsScreen.canvas.repaint();
        cancelTasks(refreshFlag);
        NewsScreen.refreshTask = new PollTask(this);
        schedule(NewsScreen.refreshTask, refreshDelay);
    }

    // handle key events (up/down switch pages, left/right switch articles)
    public void handleKey(int keyCode)
    {
        // Keys other than the four directions fall out of the switch unhandled.
        boolean fastMode = (NewsScreen.fastMode != 0);
        switch (keyCode)
        {
        case AppConfig.KEY_UP:
            retreatPage();
            if (!fastMode) { return; }
            advancePage(false);
            return;
        case AppConfig.KEY_DOWN:
            advancePage(false);
            return;
        case AppConfig.KEY_LEFT:
            moveToPrevious();
            if (!fastMode) { return; }
            moveToNext();
            retreatPage();
            advancePage(false);
            return;
        case AppConfig.KEY_RIGHT:
            moveToNext();
            if (!fastMode) { return; }
            retreatPage();
            advancePage(false);
            return;
        }
    }

    // handle menu commands
    public void handleCommand(Command command)
    {
        boolean fastMode = (NewsScreen.fastMode != 0);
        if (command == News.showTickerCommand || command == News.hideTickerCommand)
        {
            super.handleCommand(command);
            // maxY depends on tickerEnabled (38 or 24 px reserved), so pages are recomputed; false
            // keeps the current page index, or the last page when there are fewer pages now.
            layoutPages(false);
            pageIndex = Math.max(0, Math.min(pageIndex, pageOffsets.length - 2));
            NewsScreen.canvas.repaint();
            if (!fastMode) { return; }
        }
        if (command == News.flipOnCommand)
        {
            flipped = true;
            NewsScreen.canvas.repaint();
            if (!fastMode) { return; }
        }
        if (command == News.flipOffCommand)
        {
            flipped = false;
            NewsScreen.canvas.repaint();
            if (!fastMode) { return; }
        }
        if (command == News.firstPageCommand || command == News.nextPageCommand)
        {
            // Both commands share one path: on the last page they wrap to page 0, otherwise they
            // move one page on.
            advancePage(true);
            if (!fastMode) { return; }
        }
        // Commands not handled above, and in fastMode all of them, also reach the superclass.
        super.handleCommand(command);
    }

    // set the starting offset for a given page (expandable array)
    void setPageOffset(int pageNumber, int firstLineIndex)
    {
        // pageNumber may be at most one past the last index; the array grows one slot per call, so
        // pages must be added in order.
        if (pageNumber >= pageOffsets.length)
        {
            int[] newOffsets = new int[pageOffsets.length + 1];
            System.arraycopy(pageOffsets, 0, newOffsets, 0, pageOffsets.length);
            pageOffsets = newOffsets;
        }
        pageOffsets[pageNumber] = firstLineIndex;
    }

    // recompute pages with default reset of pageIndex
    void recomputePages()
    {
        layoutPages(true);
    }

    // split the currentArticle text into pages based on screen height
    void layoutPages(boolean resetPage)
    {
        // A one-slot array keeps pageOffsets non-null; with no articles it stays [0], so the page
        // count (length - 1) is 0.
        pageOffsets = new int[1];

        if (resetPage)
        {
            pageIndex = 0;
        }

        // Returns before currentArticle is dereferenced.
        if (NewsScreen.articles.size() == 0)
        {
            return;
        }

        int pageIdx    = 0;

        // the picture gets a page of its own
        if (NewsScreen.currentArticle.picture != null)
        {
            // The picture takes index 0, marked -1, so text pages start at 1.
            setPageOffset(pageIdx++, -1);
        }

        // The extra 5 matches the gap paintBody leaves after the headline on the first text page.
        int currentY   = TEXT_START_Y + 5;
        // Reserves 38 px at the bottom with the ticker, 24 without, plus two plain lines and 2 px.
        // Example: height 320, no ticker, 14 px font gives 320 - 24 - 30 = 266.
        int maxY       = NewsScreen.screenHeight
            - (NewsScreen.tickerEnabled ? 38 : 24)
            - (News.plainSmallFont.getHeight() * 2 + 2);
        int totalLines = 0;

        // Offset 0 marks the first text page; paintBody draws the headline there.
        setPageOffset(pageIdx++, 0);

        // wrapped headline lines
        for (int i = 0; i < NewsScreen.currentArticle.wrappedLines.length; i++)
        {
            // Headline height only counts toward the first text page.
            currentY += News.boldSmallFont.getHeight();
        }

        // paginate regular lines
        for (int i = 0; i < NewsScreen.currentArticle.lines.length; i++)
        {
            currentY += News.plainSmallFont.getHeight();
            totalLines++;

            // The line that crosses maxY stays on this page and the next page starts after it; the
            // last line records lines.length as the end marker. Example: 3 lines that fit give [0,
            // 3].
            if (currentY > maxY || i == NewsScreen.currentArticle.lines.length - 1)
            {
                setPageOffset(pageIdx++, totalLines);
                // Later pages have no headline, so they start at TEXT_START_Y without the 5 px
                // gap.
                currentY = TEXT_START_Y;
            }
        }
    }

    // draw the current page's content
    protected void paintBody(Graphics g)
    {
        boolean fastMode = (NewsScreen.fastMode != 0);

        // loading message while the article is empty
        if (NewsScreen.currentArticle == null || NewsScreen.currentArticle.text.length() < 1)
        {
            // Shown when there is no article or its text is empty.
            g.drawString(AppConfig.getString("msg.loading"), 5, 45, Graphics.TOP | Graphics.LEFT);
            if (!fastMode) { return; }
        }

        // flip mode indicator
        if (flipped)
        {
            // The flip-mode marker is drawn in black at (3, 19); the header after it is white.
            g.setColor(AppConfig.BLACK);
            drawRightArrow(g, 3, 19);
        }

        // header text in white
        g.setColor(AppConfig.WHITE);
        // The counter below is one-based, e.g. "3/10" for selectedIndex 2 of ten articles.
        int totalArticles = NewsScreen.articles.size();

        // Article arrows appear only with more than one article: the left one just before the
        // source text, which is right-aligned at screenWidth - 12, and the right one just after
        // it.
        if (totalArticles > 1)
        {
            drawLeftArrow
            (
                g,
                NewsScreen.screenWidth - 20 - g.getFont().stringWidth(NewsScreen.currentArticle.source),
                HEADER_HEIGHT + 3
            );
            drawRightArrow(g, NewsScreen.screenWidth - 10, HEADER_HEIGHT + 3);
        }

        // draw article counter and source
        g.drawString
        (
            (NewsScreen.selectedIndex + 1) + "/" + totalArticles,
            NewsScreen.iconImage.getWidth() + 8, HEADER_HEIGHT + 2,
            Graphics.TOP | Graphics.LEFT
        );
        g.drawString(NewsScreen.currentArticle.source, NewsScreen.screenWidth - 12, HEADER_HEIGHT + 2, Graphics.TOP | Graphics.RIGHT);

        g.setColor(AppConfig.BLACK);
        g.setFont(News.boldSmallFont);
        int y = TEXT_START_Y;

        // Picture page: a few headline lines, the framed picture and an optional caption; body
        // lines are not drawn.
        if (pageOffsets[pageIndex] == -1)
        { // picture page

            // draw wrapped lines
            int centerX = NewsScreen.screenWidth >> 1;
            y = TEXT_START_Y;
            // Fewer headline lines with the ticker, leaving room for the picture.
            int maxWrapped = (NewsScreen.tickerEnabled) ? 2 : 3;
            for (int i = 0; i < maxWrapped && i < NewsScreen.currentArticle.wrappedLines.length; i++)
            {
                g.drawString(NewsScreen.currentArticle.wrappedLines[i], 3, y, Graphics.TOP|Graphics.LEFT);
                y += News.boldSmallFont.getHeight();
            }

            // Centres the picture between the headline bottom y and screenHeight - 24, less one
            // line with the ticker. Example: height 320, no ticker, y 95, picture 100 high: (320 -
            // 24 + 95 - 100) >> 1 = 145.
            int imageCenterY = (NewsScreen.screenHeight
                - 24
                - (NewsScreen.tickerEnabled ? News.plainSmallFont.getHeight() : 0) + y
                - NewsScreen.currentArticle.picture.getHeight()) >> 1;

            g.drawImage
            (
                NewsScreen.currentArticle.picture,
                centerX - (NewsScreen.currentArticle.picture.getWidth() >> 1),
                imageCenterY,
                Graphics.TOP | Graphics.LEFT
            );
            g.drawRect
            (
                centerX - (NewsScreen.currentArticle.picture.getWidth() >> 1),
                imageCenterY,
                NewsScreen.currentArticle.picture.getWidth(),
                NewsScreen.currentArticle.picture.getHeight()
            );

            g.setFont(News.plainSmallFont);
            // The caption appears only when the article has a link.
            if (NewsScreen.currentArticle.link != null)
            {
                g.drawString
                (
                    AppConfig.getString("msg.photo") + NewsScreen.currentArticle.link,
                    centerX,
                    imageCenterY + NewsScreen.currentArticle.picture.getHeight() + 4,
                    Graphics.TOP | Graphics.HCENTER
                );
            }
            return;
        }

        // page 0: full-width wrapped lines, then fall through
        if (pageOffsets[pageIndex] == 0)
        {
            for (int i = 0; i < NewsScreen.currentArticle.wrappedLines.length; i++)
            {
                g.drawString(NewsScreen.currentArticle.wrappedLines[i], 3, y, Graphics.TOP | Graphics.LEFT);
                y += News.boldSmallFont.getHeight();
            }
            // Same 5 px gap that layoutPages adds before counting lines.
            y += 5;
        }

        // draw regular paginated lines
        g.setFont(News.plainSmallFont);
        // Drawing stops after the first line that crosses this margin, not at the next pageOffsets
        // entry.
        int bottomMargin = NewsScreen.screenHeight
            - (NewsScreen.tickerEnabled ? 38 : 24)
            - News.plainSmallFont.getHeight();

        for (int i = pageOffsets[pageIndex]; i < NewsScreen.currentArticle.lines.length; i++)
        {
            g.drawString(NewsScreen.currentArticle.lines[i], 3, y, Graphics.TOP | Graphics.LEFT);
            y += News.plainSmallFont.getHeight() + 1;

            if (y > bottomMargin)
            {
                break; // prevent overflow
            }
        }
    }

    // draw a left-pointing triangle
    void drawLeftArrow(Graphics g, int x, int y)
    {
        // Five columns forming a 5 x 9 triangle with its tip at (x, y + 4).
        g.drawLine(x, y + 4, x, y + 4);
        g.drawLine(x + 1, y + 3, x + 1, y + 5);
        g.drawLine(x + 2, y + 2, x + 2, y + 6);
        g.drawLine(x + 3, y + 1, x + 3, y + 7);
        g.drawLine(x + 4, y, x + 4, y + 8);
    }

    // draw a right-pointing triangle
    void drawRightArrow(Graphics g, int x, int y)
    {
        // Mirror of drawLeftArrow: base at x, tip at (x + 4, y + 4).
        g.drawLine(x, y, x, y + 8);
        g.drawLine(x + 1, y + 1, x + 1, y + 7);
        g.drawLine(x + 2, y + 2, x + 2, y + 6);
        g.drawLine(x + 3, y + 3, x + 3, y + 5);
        g.drawLine(x + 4, y + 4, x + 4, y + 4);
    }

    // nothing to do on this screen
    protected void showArticle(NewsItem article) {}

    // triggered by background poll; advances page or moves to next article
    protected void refreshView()
    {
        // advance page or move to next
        if (flipped && navigationState == MODE_SWITCHING)
        {
            // Flip mode switches article while navigationState is MODE_SWITCHING; outside fastMode
            // that is the whole step.
            moveToNext();
            if (NewsScreen.fastMode == 0) { return; }
        }
        if (flipped && navigationState == MODE_PAGING)
        {
            // In MODE_PAGING flip mode pages forward, and from the last page it moves on to page
            // the next article. Without flip mode a poll does nothing.
            if (pageIndex >= pageOffsets.length - 2) { moveToNext(); navigationState = MODE_PAGING; return; }
            advancePage(true);
            return;
        }
    }
}
