import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Animated progress bar with a connecting message, drawn over the current page while it is shown.
 */
public class LoadingBar extends Thread implements ScreenHandler {
  // While shown, the bar replaces canvas.currentPage and the soft-key commands;
  // hide() puts the saved ones back.
  private ConfigScreen canvas;
  private ScreenHandler savedPage;
  private Command savedLeftCommand;
  private Command savedRightCommand;
  String connectingMessage = AppConfig.getString("msg.connecting");
  int left = 5;
  int top = 135;
  int width = 165;
  int height = 45;
  int border = 2;
  int insetX = 15;
  int insetY = 10;
  int barWidth = 135;
  int frontEdge;
  int backEdge;
  int prevFront;
  int prevBack;
  int step = 5;
  int lead = 50;
  int barHeight = 4;
  boolean expanding = true;
  volatile boolean running = false;
  int barStart;
  int barEnd;
  Timer timer = null;

  public LoadingBar(ConfigScreen canvas, Timer timer) {
    // With the defaults the groove spans x 20..155: barStart = 5 + 15, and barEnd = 20 + 135.
    this.barStart = this.left + this.insetX;
    this.barEnd = this.barWidth + this.barStart;
    // All four edges start at barStart, so the first frame draws an empty band.
    this.prevBack = this.frontEdge = this.backEdge = this.prevFront = this.barStart;
    this.canvas = canvas;
    this.timer = timer;
    // Animation ticks are favoured over other threads.
    this.setPriority(Thread.MAX_PRIORITY);
    // The thread starts here but blocks in run() until show() sets running.
    this.start();
  }

  /**
  * Takes over the display, saving its page and soft-key commands, and starts the animation.
  */
  public void show() {
    this.canvas.repaint();
    // Calling show() again before hide() would save the bar itself here, and hide() would then
    // restore the bar.
    this.savedPage = this.canvas.currentPage;
    this.savedLeftCommand = this.canvas.getLeftCommand();
    this.savedRightCommand = this.canvas.getRightCommand();
    this.canvas.setLeftCommand(null);
    this.canvas.setRightCommand(News.cancelCommand);
    this.canvas.currentPage = this;
    wakeUp();
  }

  /**
   * Leaving the bar puts back the saved soft keys and stops the animation. While shown, the bar is
   * currentPage, so the empty handlers below discard every key and command.
   */
  public void clearImages() {
    hide();
  }

  public void handleCommand(Command cmd) {}

  public void handleKey(int key) {}

  public void buildMenu(CommandMenu menu) {}

  /**
  * Lets the animation loop in run() continue
  */
  private synchronized void wakeUp() {
    // Set before notify() so the loop in run() sees true once it leaves wait().
    this.running = true;
    this.notify();
  }

  /**
  * Moves the band edges one step, switching direction at either end of the groove
  */
  private void advance() {
    if (this.expanding) {
      this.prevFront = this.frontEdge;
      this.prevBack = this.backEdge;
      this.backEdge += this.step;
      if (this.backEdge > this.barEnd) this.backEdge = this.barEnd;
      // The trailing edge moves only once the leading edge passes barStart + lead (70). At 75 the
      // trailing edge steps to 25, a gap of 50 px.
      if (this.backEdge > this.barStart + this.lead) {
        this.frontEdge += this.step;
      }

      // The band reverses once the trailing edge catches the leading edge, which is clamped at
      // barEnd.
      if (this.frontEdge < this.backEdge) return;

      this.expanding = false;
      // Undo the last step and point the prev values at barEnd for the reverse pass.
      this.backEdge = this.prevBack;
      this.frontEdge = this.prevFront;
      this.prevBack = this.barEnd;
      this.prevFront = this.barEnd;
      if (NewsScreen.fastMode == 0) {
        return;
      }
    }
    this.prevFront = this.frontEdge;
    this.prevBack = this.backEdge;
    this.frontEdge -= this.step;
    if (this.frontEdge < this.barStart) this.frontEdge = this.barStart;
    // This mirrors the expanding phase: backEdge follows only once frontEdge drops below barEnd -
    // lead (105).
    if (this.frontEdge < this.barEnd - this.lead) this.backEdge -= this.step;
    // frontEdge is clamped at barStart, so this fires when backEdge comes down to it.
    if (this.frontEdge >= this.backEdge) {
      this.expanding = true;
      this.frontEdge = this.prevFront;
      this.backEdge = this.prevBack;
      this.prevBack = this.barStart;
      this.prevFront = this.barStart;
    }
  }

