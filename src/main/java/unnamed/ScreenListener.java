/*
 * Turns gate events into updates of the shared contact list, conversations and history, then
 * refreshes the screens that show them. Failures, errors and SMS or credit lines become alerts.
 * Every handler reaches its data and screens through IMLoader's shared getters, so those must be
 * set up before events arrive.
 */
package unnamed;

import core.Group;
import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

/** Keeps the contact list, the conversations and the screens up to date with the gate's events. */
final class ScreenListener extends ProtocolListener {

  public void authorizationChanged(char transport, byte status, String details) {
    SessionTimers.getInstance().setState(transport, 3);
    IMLoader.getRosterScreen().transportConnected(transport);
  }

  public void loginFailed(char transport, String reason) {
    // The transport is removed from the pending set, matched by Character value, before the
    // accounts screen is refreshed, so the refreshed screen is built without it.
    IMLoader.getAppState().pendingTransports.removeElement(new Character(transport));
    IMLoader.getAccountsScreen().refresh();
    // The gate's reason is shown when given; otherwise "Log-in to X failed." is shown with the
    // transport's name.
    IMLoader.showNotice(StringTable.get(StringTable.ERROR),
        reason != null ? reason : StringTable.format(StringTable.transportFailed, AppState.transportName(transport)),
        null, AlertType.ERROR, -2, null);
  }

  public void contactAdded(Contact contact) {
    IMLoader.getRosterScreen().refresh();
  }

  public void contactRemoved(Contact contact) {
    // Removal goes by key, so it works even when the event carries a different Contact object from
    // the one listed.
    IMLoader.getContactList().remove(contact.getKey());
    IMLoader.getRosterScreen().refresh();
  }

  public void statusChanged(Contact contact) {
    // The event's contact is looked up by key and its status copied onto the listed one. An
    // unknown key changes nothing and skips the redraw, and the listed status text is kept when
    // the event brings none.
    Contact listed = IMLoader.getContactList().find(contact.getKey());
    if (listed != null) {
      listed.setStatus(contact.getStatus());
      if (contact.getStatusText() != null) {
        listed.setStatusText(contact.getStatusText());
      }
      IMLoader.getRosterScreen().refresh();
    }
  }

  /** A received message: into its conversation, the history and the message screen. */
  public void messageReceived(Contact contact, String time, String flags, String body) {
    // Direction byte 1 marks the message as received, both in the conversation and in the history
    // record.
    IMLoader.getConversationRegistry().getConversation(contact).addMessage((byte) 1, body);
    IMLoader.getHistory().addEntry(contact, (byte) 1, body);
    IMLoader.getMessageScreen().addMessage(contact, body);
    // No notice is shown while an InfoScreen prompt is current, so an open question stays visible.
    // The message is still stored and listed.
    if (!(IMLoader.getDisplay().getCurrent() instanceof InfoScreen)) {
      IMLoader.showNotice(StringTable.get(StringTable.newMessageTitle), contact.getName() + ": " + body,
          null, AlertType.INFO, IMLoader.alertTimeout, null);
    }
  }

  public void groupAdded(Group group) {
    IMLoader.getRosterScreen().refresh();
  }

  public void transportsLoaded(Hashtable transports) {
    IMLoader.getAccountsScreen().refresh();
  }

  public void errorReceived(String message) {
    IMLoader.showNotice(StringTable.get(StringTable.ERROR), message, null, AlertType.ERROR, -2, null);
  }

  public void smsStatus(String status, String credits) {
    info("SMS status: " + status + (credits != null ? ", credits: " + credits : ""));
  }

  public void creditsChanged(String credits) {
    info("Credits: " + credits);
  }

  public void smsPrice(String price) {
    info("SMS price: " + price + " credits");
  }

  private static void info(String text) {
    IMLoader.showNotice(StringTable.get(StringTable.infoTitle), text, null, AlertType.INFO, -2, null);
  }
}
