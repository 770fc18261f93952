import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Implements a pop-up menu of commands drawn over the current screen.
 */
    public class CommandMenu implements ScreenHandler {

        /** The list of all commands. */
        public Vector items;

        /** Reference to the canvas that the menu is hosted on. */
        private ConfigScreen canvas;

        /** Page that was showing when this command menu was activated. */
        private ScreenHandler previousScreen;

        /** Soft keys for the screen that was showing when this command menu was activated. */
        private Command savedLeftCommand, savedRightCommand;

        /** The width of the canvas. */
        private int width;

        /** The height of the canvas. */
        private int height;

//--------------------------------------------------------------------

        boolean opened = false;

        /** The zero-relative index of the command button currently selected. */
        private int selected;

        /** Height in pixels of a command button in this menu. */
        static int rowHeight = 20;

//--------------------------------------------------------------------

        public CommandMenu(ConfigScreen canvas) {
            this.canvas = canvas;
            width = canvas.getWidth();
            // The size is captured once, and paint keeps using these values.
            height = canvas.getHeight();

            items = new Vector();
        }

//--------------------------------------------------------------------

        public void show() {
        }

        public void clearImages() {
        }

        public void buildMenu(CommandMenu menu) {
        }

//--------------------------------------------------------------------

        public void handleCommand(Command command) {
            // Cancel only closes the menu and brings back the saved soft keys. No command runs.
            if (command == News.cancelCommand) {
                close();
                if (NewsScreen.tinyScreenMode == 0) return;
            }

            // Select closes the menu and runs the highlighted command.
            if (command == News.selectCommand) {
                dismiss();
            }
        }

        public void handleKey(int keyCode) {
            // Up moves the selection up, down moves it down and fire selects.
            if (keyCode == AppConfig.KEY_UP) {
                selected--;
            } else if (keyCode == AppConfig.KEY_DOWN) {
                selected++;
            } else if (keyCode == AppConfig.KEY_FIRE) {
                dismiss();
            } else {
                // Other keys leave the selection alone and skip the repaint.
                return;
            }
            // Clamps the selection to [0, items.size() - 1]. open never shows an empty menu, so
            // this range is never empty.
            if (selected < 0) selected = 0;
            if (selected > items.size() - 1) selected = items.size() - 1;
            if (NewsScreen.tinyScreenMode != 0) return;

            canvas.repaint();
        }

        /** Closes the menu then performs the selected command. */
        void dismiss() {
            // Closing first restores the previous page and soft keys, so the command runs against
            // the screen the menu was opened over.
            close();
            Command item = (Command) items.elementAt(selected);
            canvas.commandAction(item, null);
        }

        public void hide() {
        }

//--------------------------------------------------------------------

        /** Shows the command menu. */
        public void paint(Graphics g) {

            final int leftMargin = 3;
            final int buttonWidth = width - 8;
            // The panel ends 34 pixels above the bottom edge. With 3 items, rowHeight 20 and
            // height 208, buttonTop = 208 - 60 - 34 = 114 and the panel is 66 pixels high.
            final int buttonTop = height - (items.size() * rowHeight) - 34;
            final int buttonHeight = (items.size() * rowHeight) + 6;

            // Draw the base rectangle.

            g.setColor(AppConfig.WHITE);
            g.fillRect(leftMargin, buttonTop, buttonWidth, buttonHeight);
            g.setColor(AppConfig.BLACK);
            g.drawRect(leftMargin, buttonTop, buttonWidth, buttonHeight);
            g.setColor(AppConfig.selectedArticleShade);
            // Draws two shadow lines below the panel and two to its right, offset by 1 and 2
            // pixels.
            g.drawLine(leftMargin + 2, buttonTop + buttonHeight + 1, width - 4, buttonTop + buttonHeight + 1);
            g.drawLine(leftMargin + 4, buttonTop + buttonHeight + 2, width - 3, buttonTop + buttonHeight + 2);
            g.drawLine(width - 4, buttonTop + 3, width - 4, buttonTop + buttonHeight + 1);
            g.drawLine(width - 3, buttonTop + 5, width - 3, buttonTop + buttonHeight + 2);

            // Draw the commands.

            g.setFont(News.boldSmallFont);
            g.setColor(AppConfig.BLACK);
            if (NewsScreen.tinyScreenMode != 0)
                News.paintCount++;
            for (int i = 0; i < items.size() || (i == 0 && NewsScreen.tinyScreenMode != 0); i++)
                g.drawString(((Command) items.elementAt(i)).getLabel(), leftMargin + 6, buttonTop + (i * rowHeight) + 7, Graphics.LEFT | Graphics.TOP);

            // Draw the selected button.

            g.setColor(AppConfig.selectedArticleColor);
            // Row i starts at buttonTop + i * rowHeight + 3, and its label sits 4 pixels lower.
            g.fillRect(leftMargin + 3, buttonTop + (selected * rowHeight) + 3, buttonWidth - 6, rowHeight);
            g.setColor(AppConfig.selectedArticleShade);
            g.drawLine(leftMargin + 5, buttonTop + ((selected + 1) * rowHeight) + 3, width - 8, buttonTop + ((selected + 1) * rowHeight) + 3);
            g.drawLine(width - 8, buttonTop + (selected * rowHeight) + 4, width - 8, buttonTop + ((selected + 1) * rowHeight) + 3);
            g.setColor(AppConfig.BLACK);
            // The selected label is drawn again because the highlight fill covered it.
            g.drawString(((Command) items.elementAt(selected)).getLabel(), leftMargin + 6, buttonTop + (selected * rowHeight) + 7, Graphics.LEFT | Graphics.TOP);

            canvas.paintSoftKeys(g);
        }

        /** Activates the command menu until further notice. */
        public void open() {
            // A second open would overwrite the saved page and soft keys with the menu's own. An
            // empty menu has no row for a selection of 0.
            if (opened || items.size() == 0) return;

            opened = true;

            previousScreen = canvas.currentPage;
            savedLeftCommand = canvas.getLeftCommand();
            savedRightCommand = canvas.getRightCommand();
            canvas.setLeftCommand(News.selectCommand);
            canvas.setRightCommand(News.cancelCommand);
            // Each opening starts on the first item.
            selected = 0;

            canvas.currentPage = this;
            canvas.repaint();
        }

        /** Closes the menu and restores the underlying screen. */
        public void close() {
            // Without this guard, a second close would restore stale saved commands.
            if (!opened) return;

            opened = false;

            canvas.setLeftCommand(savedLeftCommand);
            canvas.setRightCommand(savedRightCommand);
            canvas.currentPage = previousScreen;

            canvas.repaint();
            // Forces the underlying page to paint before a command run by dismiss takes effect.
            canvas.serviceRepaints();

        }
    }
