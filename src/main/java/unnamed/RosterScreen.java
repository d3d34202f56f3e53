/*
 * Each refresh rebuilds the whole list, group by group: a "[name]" header row, then that group's
 * contacts with their status and optional status text. A parallel vector records what each row
 * stands for, the group name or the Contact, so a selection can tell headers from contacts.
 * setTransportStatus, transportConnected and contactListLoaded all end by calling refresh.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The contacts by group with their status; selecting one opens its chat. */
public final class RosterScreen extends List implements CommandListener {
  /**
   * Row i of the list maps to element i here: a String for a group header row, a Contact for a
   * contact row.
   */
  private final Vector shown = new Vector();
  private final Command backCommand = new Command(StringTable.get(StringTable.BACK), IMLoader.backCommandType, 2);

  public RosterScreen() {
    super("Contacts", List.IMPLICIT);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public synchronized void refresh() {
    // Both are cleared together so that list indexes and vector indexes stay aligned.
    deleteAll();
    shown.removeAllElements();
    Vector groups = IMLoader.getContactList().getGroups();
    for (int g = 0; g < groups.size(); g++) {
      String group = (String) groups.elementAt(g);
      append("[" + group + "]", null);
      shown.addElement(group);
      // The whole contact list is scanned once for each group, so the cost grows as groups times
      // contacts. A contact whose group is not among the groups is never shown.
      for (Enumeration e = IMLoader.getContactList().elements(); e.hasMoreElements(); ) {
        Contact contact = (Contact) e.nextElement();
        if (group.equals(contact.getGroup())) {
          // For name N, a status shown as "away" and status text "out", the row reads "N (away,
          // out)"; with no status text it reads "N (away)".
          append(contact.getName() + " (" + Contact.statusName(contact.getStatus())
              + (contact.getStatusText() != null ? ", " + contact.getStatusText() : "") + ")", null);
          shown.addElement(contact);
        }
      }
    }
  }

  /** Gives every contact of the transport the status, e.g. offline when it logs out. */
  public void setTransportStatus(char transport, byte status) {
    for (Enumeration e = IMLoader.getContactList().elements(); e.hasMoreElements(); ) {
      Contact contact = (Contact) e.nextElement();
      if (contact.getTransport() == transport) {
        contact.setStatus(status);
      }
    }
    // The list is redrawn once, after all matching contacts have been changed, not once for each
    // contact.
    refresh();
  }

  public void transportConnected(char transport) {
    refresh();
  }

  public void contactListLoaded() {
    refresh();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      IMLoader.show(IMLoader.getMainScreen());
      return;
    }
    int i = getSelectedIndex();
    // Header rows hold Strings and fail the instanceof test, so selecting a group header does
    // nothing.
    if (i >= 0 && i < shown.size() && shown.elementAt(i) instanceof Contact) {
      Contact contact = (Contact) shown.elementAt(i);
      ChatScreen chat = new ChatScreen("[" + AppState.transportName(contact.getTransport()) + "] - "
          + StringTable.get(StringTable.chatTitle), contact.getTransport());
      chat.setRecipient(contact.getId());
      IMLoader.show(chat);
    }
  }
}