  public void hide() {
    // run() parks in wait() at its next loop check; the thread itself never ends.
    this.running = false;
    this.canvas.setLeftCommand(this.savedLeftCommand);
    this.canvas.setRightCommand(this.savedRightCommand);
    this.canvas.currentPage = this.savedPage;
  }

  public void run() {
    while (true) {

      // Re-check running after every wake, since wait() can also return on an interrupt.
      while (!this.running) {
        try {
          synchronized (this) {
            // Checked again under the lock, so a notify from show() after the loop check is not
            // lost.
            if (!this.running) this.wait();
          }
        } catch (InterruptedException e) {
        }
      }

      this.advance();
      this.canvas.repaint();
      try {
        // At 100 ms per step, the band moves 5 px a tick, or 50 px a second.
        Thread.sleep(100);
      } catch (InterruptedException e2) {
      }
    }
  }

  public void paint(Graphics graphics) {
    int fastOn = NewsScreen.fastMode;
    int grey = 90;
    graphics.setColor(AppConfig.WHITE);
    graphics.fillRect(this.left, this.top, this.width, this.height);
    graphics.setColor(AppConfig.BLACK);
    graphics.drawRect(this.left, this.top, this.width, this.height);

    // Shadow lines along the right and bottom edges
    boolean checkFirst = fastOn == 0;
    // With fastOn set, the first pass skips the bound check
    for (int i = 0; !checkFirst || i < this.border; ++i) {
      checkFirst = true;
      graphics.drawLine(this.left + this.width + i + 1, this.top + this.border, this.left + this.width + i + 1, this.top + this.height + this.border);
      graphics.drawLine(this.left + this.border, this.top + this.height + i + 1, this.left + this.border + this.width, this.top + this.height + i + 1);
    }

    // Message text, then the rounded groove the band runs inside
    graphics.setColor(AppConfig.BLACK);
    graphics.setFont(News.boldSmallFont);
    // The text is centred on the screen width with its top at top + 23.
    graphics.drawString(this.connectingMessage, this.canvas.getWidth() >> 1, this.top + 23, Graphics.HCENTER | Graphics.TOP);
    graphics.setColor(AppConfig.WHITE);
    // The groove box spans x 18..156 around the band range 20..155, with arcs of (4 + 3) / 2 = 3
    // px.
    graphics.fillRoundRect(this.insetX + this.left - 2, this.insetY + this.top - 2, this.barWidth + 3, this.barHeight + 3, (this.barHeight + 3) / 2, (this.barHeight + 3) / 2);
    graphics.setColor(AppConfig.BLACK);
    graphics.drawRoundRect(this.insetX + this.left - 2, this.insetY + this.top - 2, this.barWidth + 3, this.barHeight + 3, (this.barHeight + 3) / 2, (this.barHeight + 3) / 2);

    // Erase what is left of the band from the previous step
    graphics.setColor(AppConfig.WHITE);
    if (this.expanding) {
      // The trailing edge moved right; clear the strip it left between prevFront and frontEdge.
      graphics.fillRect(this.prevFront, this.insetY + this.top, this.frontEdge - this.prevFront, this.barHeight);
      if (fastOn != 0) {
        graphics.fillRect(this.prevBack, this.insetY + this.top, this.backEdge - this.prevBack, this.barHeight);
      }
    } else {
      graphics.fillRect(this.prevBack, this.insetY + this.top, this.backEdge - this.prevBack, this.barHeight);
    }

    // Paint the band between the two edges
    graphics.setColor(AppConfig.topBarColor);
    graphics.fillRect(this.frontEdge, this.insetY + this.top, this.backEdge - this.frontEdge, this.barHeight);
    this.canvas.paintSoftKeys(graphics);

    if (News.requestCount != 0) {
      NewsScreen.fastMode = fastOn + 1;
    }
  }
}
