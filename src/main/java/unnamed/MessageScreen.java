/*
 * Each received message appends one row and puts its sender at the same position in a parallel
 * vector. A selected row index therefore finds its sender, and a new chat screen addressed to that
 * contact opens. Back returns to the main screen.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The received messages, newest last; selecting one opens the chat with its sender. */
public final class MessageScreen extends List implements CommandListener {
  /**
   * Contacts kept index-aligned with the list rows. addMessage is synchronized so the row and its
   * sender are always added together.
   */
  private final Vector senders = new Vector();
  private final Command backCommand = new Command(StringTable.get(StringTable.BACK), IMLoader.backCommandType, 2);

  public MessageScreen() {
    super("Messages", List.IMPLICIT);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public synchronized void addMessage(Contact contact, String text) {
    append(contact.getName() + ": " + text, null);
    senders.addElement(contact);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      IMLoader.show(IMLoader.getMainScreen());
    } else if (getSelectedIndex() >= 0) {
      Contact contact = (Contact) senders.elementAt(getSelectedIndex());
      // A new chat screen is built on every selection; its title starts with the transport name in
      // brackets.
      ChatScreen chat = new ChatScreen("[" + AppState.transportName(contact.getTransport()) + "] - "
          + StringTable.get(StringTable.chatTitle), contact.getTransport());
      chat.setRecipient(contact.getId());
      IMLoader.show(chat);
    }
  }
}
