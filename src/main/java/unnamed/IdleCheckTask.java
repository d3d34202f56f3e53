/*
 * Timer task that forces a socket reconnect when no frame has arrived for too long;
 * SocketGateClient.start() passes the same client as both arguments.
 */
package unnamed;

import java.util.Date;
import java.util.TimerTask;

final class IdleCheckTask extends TimerTask {

	private SocketGateClient owner = null;
	private final SocketGateClient parent;

	public IdleCheckTask(SocketGateClient parent, SocketGateClient owner) {
		this.parent = parent;
		this.owner = owner;
	}

	/**
	 * Reconnects when nothing was received for longer than the poll interval
	 * plus two minutes.
	 */
	public final void run() {
		System.out.println(SocketGateClient.getLastActivity(parent));
		// The threshold is poll interval + 120000 ms: with a 300000 ms interval, a gap over 420000
		// ms triggers the reconnect. Resetting lastActivity makes the next check measure from now.
		if ((new Date()).getTime() - SocketGateClient.getLastActivity(parent) > (SettingsScreen.pollIntervalMs + (2 * 60 * 1000))) {
			owner.closeConnection();
			parent.restart();
			SocketGateClient.setLastActivity(parent, (new Date()).getTime());
		}
	}

}
