import java.util.TimerTask;

/**
 * Timer task that calls refreshView() on the news screen on each tick.
 */
class PollTask extends TimerTask {
  private final NewsScreen owner;

  PollTask(NewsScreen owner) {
    this.owner = owner;
  }


  /**
   * Runs on the Timer's background thread, not the UI event thread.
   */
  public void run() {
    this.owner.refreshView();
  }
}
