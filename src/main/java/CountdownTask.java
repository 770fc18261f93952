import java.util.TimerTask;

/**
 * Countdown tick for ExitScreen: decrements the countdown and repaints the main canvas;
 * once it runs out, clears the busy flag, calls scheduleCloseTimer() and cancels itself.
 */
class CountdownTask extends TimerTask {
  private final ExitScreen owner;

  CountdownTask(ExitScreen owner) {
    this.owner = owner;
  }


  public void run() {
    owner.countdown--;
    // cancel() stops only later runs, so the repaint below still shows the negative countdown
    // once.
    if (owner.countdown < 0) {
      NetworkClient.busy = false;
      owner.scheduleCloseTimer();
      this.cancel();
    }
    ExitScreen.getNews(owner).mainCanvas.repaint();
    ExitScreen.getNews(owner).mainCanvas.serviceRepaints();
  }
}
