/*
 * Singleton that keeps a numeric state per transport and runs one shared keep-alive ping timer at
 * the pace of the highest state. State 1 runs no timer, state 2 uses the configured poll interval
 * and state 3 uses 30 seconds. State 3 is temporary: a delayed task on a separate timer moves the
 * transport back to 2 after 72 seconds, unless a newer setState replaces it first.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public final class SessionTimers {
  private static SessionTimers instance = null;

  private Timer keepAliveTimer = null;

  private Timer delayTimer = null;

  private Hashtable tasks = new Hashtable();

  private Hashtable states = new Hashtable();

  /**
   * The state the keep-alive timer currently runs at, where 1 means no timer is running.
   */
  private int mode = 1;

  private SessionTimers() {
    this.delayTimer = new Timer();
  }

  private final void scheduleKeepAlive(int newMode) {
    if (this.keepAliveTimer != null) {
      this.keepAliveTimer.cancel();
      this.keepAliveTimer = null;
    }
    this.mode = newMode;
    int interval;
    if (newMode == 3) {
      interval = 30000;
    } else {
      interval = SettingsScreen.pollIntervalMs;
    }
    this.keepAliveTimer = new Timer();
    this.keepAliveTimer.schedule(new KeepAliveTask(this), interval, interval);
  }

  public final void clearAll() {
    // Returns early when no keep-alive timer runs, which leaves stored states and delayed tasks
    // untouched.
    if (this.keepAliveTimer == null)
      return;
    for (Enumeration<TimerTask> enumeration = this.tasks.elements(); enumeration.hasMoreElements(); ) {
      TimerTask timerTask = enumeration.nextElement();
      timerTask.cancel();
    }
    this.tasks.clear();
    this.mode = 1;
    this.states.clear();

    this.keepAliveTimer.cancel();
    this.keepAliveTimer = null;
  }

  public final void setState(char transport, int state) {
    String key = "" + transport;

    // An earlier delayed task for the transport is disarmed as well as cancelled, so if it fires
    // after this point it does nothing.
    DelayedStateTask pendingTask = (DelayedStateTask) this.tasks.remove(key);
    if (pendingTask != null) {
      pendingTask.disarm();
      pendingTask.cancel();
    }

    if (state == 3) {
      // falls back to state 2 after 72 seconds
      DelayedStateTask delayedTask = new DelayedStateTask(this, transport);
      this.tasks.put(key, delayedTask);
      this.delayTimer.schedule(delayedTask, 72000L);
    } else if (state == 1) {
      IMLoader.getRosterScreen().setTransportStatus(transport, (byte) 6);
    }

    this.states.put(key, new Integer(state));

    updateMode();
  }

  // Switches the keep-alive timer to the highest state of all transports.
  private void updateMode() {
    // Starting at 1 means that no states, or only state 1 values, stop the keep-alive timer.
    // Dropping to 1 goes through clearAll, which also empties all stored states and delayed tasks.
    // Example: states 2 and 3 give 3, so pings run every 30 seconds.
    int highest = 1;
    for (Enumeration<Integer> enumeration = this.states.elements(); enumeration.hasMoreElements(); ) {
      int value;
      if ((value = enumeration.nextElement()) > highest) {
        highest = value;
      }
    }

    if (this.mode != highest) {
      switch (highest) {
        case 1:
          clearAll();
          break;
        case 2:
          scheduleKeepAlive(2);
          break;
        case 3:
          scheduleKeepAlive(3);
          break;
      }
    }
  }

  // Restarts the keep-alive timer at the current interval; the transports' states stay.
  public final void reconnect() {
    // In mode 3 the 30-second timer keeps running, and in mode 1 nothing is started.
    if (this.mode == 2) {
      scheduleKeepAlive(2);
    }
  }

  public static SessionTimers getInstance() {
    if (instance == null) {
      instance = new SessionTimers();
    }
    return instance;
  }
}
