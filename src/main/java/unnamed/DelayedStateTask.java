/*
 * Timer task that, unless disarmed before it fires, moves its transport back to state 2 in the
 * shared session timers.
 */
package unnamed;

import java.util.TimerTask;

final class DelayedStateTask extends TimerTask {
  private char transport;

  private boolean disarmed;

  private final SessionTimers timers;

  public DelayedStateTask(SessionTimers timers, char transport) {
    this.timers = timers;
    this.disarmed = false;
    this.transport = transport;
  }

  public final void run() {
    if (this.disarmed) {
      return;
    }
    this.timers.setState(this.transport, 2);
  }

  public final void disarm() {
    this.disarmed = true;
  }
}
