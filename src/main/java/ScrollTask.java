import java.util.TimerTask;

/**
 * Ticker animation task: advances tickerOffset each tick, wrapping at tickerBaseLength,
 * and repaints the ticker band.
 */
class ScrollTask extends TimerTask {
  private final NewsScreen owner;

  ScrollTask(NewsScreen owner) {
    this.owner = owner;
  }


  public void run() {
    NewsScreen.tickerOffset++;
    // Keeps the offset within 1..tickerBaseLength; with a length of 200, an offset of 201 wraps to
    // 1.
    if (NewsScreen.tickerOffset > NewsScreen.tickerBaseLength) {
      NewsScreen.tickerOffset -= NewsScreen.tickerBaseLength;
    }
    // Repaint only the ticker band.
    NewsScreen.canvas.repaint(0, NewsScreen.screenHeight - 38, NewsScreen.screenWidth, News.plainTinyFont.getHeight());
  }
}
