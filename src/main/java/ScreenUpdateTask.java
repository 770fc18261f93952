import java.util.TimerTask;

/**
 * Timer task that passes News.menuCommand to the splash screen's handleCommand().
 */
class ScreenUpdateTask extends TimerTask {
  private final SplashScreen owner;

  ScreenUpdateTask(SplashScreen owner) {
    this.owner = owner;
  }


  /**
   * Runs on the Timer's background thread, outside the UI event thread.
   */
  public void run() {
    owner.handleCommand(News.menuCommand);
  }
}
