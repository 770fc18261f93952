/*
 * Paints a list of up to three headlines from NewsScreen.articles, each with an icon, a source and
 * a text line, and highlights the selected one. The selected headline's text scrolls sideways by
 * rotating characters between the shared visibleText and hiddenText buffers. showArticle fills
 * those buffers and the scroll counters, and then each refreshView call either counts down a pause
 * or shifts the buffers by one character. handleKey moves the selection through moveToPrevious or
 * moveToNext plus adjustPage, and buildMenu rebuilds the command menu from the network and ticker
 * state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Screen listing the headlines.
public class ReportsScreen extends NewsScreen {

    public ReportsScreen(ConfigScreen canvas, NetworkClient nt) {
        super(canvas, nt);
    }

    /**
     * Resetting pauseCounter makes refreshView wait scrollDelay calls before the text starts to
     * scroll. The arrow colours are updated after super.show, using the current selection and
     * article count.
     */
    public void show() {
        //Initialize
        pauseCounter = scrollDelay;
        wrapAround = false;

        //Set commands
        canvas.setLeftCommand(News.menuCommand);
        canvas.setRightCommand(News.exitCommand);

        //Show canvass and repaint.
        super.show();
        canvas.updateArrowColors(selectedIndex, NewsScreen.articles.size());
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void clearImages() {
    }

    /**
     * Clears the menu and rebuilds it in a fixed order: open, the online/offline toggle, the
     * ticker toggle, the optional help and about items, then exit. For example, with online mode,
     * an active and enabled ticker and no optional items, the menu is open, offline, hide ticker,
     * exit. When fastMode is nonzero, both commands of a toggle pair are added.
     */
    public void buildMenu(CommandMenu mn) {
        boolean fastMode = NewsScreen.fastMode != 0;

        mn.items.removeAllElements();

        //Add always visible commands
        mn.items.addElement(News.openCommand);

        //Add online/offline depending on network mode
        if (NetworkClient.onlineMode) {
            mn.items.addElement(News.offlineCommand);

            if (fastMode) {
                mn.items.addElement(News.onlineCommand);
            }
        } else {
            mn.items.addElement(News.onlineCommand);
        }

        //Display option for show/hide ticker if it is active
        if (AppConfig.tickerActive) {
            if (tickerEnabled) {
                mn.items.addElement(News.hideTickerCommand);

                if (fastMode) {
                    mn.items.addElement(News.showTickerCommand);
                }
            } else {
                mn.items.addElement(News.showTickerCommand);
            }
        }

        //Add enabled items
        if (AppConfig.helpMenuEnabled) {
            mn.items.addElement(News.helpCommand);
        }
        if (AppConfig.aboutAppEnabled) {
            mn.items.addElement(News.aboutAppCommand);
        }
        if (AppConfig.aboutContentEnabled) {
            mn.items.addElement(News.aboutContentCommand);
        }

        //Always display exit command
        mn.items.addElement(News.exitCommand);
    }

    //Headline-specific setup of geometry and program values.
    static final int lineHeight =
            News.boldSmallFont.getHeight();             //Height in pixels for text line.
    /**
     * Each layout value builds on the one before it. With a lineHeight of 15, titleBaseline is 37,
     * listTop is 52 and firstRowY is 58.
     */
    static final int titleBaseline =
            22 + lineHeight;
    static final int listTop =
            titleBaseline + lineHeight;
    static final int firstRowY =
            listTop + 6;    //Origin of first row in list.
    static final int LEFT_EDGE = 2;
    static final int ITEM_HEIGHT = 35;
    static final int[] rowTop = new int[3];
    /**
     * As a static final field, this is read from News.screenWidth once, when the class is
     * initialised, and later changes to the width do not reach it.
     */
    static final int rowWidth = News.screenWidth - 4;
    static final int ICON_WIDTH = 35;
    static final int[] rowBottom = new int[3];
    static final int ICON_OFFSET_X = 17;
    static final int[] iconY = new int[3];
    static final int[] textY = new int[3];
    static final int ROW_HEIGHT = 35;                   //Height in pixels of one text row.
    static final int ICON_SPACING = 18;
    static final int LINE_SPACING = 14;

    /**
     * Inits rowTop, rowBottom, iconY and textY for the three visible rows.
     */
    static {
        // Row i starts ITEM_HEIGHT pixels below row i-1. With firstRowY 58, row 0 spans 58 to 93,
        // with its icon centre at 75 and its text top at 65, and row 2 spans 128 to 163. The
        // arrays hold three rows because paintBody draws at most three.
        for (int i = 0; i < 3; i++) {
            rowTop[i] = ITEM_HEIGHT * i + firstRowY;
            rowBottom[i] = rowTop[i] + ITEM_HEIGHT;
            iconY[i] = rowTop[i] + 17;
            textY[i] = rowTop[i] + 7;
        }
    }
    int scrollDelay = 7;					// Delay scrolling when an item is shown.
    int pauseCounter = 0;
    int scrollLength;
    int scrollRemaining;
    /**
     * These buffers are static, so every instance shares them. They hold three spaces until
     * showArticle replaces them.
     */
    static StringBuffer visibleText = new StringBuffer("   ");
    static StringBuffer hiddenText = new StringBuffer("   ");

    /**
     * Any exception in the body is caught and logged, so painting stops at the failing row instead
     * of passing the error to the caller.
     */
    protected void paintBody(Graphics g) {
        boolean fastMode = NewsScreen.fastMode != 0;

        try {
            int y = 32;

            // Paint the frame lines of the list
            g.setColor(AppConfig.BLACK);
            g.drawLine(ICON_WIDTH, listTop, ICON_WIDTH, screenHeight - 30);
            g.drawLine(ICON_WIDTH, screenHeight - 30, screenWidth, screenHeight - 30);

            //If no headlines have been retrieved, return.
            int max = NewsScreen.articles.size();
            // With an empty list, only the loading message is drawn, and the unread count and rows
            // are skipped.
            if (max <= 0) {
                g.drawString(AppConfig.getString("msg.loading"),
                        LEFT_EDGE + 1, 70, Graphics.TOP | Graphics.LEFT);
                return;
            }

            //Count the number of unvisited articles.
            int unReadCount = 0;
            // Counts from the last index down to 0. Skipping the first check in fastMode has no
            // effect here, because max > 0 means unNew starts at 0 or more.
            int unNew = max - 1;
            boolean checkFirst = !fastMode;
            while (!checkFirst || unNew >= 0) {
                checkFirst = true;
                if (!((NewsItem) NewsScreen.articles.elementAt(unNew)).read) {
                    unReadCount++;
                }
                --unNew;
            }

            //Print number of unvisisted articles.
            g.setColor(AppConfig.WHITE);
            g.setFont(News.plainTinyFont);
            g.drawString(
                    unReadCount + AppConfig.getString("msg.unread"),
                    screenWidth - LEFT_EDGE - 1, y + 2, Graphics.TOP | Graphics.RIGHT);

            //Go through the list of headlines and display up to three of them.
            int rowCount = max;
            checkFirst = true;
            // Caps the rows at three to match the rowTop arrays. The loop also stops when row +
            // scrollOffset reaches max. For example, with max 5 and scrollOffset 3, rows 0 and 1
            // show items 3 and 4.
            if (rowCount > 3) {
                rowCount = 3;
                checkFirst = !fastMode;
            }
            for (int row = 0; !checkFirst || (row < rowCount && row + scrollOffset < max); row++) {
                checkFirst = true;
                NewsItem ra = (NewsItem) NewsScreen.articles.elementAt(row + scrollOffset);

                // If the selected article is the current displayed, draw a highlight area behind the text.
                boolean highlight = (row + scrollOffset == selectedIndex);
                if (highlight) {
                    g.setColor(AppConfig.selectedArticleColor);
                    g.fillRect(LEFT_EDGE, rowTop[row],
                            rowWidth, ROW_HEIGHT);
                    g.setColor(AppConfig.selectedArticleShade);
                    g.drawLine(LEFT_EDGE + 2, rowBottom[row], screenWidth - LEFT_EDGE - 1,
                            rowBottom[row]);
                    g.drawLine(screenWidth - LEFT_EDGE, rowTop[row] + 2,
                            screenWidth - LEFT_EDGE, rowBottom[row]);
                }

                //Draw the icon.
                Image icon = ra.icon;
                // Falls back to the shared noIconImage, and if that is also null, no icon is
                // drawn.
                if (icon == null) {
                    icon = NewsScreen.noIconImage;
                }
                if (icon != null) {
                    // An icon wider than the 35-pixel column is drawn from x 0. A narrower one is
                    // centred at ICON_OFFSET_X, which is 17, half of ICON_WIDTH.
                    if (icon.getWidth() > ICON_WIDTH) {
                        g.drawImage(icon, 0, iconY[row], Graphics.VCENTER | Graphics.LEFT);
                        if (fastMode) {
                            g.drawImage(icon, ICON_OFFSET_X, iconY[row], Graphics.VCENTER
                                    | Graphics.HCENTER);
                        }
                    } else {
                        g.drawImage(icon, ICON_OFFSET_X, iconY[row], Graphics.VCENTER
                                | Graphics.HCENTER);
                    }
                }

                //Draw source name.
                g.setColor(AppConfig.BLACK);
                g.setFont(News.plainTinyFont);
                g.drawString(ra.source,
                        47, textY[row] + lineHeight,
                        Graphics.TOP | Graphics.LEFT);

                //Draw text line
                if (!ra.read) {
                    g.setFont(News.boldSmallFont);
                    if (fastMode) {
                        g.setFont(News.plainSmallFont);
                    }
                } else {
                    g.setFont(News.plainSmallFont);
                }
                // The highlighted row shows the scrolling visibleText. Other rows show ra.text, or
                // ra.key when the text is null.
                if (highlight) {
                    g.drawString(visibleText.toString(),
                            42, textY[row],
                            Graphics.TOP | Graphics.LEFT);
                }
                if (!highlight || fastMode) {
                    if (ra.text == null) {
                        g.drawString(ra.key,
                                42, textY[row],
                                Graphics.TOP | Graphics.LEFT);
                        if (fastMode) {
                            g.drawString(ra.text,
                                    42, textY[row],
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        g.drawString(ra.text,
                                42, textY[row],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("WARNING: Exception in ReportsScreen.paintBody()");
        }
    }

    /**
     * The labelled block splits the keys into two paths. DOWN leaves the block and goes to
     * moveToNext, while UP only leaves the switch and goes to moveToPrevious. In both cases an
     * empty article list leads to a repaint only.
     */
    public void handleKey(int keyCode) {
        boolean fastMode = NewsScreen.fastMode != 0;

        //Up moves to the previous item, down to the next one.
        moveNext: {
            switch (keyCode) {
                // Left and right only repaint; with fastMode set, they fall through into the
                // move-to-previous path.
                case AppConfig.KEY_RIGHT:
                case AppConfig.KEY_LEFT:
                    if (fastMode) {
                        break;
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    return;

                case AppConfig.KEY_DOWN:
                    break moveNext;

                case AppConfig.KEY_UP:
                    break;

                default:
                    canvas.repaint();
                    canvas.serviceRepaints();
                    return;
            }

            if (NewsScreen.articles.size() <= 0) {
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
            moveToPrevious();
            adjustPage(keyCode);
            if (!fastMode) {
                canvas.repaint();
                canvas.serviceRepaints();
                return;
            }
        }

        if (NewsScreen.articles.size() > 0) {
            moveToNext();
            adjustPage(keyCode);
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    protected void showArticle(NewsItem ra) {
        boolean fastMode = NewsScreen.fastMode != 0;

        //Do not scroll until item has been displayed.
        pauseCounter = scrollDelay;

        // The font must match the one paintBody uses for this item, because it is used to measure
        // whether the text fits.
        Font f;

        // Choose the appropriate font - if not already read, display unread Text
        if (ra.read) {
            f = News.plainSmallFont;
            if (fastMode) {
                f = News.boldSmallFont;
            }
        } else {
            f = News.boldSmallFont;
        }

        // Check if the text will fit ...
        if (f.stringWidth(ra.text) > News.screenWidth - ICON_WIDTH - 10) {
            scrollLength = ra.text.length() + 6;
            scrollRemaining = scrollLength;
            if (fastMode) {
                scrollLength = -1;
                scrollRemaining = -1;
            }
        } else {
            scrollLength = -1;
            scrollRemaining = -1;
        }

        // Long texts are split into a visible part and a hidden part that scrolls in.
        if (ra.text.length() > 40) {
            hiddenText = new StringBuffer(ra.text.substring(40));
            hiddenText.append("      ");

            visibleText = new StringBuffer(ra.text.substring(0, 40));
            if (!fastMode) {
                return;
            }
        }
        hiddenText = new StringBuffer("      ");
        visibleText = new StringBuffer(ra.text);
    }

    /**
     * Each call first uses up the pauseCounter ticks, then shifts one character and repaints,
     * until scrollRemaining reaches zero. Text that fits starts at -1 and skips the shifting.
     */
    protected void refreshView() {
        boolean fastMode = NewsScreen.fastMode != 0;
        if (scrollRemaining > 0) {
            if (pauseCounter > 0) {
                pauseCounter--;
                if (!fastMode) {
                    return;
                }
            }

            // Both appends come before the deletes, so that charAt(0) still reads each buffer's
            // original first character. This moves one character from the front of each buffer to
            // the end of the other.
            visibleText.append(hiddenText.charAt(0));
            hiddenText.append(visibleText.charAt(0));
            visibleText.deleteCharAt(0);
            hiddenText.deleteCharAt(0);

            scrollRemaining--;

            canvas.repaint();
            canvas.serviceRepaints();
            if (!fastMode) {
                return;
            }
        }

        // With the ticker disabled, the pause and the full scroll length are restored so the cycle
        // starts again. Otherwise, the refresh tasks are cancelled through cancelTasks.
        if (!tickerEnabled) {
            pauseCounter = scrollDelay;
            scrollRemaining = scrollLength;
            if (!fastMode) {
                return;
            }
        }

        cancelTasks(refreshFlag);
    }
}
