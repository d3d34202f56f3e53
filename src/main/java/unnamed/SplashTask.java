/*
 * Timer task for SplashCanvas. Its first run raises ticks to 1 and repaints, and its next run
 * dismisses the splash.
 */
package unnamed;

import java.util.TimerTask;

final class SplashTask extends TimerTask {

  private int ticks;
  private final SplashCanvas owner;

  SplashTask(final SplashCanvas owner) {
    this.ticks = 0;
    this.owner = owner;
  }

  public final void run() {
    if (this.ticks == 1) {
      SplashCanvas.dismissSplash(this.owner);
      return;
    }
    try {
      ++this.ticks;
    } catch (Exception ex) {}
    this.owner.repaint();
  }
}
