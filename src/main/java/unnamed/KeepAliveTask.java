/*
 * Timer task that sends a ping through the application state each time its timer fires.
 */
package unnamed;

import core.IMLoader;

import java.util.TimerTask;

final class KeepAliveTask extends TimerTask {
  KeepAliveTask(SessionTimers timers) {
  }

  public final void run() {
    IMLoader.getAppState().sendPing();
  }
}
