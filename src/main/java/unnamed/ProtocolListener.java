/*
 * Base class whose callbacks all do nothing, so a subclass overrides only the events it needs:
 * transport log-ins and failures, contacts, their status and messages, groups, errors, SMS status,
 * credits and price, and the loaded transports.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ProtocolListener {

	public void authorizationChanged(char transport, byte status, String details) {
	}

	public void loginFailed(char transport, String reason) {
	}

	public void contactAdded(Contact contact) {
	}

	public void contactRemoved(Contact contact) {
	}

	public void messageReceived(
			Contact contact, String time, String flags, String body) {
	}

	public void smsPrice(String price) {
	}

	public void statusChanged(Contact contact) {
	}

	public void groupAdded(core.Group group) {
	}

	public void errorReceived(String message) {
	}

	public void smsStatus(String status, String credits) {
	}

	public void creditsChanged(String credits) {
	}

	public void transportsLoaded(Hashtable transports) {
	}
}
