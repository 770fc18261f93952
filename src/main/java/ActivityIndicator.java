import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Animated activity indicator drawn at a fixed position on a canvas.
 */
    public class ActivityIndicator extends Thread {

        /**
         * Counts constructed indicators, and each new indicator takes the next number as its
         * index.
         */
        static int instanceCount = 0;

        /** The id of this instance. */
        int index;

        /** Origin point of the component. */
        int originX,
                originY;

        /** All components must know their size. */
        int width,
                height;

        int spare,
                bottomY;

        int lineGap,
                lineSpacing;

        /** Indicates the current animation frame. */
        int frame = 0;

        /** A flag that will stop or start the animation. */
        volatile boolean animating = false;

        /** A flag indicating whether the icon is visible. */
        boolean visible = false;

        /** The canvas that this indicator is drawn on. */
        Canvas canvas;

        /**
         * Creates an activity indicator on the given canvas.
         *
         * The origin is set in the constructor; the size is fixed.
         */
        public ActivityIndicator(Canvas canvas, int originX, int originY) {

            index = instanceCount++;

            this.originX = originX;
            this.originY = originY;
            // The icon occupies a fixed box 7 pixels wide and 15 pixels high, starting at the
            // origin.
            bottomY = originY + 7;
            width = 7;
            height = 15;
            lineGap = 6;
            lineSpacing = 10;

            this.canvas = canvas;
            // Priority 9 is one below Thread.MAX_PRIORITY.
            setPriority(9);
        }

//--------------------------------------------------------------------

        public boolean isClipInside(Graphics g) {
            // Returns true only when the whole clip rectangle lies inside the icon's box.
            if (g.getClipX() < originX) return false;
            if (g.getClipY() < originY) return false;
            if (g.getClipWidth() + g.getClipX() > width + originX) return false;
            if (g.getClipHeight() + g.getClipY() > height + originY) return false;

            return true;
        }

        public void setVisible(boolean flag) {
            visible = flag;
        }

        /**
         * Checks whether the clip area of the given graphics object intersects the component.
         */
        public boolean intersectsClip(Graphics g) {

            int itemWidth = this.width;
            int itemHeight = this.height;
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            // An empty clip or an empty icon never counts.
            if (clipWidth <= 0 || clipHeight <= 0)
                return false;

            if (itemWidth <= 0 || itemHeight <= 0)
                return false;

            int itemX = this.originX;
            int itemY = this.originY;
            int clipX = g.getClipX();
            int clipY = g.getClipY();

            // Compute the bottom right corner.

            int bottomRightClipX = clipWidth + clipX;
            int bottomRightClipY = clipHeight + clipY;

            // Returns true when the rectangles overlap, meaning each right or bottom edge passes
            // the other's left or top edge. The "<" tests accept sums that wrapped past
            // Integer.MAX_VALUE. For example, an icon at (10, 10) and a clip of (0, 0, 12, 12)
            // give 12 > 10, 12 > 10, 17 > 0 and 25 > 0, so the result is true.
            int bottomRightItemX = itemWidth + itemX;
            int bottomRightItemY = itemHeight + itemY;

            // Check for overlap.

            if ((bottomRightClipX < clipX || bottomRightClipX > itemX)
                    && (bottomRightClipY < clipY || bottomRightClipY > itemY)
                    && (bottomRightItemX < itemX || bottomRightItemX > clipX)
                    && (bottomRightItemY < itemY || bottomRightItemY > clipY)) {
                return true;
            }

            return false;
        }

//--------------------------------------------------------------------

        /**
         * Draws the indicator icon and, while animating, the current frame
         * of the red bolt.
         */
        public void paintIndicator(Graphics g) {

            // If the "visible" flag is set to false then exit:

            if (!visible)
                return;

            // Draw the 'electric charge' container:

            g.setColor(0x7F, 0x7F, 0x7F);
            // The gray container fills rows 7 to 14 of the 15-pixel box.
            g.fillRect(originX + 1, originY + 7, 5, 8);

            g.setColor(AppConfig.BLACK);
            g.drawLine(originX + 2, originY + 6, originX + 2, originY + 6); // electric terminal

            g.setColor(AppConfig.WHITE);
            g.fillRect(originX + 2, originY + 8, 3, 3); // insulator

            // If we are not animating end here:

            if (!animating)
                return;

            // Draw the top three lines of the bolt in white.

            g.drawLine(originX + 0, originY + 0, originX + 4, originY + 0);
            g.drawLine(originX + 1, originY + 2, originX + 3, originY + 2);
            g.drawLine(originX + 2, originY + 4, originX + 2, originY + 4);

            // In frame 12 the bolt stays all white before the cycle repeats.
            if (frame == 12) {
                return; // top part of bolt (without the red zaps) has already been drawn
            }
            g.setColor(0x99, 0x00, 0x00);

// Each frame draws its part of the bolt in red by falling through the cases.

            switch (frame) {
                // A frame from 0 to 5 draws its own line in red plus every line above it, so the
                // red grows downward. Frames 6 to 11 draw from their own line to the bottom, so
                // the red drains from the top. Frame 6 paints all six lines, and frame 11 paints
                // only row 10.
                case 5:
                    g.drawLine(originX + 2, originY + 10, originX + 4, originY + 10);
                case 4:
                    g.drawLine(originX + 2, originY + 9, originX + 4, originY + 9);
                case 3:
                    // Rows 8 to 10 at columns 2 to 4 cover the white insulator exactly.
                    g.drawLine(originX + 2, originY + 8, originX + 4, originY + 8);
                case 2:
                    g.drawLine(originX + 2, originY + 4, originX + 2, originY + 4);
                case 1:
                    g.drawLine(originX + 1, originY + 2, originX + 3, originY + 2);
                case 0:
                    g.drawLine(originX + 0, originY + 0, originX + 4, originY + 0);
                    if (NewsScreen.tinyScreenMode == 0) break;
                case 6:
                    g.drawLine(originX + 0, originY + 0, originX + 4, originY + 0);
                case 7:
                    g.drawLine(originX + 1, originY + 2, originX + 3, originY + 2);
                case 8:
                    g.drawLine(originX + 2, originY + 4, originX + 2, originY + 4);
                case 9:
                    g.drawLine(originX + 2, originY + 8, originX + 4, originY + 8);
                case 10:
                    g.drawLine(originX + 2, originY + 9, originX + 4, originY + 9);
                case 11:
                    g.drawLine(originX + 2, originY + 10, originX + 4, originY + 10);
                default:
            }
        }

//--------------------------------------------------------------------

        /**
         * Starts or stops the animation.
         *
         * Note: this does not dispose of the component.
         */
        public void setAnimating(boolean flag) {
            // An unchanged flag returns early, so the thread is not woken for nothing.
            if (animating == flag)
                return;

            animating = flag;
            wake();
        }

//--------------------------------------------------------------------

        /**
         * Wakes the animation thread.
         */
        private synchronized void wake() {
            // notify must be called while holding this object's monitor, hence the synchronized
            // method.
            notify();
        }

        private void repaintRegion() {
            canvas.repaint(originX, originY, width, height);
        }

//--------------------------------------------------------------------

        /**
         * Updates the frame number, wrapping in the range [0..13).
         */
        private void advanceFrame() {
            frame++;
            // 13 frames at 100 ms each give a cycle of 1.3 seconds.
            if (frame == 13)
                frame = 0;
        }

//--------------------------------------------------------------------

        /**
         * Advances and repaints the animation every 100 ms while animating;
         * otherwise repaints the canvas and waits until notified.
         */
        public void run() {
            // An interrupt only restarts the inner loop, so the thread never ends on its own.
            for (; ; ) {
                try {
                    for (; ; ) {

                        // The main animation loop:

                        if (animating) {

                            // The frame advances before its repaint and is not reset on stop, so a
                            // restart continues from the frame last shown.
                            advanceFrame();
                            repaintRegion();
                            synchronized (this) {
                                // wait(100) is used instead of a sleep, so setAnimating can end
                                // the pause early through notify.
                                this.wait(100);
                            }
                        }

                        // Animation is over:

                        else {

                            // Repaints the whole canvas once when the animation stops, then waits
                            // for setAnimating to notify.
                            canvas.repaint();

                            // Wait for further action:

                            synchronized (this) {
                                // Checked again under the lock, so a notify from setAnimating
                                // after the check above is not lost.
                                if (!animating) this.wait();
                            }
                        }
                    }
                } catch (InterruptedException closed) {
                    // keep running after an interrupt
                }
            }

        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(super.toString());
            buffer.append("[");
            buffer.append(index);
            buffer.append(",");
            buffer.append(isAlive());
            buffer.append("]");

            return buffer.toString();
        }
    }
