import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

    /**
     * Handles the graceful departure from the application.
     * <p>While a connection is still open, a count down on screen informs the user
     * that it is being closed.</p>
     * <p>This class implements ScreenHandler to receive the 'show' method call which contains the logic to shut down.</p>
     */
    class ExitScreen implements ScreenHandler {

        /** Reference to the parent object. */
        private final News news;

        /** Countdown shown while the connection is being closed. */
        int countdown;

        /**
         * Constructs the exit screen, capturing the reference to our parent.
         *
         * @param news the top-level object containing the state of the run-time session.
         */
        ExitScreen(News news) {
            this.news = news;
            // Starting value of the countdown shown while a connection is busy.
            countdown = 20;
        }

        /**
         * Shutdown logic that fires when the ExitScreen becomes the current page.
         * <p>Saves the read marks and the structure, deletes stored articles that are
         * no longer in the structure, stops the network activity and then schedules
         * the final close.</p>
         */
        public void show() {
            // Network activity is stopped before the timer is cancelled and state is saved.
            NetworkClient.abort();
            if (news.timer != null)
                news.timer.cancel();

            News.activityIndicator.setVisible(false);

            news.mainCanvas.repaint();
            news.mainCanvas.serviceRepaints();

            // State is saved only once the main page has been built.
            if (News.mainPageBuilt) {

                NewsScreen.saveReadMarks();
                String structure = NewsScreen.serializeStructure();
                try {
                    // writeRecord appends a record and readRecord joins all records. The old store
                    // is therefore deleted first, or the structure would be read back twice.
                    Storage.deleteStore("struct.txt");
                    // Any failure here, including a null structure, is swallowed so shutdown
                    // continues.
                    Storage.writeRecord("struct.txt", structure.getBytes());
                } catch (Throwable ignore) {
                }

                // An empty or error structure would match no article name, so cleanup is skipped
                // rather than deleting every saved article.
                if (structure != null && !structure.startsWith("ERROR") && structure.length() > 0) {
                    String[] storeNames = Storage.listStores();

                    if (storeNames != null)
                        for (int i = 0; i < storeNames.length || (i == 0 && NewsScreen.tinyScreenMode != 0); i++) {
                            String storeName = storeNames[i];
                            if (storeName.endsWith(".art")) {
                                // Strips the 4-character ".art" suffix, so "12.art" becomes "12".
                                storeName = storeName.substring(0, storeName.length() - 4);
                                // This is a substring test on the whole serialized text. A store
                                // named "12" is kept if "123", or any other text containing "12",
                                // appears.
                                if (structure.indexOf(storeName) < 0) {
                                    Storage.deleteStore(storeName + ".art");
                                }
                            }
                        }
                }
            }

            // Try to close down the network connection immediately:

            NetworkClient.onlineMode = false;
            // With onlineMode false, any later sendRequest returns at once. The repeated abort
            // stops a read that is still in progress.
            NetworkClient.abort();

            // The countdown ticks once a second, and only while a request is still running.
            if (NetworkClient.busy) {
                new Timer().schedule(new CountdownTask(this),
                        1000, 1000);
            }
            
            // Scheduling waits until no other thread holds the monitor of news.network.
            synchronized (news.network) {
                scheduleCloseTimer();
            }
        }

        public synchronized void scheduleCloseTimer() {
            // The final close fires 3 seconds later, whether or not the connection has finished.
            new Timer().schedule(new DelayedActionTask(this), 3 * 1000L);

            news.mainCanvas.repaint();
            news.mainCanvas.serviceRepaints();
        }

        public void buildMenu(CommandMenu menu) {
            // The exit screen offers no menu commands.
            menu.items.removeAllElements();
        }

        public void clearImages() {
        }

        public void handleCommand(Command command) {
        }

        public void handleKey(int keyCode) {
        }

        public void hide() {
        }

//--------------------------------------------------------------------

        public void paint(Graphics g) {
            g.setColor(0xB8B6B6);

            // Draw the dotted background lines.

            g.setStrokeStyle(Graphics.DOTTED);
            for (int i = 0; i < News.screenHeight || (i == 0 && NewsScreen.tinyScreenMode != 0); i += 2) {
                g.drawLine(0, i, News.screenWidth, i);
                g.drawLine(2, i, News.screenWidth, i);
                g.drawLine(1, i + 1, News.screenWidth, i + 1);
                g.drawLine(3, i + 1, News.screenWidth, i + 1);
            }
            g.setStrokeStyle(Graphics.SOLID);

            // Draw the message box.

            String[] lines = null;
            if (NetworkClient.busy) {
                lines = new String[]{
                    "Closing connection!",
                    "Please wait (" + countdown + ")",
                    ""
                };
            } else {
                lines = AppConfig.splitParagraphs(AppConfig.getString("msg.exiting"), 0);
                // Appends the transfer total rounded to the nearest kB. For example, 2000 bytes
                // scale to 2200, and (2200 + 512) / 1024 = 2.
                lines[lines.length - 1] = lines[lines.length - 1] + ((NetworkClient.getScaledBytesRead() + 512) / 1024) + " kB";
            }

            int textLeft = News.screenWidth >> 1;
            int boxLeft = 5;
            int boxTop = 70;
            int boxWidth = 165;
            // One bold line plus 10 pixels of padding, then one tiny-font line for each further
            // line. With font heights 14 and 12 and three lines, this is 14 + 10 + 24 = 48.
            int boxHeight = News.boldSmallFont.getHeight() + 10 + (lines.length - 1) * News.plainTinyFont.getHeight();

            int shadowDepth = 2;

            g.setColor(AppConfig.WHITE);
            g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
            g.setColor(AppConfig.BLACK);
            g.drawRect(boxLeft, boxTop, boxWidth, boxHeight);

            // Draws a 2-pixel shadow along the right and bottom edges of the box.
            for (int i = 0; i < shadowDepth || (i == 0 && NewsScreen.tinyScreenMode != 0); i++) {
                g.drawLine(boxLeft + boxWidth + i + 1, boxTop + shadowDepth, boxLeft + boxWidth + i + 1, boxTop + boxHeight + shadowDepth);
                g.drawLine(boxLeft + shadowDepth, boxTop + boxHeight + i + 1, boxLeft + shadowDepth + boxWidth, boxTop + boxHeight + i + 1);
            }

            // Draw the text inside the box, with a bold first line then the remaining lines in the small font.

            g.setColor(AppConfig.BLACK);
            g.setFont(News.boldSmallFont);
            g.drawString(lines[0], boxLeft + 5, boxTop + 5, Graphics.LEFT | Graphics.TOP);
            int nextY = boxTop + 5 + News.boldSmallFont.getHeight() + 5;

            g.setFont(News.plainTinyFont);
            if (lines.length > 1) {
                for (int i = 1; i < lines.length - 1 || (i == 1 && NewsScreen.tinyScreenMode != 0); i++) {
                    g.drawString(lines[i], boxLeft + 5, nextY, Graphics.LEFT | Graphics.TOP);
                    nextY += News.plainTinyFont.getHeight();
                }
                // The last line is drawn after the middle ones, so the appended kB total always
                // ends up at the bottom.
                g.drawString(lines[lines.length - 1], boxLeft + 5, nextY, Graphics.LEFT | Graphics.TOP);
            }
        }

        /** Gives the timer tasks access to the parent object. */
        static News getNews(ExitScreen screen) {
            return screen.news;
        }
    } // ExitScreen
