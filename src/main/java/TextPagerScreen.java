/*
 * Shows a text resource as pages on the canvas. load reads and parses it into the shared content
 * item, and layoutPages counts the pages and preloads the images named by [img=...] tokens. Page
 * starts are learned while drawing: painting page k records where page k+1 begins, so pages are
 * reached in order, starting with the repaint that show triggers. Up/down keys and the page
 * commands move pageIndex and repaint. Lines holding [jad=key] show the canvas property for key,
 * and lines holding [img=ref] show the preloaded image.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPagerScreen implements ScreenHandler
{
    /**
     * Filled by layoutPages and keyed by the resource name inside each [img=...] token; paint only
     * draws images found here.
     */
    Hashtable images                = new Hashtable();
    /**
     * Static, so the parsed text is shared by every instance and stays until the next successful
     * load replaces it.
     */
    static NewsItem content         = null;
    ConfigScreen canvas;

    static final int TOP_Y          = 17;   // text start from top
    static final int LEFT_X         = 12;   // left text margin

    /**
     * Set by layoutPages; at least 1 once a load has succeeded.
     */
    int  pageCount                  = 0;    // count of pages
    /**
     * load sets only entry 0; each paint of page k writes entry k+1, so a page's start is known
     * only after the page before it has been drawn.
     */
    int[] pageStarts;                       // first body line of each page
    int  pageIndex                  = 0;    // current page pointer
    /**
     * Read once in the constructor; a later change of canvas size is not seen by layout or paint.
     */
    int  width, height;                     // canvas size

    public TextPagerScreen(ConfigScreen canvas)
    {
        this.canvas = canvas;
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    public boolean load(String path)
    {
        // read the resource
        byte[] bytes = Storage.readResource(path);

        // nothing to show
        // An empty resource returns false and leaves the previous content in place.
        if(bytes.length == 0)
        {
            return false;
        }

        // prepare once processed containers
        content = new NewsItem();

        // parse contents
        content.parse(new String(bytes));

        // lay out the pages
        pageIndex = 0;
        // layoutPages must run first: it sets pageCount, which sizes the array below, and fills
        // images before any paint needs them.
        layoutPages();
        pageStarts = new int[pageCount];
        pageStarts[0] = 0;
        return true;
    }

    public void show()
    {
        canvas.setLeftCommand(News.menuCommand);
        canvas.setRightCommand(News.backCommand);
        // paint reads content and pageStarts, so a successful load must come before show.
        canvas.updateArrowColors(pageIndex, pageCount);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void buildMenu(CommandMenu menu)
    {
        menu.items.removeAllElements();

        // if has multi-page contents add those, always add exit
        if(pageStarts.length > 1)
        {
            // pageStarts has pageCount entries, so this asks whether a page follows the current
            // one.
            if(pageIndex < pageStarts.length - 1)
            {
                menu.items.addElement(News.nextPageCommand);
                if(NewsScreen.fastMode != 0) { menu.items.addElement(News.firstPageCommand); }
            }
            else
            {
                menu.items.addElement(News.firstPageCommand);
            }
        }
        menu.items.addElement(News.exitCommand);
    }

    // clear images
    public void clearImages() { images.clear(); }

    public void handleCommand(Command command)
    {
        boolean fastMode = (NewsScreen.fastMode != 0);
        // Both commands share one path: First page and the last page go to 0, others step
        // forward. Example with 3 pages: 0, 1, 2, 0. Other commands are ignored.
        if(command == News.firstPageCommand || command == News.nextPageCommand)
        {
            if(pageIndex > pageCount - 2 || command == News.firstPageCommand)
            {
                pageIndex = 0;
                // In fastMode, Next from the last page wraps to 0 and then steps once more; with 3
                // pages, page 2 goes to page 1.
                if(fastMode && command != News.firstPageCommand && pageIndex < pageCount - 1) { pageIndex++; }
            }
            else if(pageIndex < pageCount - 1) { pageIndex++; }
            canvas.updateArrowColors(pageIndex, pageCount);
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // up/down keys flip pages
    public void handleKey(int keyCode)
    {
        // Other keys change nothing but still cause a repaint.
        switch(keyCode)
        {
            case AppConfig.KEY_UP:
                if(pageIndex > 0) { pageIndex--; canvas.updateArrowColors(pageIndex, pageCount); }
                break;
            case AppConfig.KEY_DOWN:
                if(pageIndex < pageCount - 1) { pageIndex++; canvas.updateArrowColors(pageIndex, pageCount); }
                break;
            default:
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void hide() { }

    // draw the current page
    public void paint(Graphics g)
    {
        // Clears the whole canvas each time, so nothing from the previous page remains.
        int y = TOP_Y;
        g.setColor(AppConfig.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(AppConfig.BLACK);
        g.drawRoundRect(5, 7, width - 10, height - News.boldSmallFont.getHeight() - 18, 8, 8);

        // headline lines on the first page
        if(pageIndex == 0)
        {
            g.setFont(News.boldSmallFont);
            for(int i = 0; i < content.wrappedLines.length; i++)
            {
                // A line is checked for [jad= before [img=, so a line with both is handled as a
                // property line.
                int n1 = content.wrappedLines[i].indexOf("[jad=");
                int n2 = content.wrappedLines[i].indexOf("[img=");
                if(n1 != -1)
                {
                    int n3 = content.wrappedLines[i].indexOf("]", n1);
                    String line = content.wrappedLines[i] ;
                    // The key is the text between "[jad=" and the next ']'; the trimmed property
                    // value replaces the whole token, keeping the text on both sides.
                    String val = canvas.getProperty(line.substring(n1 + "[jad=".length(), n3));
                    val = val.trim();
                    line = line.substring(0, n1) + val + line.substring(n3 + 1);
                    g.drawString(line, LEFT_X, y, Graphics.TOP | Graphics.LEFT);
                    y += News.boldSmallFont.getHeight() + 3;
                }
                else if(n2 != -1)
                {
                    String iref = content.wrappedLines[i].substring(n2 + "[img=".length(), content.wrappedLines[i].indexOf("]"));
                    Image img = (Image)images.get(iref);
                    // An image that failed to load in layoutPages draws nothing and takes no
                    // height, which keeps paint in step with the page count.
                    if(img != null)
                    {
                        g.drawImage(img, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                        y += img.getHeight() + 3;
                    }
                }
                else
                {
                    g.drawString(content.wrappedLines[i], LEFT_X, y, Graphics.TOP|Graphics.LEFT);
                    y += News.boldSmallFont.getHeight() + 3;
                }
            }
        }

        // body lines from the current page's first line
        g.setFont(News.plainSmallFont);
        // The same bottom limit as in layoutPages, so drawing and counting break pages at the same
        // line.
        int bottom = height - News.plainSmallFont.getHeight() * 3;
        int last = 0;
        for(int i = pageStarts[pageIndex]; i < content.lines.length; i++)
        {
            int lineTop = y;
            int n1 = content.lines[i].indexOf("[jad=");
            int n2 = content.lines[i].indexOf("[img=");
            if(n1 != -1)
            {
                int n3 = content.lines[i].indexOf("]", n1);
                String line = content.lines[i] ;
                String val = canvas.getProperty(line.substring(n1 + "[jad=".length(), n3));
                val = val.trim();
                line = line.substring(0, n1) + val + line.substring(n3 + 1);

                g.drawString(line, LEFT_X, y, Graphics.TOP | Graphics.LEFT);
                y += News.plainSmallFont.getHeight() + 3;
            }
            else if(n2 != -1)
            {
                String iref = content.lines[i].substring(n2 + "[img=".length(), content.lines[i].indexOf("]"));
                Image img = (Image)images.get(iref);
                if(img != null)
                {
                    g.drawImage(img, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    y += img.getHeight() + 3;
                }
            }
            else
            {
                g.drawString(content.lines[i], LEFT_X, y, Graphics.TOP | Graphics.LEFT);
                y += News.plainSmallFont.getHeight() + 3;
            }
            // The line that crosses bottom is drawn here and also starts the next page, matching
            // the i-- in layoutPages; a line that fills a page from its top gets the page alone.
            if(y > bottom) { last = lineTop > TOP_Y ? i : i + 1; break; }
        }
        // Recording the next page's start here is what lets the Down key and the Next command show
        // that page.
        if(pageIndex < pageCount - 1) { pageStarts[pageIndex+1] = last; }
        canvas.paintSoftKeys(g);
    }

    // count pages and load the referenced images
    private void layoutPages()
    {
        images.clear();
        int y = TOP_Y;
        // Page 0 also holds the headlines; each overflow in the body loop adds one page.
        pageCount = 1;
        for(int i = 0; i < content.wrappedLines.length; i++)
        {
            int n1 = content.wrappedLines[i].indexOf("[jad=");
            int n2 = content.wrappedLines[i].indexOf("[img=");
            if(n1 != -1)
            {
                int n3 = content.wrappedLines[i].indexOf("]", n1);
                String line = content.wrappedLines[i] ;
                // The property value is looked up here but only the line height is counted.
                String val = canvas.getProperty(line.substring(n1 + "[jad=".length(), n3));
                val = val.trim();
                line = line.substring(0, n1) + val + line.substring(n3 + 1);
                y += News.boldSmallFont.getHeight() + 3;
            }
            else if(n2 != -1)
            {
                String iref = content.wrappedLines[i].substring(n2 + "[img=".length(), content.wrappedLines[i].indexOf("]"));
                try
                {
                    // Loads the image by resource name; an IOException leaves it out of images, so
                    // it takes no space.
                    Image img = Image.createImage(iref);
                    images.put(iref, img);
                    y += img.getHeight() + 3;
                }
                catch(IOException e) { /* a missing image takes no space */ }
            }
            else
            {
                y += News.boldSmallFont.getHeight() + 3;
            }
        }
        // Example: height 160 and a 12-pixel plain font give bottom 124; with no headlines, text
        // lines end at 32, 47 and so on, the eighth ends at 137 and crosses, its lineTop is 122,
        // so it is counted again as the first line of page 2.
        int bottom = height - News.plainSmallFont.getHeight() * 3;
        for(int i = 0; i < content.lines.length; i++)
        {
            int lineTop = y;
            int n1 = content.lines[i].indexOf("[jad=");
            int n2 = content.lines[i].indexOf("[img=");
            if(n1 != -1)
            {
                int n3 = content.lines[i].indexOf("]", n1);
                String line = content.lines[i] ;
                String val = canvas.getProperty(line.substring(n1 + "[jad=".length(), n3));
                val = val.trim();
                line = line.substring(0, n1) + val + line.substring(n3 + 1);
                y += News.plainSmallFont.getHeight() + 3;
            }
            else if(n2 != -1)
            {
                String iref = content.lines[i].substring(n2 + "[img=".length(), content.lines[i].indexOf("]"));
                try
                {
                    Image img = Image.createImage(iref);
                    images.put(iref, img);
                    y += img.getHeight() + 3;
                }
                catch(IOException e) { /* a missing image takes no space */ }
            }
            else
            {
                // Each text line adds the font height plus 3 pixels of spacing, matching the step
                // used in paint.
                y += News.plainSmallFont.getHeight() + 3;
            }
            // the overflowing line starts the next page, unless it already started this one
            if(y > bottom && i < content.lines.length-1) { pageCount++; y = TOP_Y; if(lineTop > TOP_Y) i--;  }
        }
    }

}
