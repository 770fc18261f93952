import java.util.TimerTask;

/**
 * Timer task for ExitScreen that calls exitWith(News.serverUrl).
 */
class DelayedActionTask extends TimerTask {
  private final ExitScreen owner;

  DelayedActionTask(ExitScreen owner) {
    this.owner = owner;
  }


  /**
   * Runs on the Timer's background thread, so exitWith is called from there.
   */
  public void run() {
    ExitScreen.getNews(owner).exitWith(News.serverUrl);
  }
}
