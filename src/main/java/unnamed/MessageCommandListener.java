/*
 * Command handler for a received message prompt in which OK opens a chat with the stored contact.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageCommandListener implements CommandListener {

	private Contact contact = null;

	public MessageCommandListener(
			ServerMessageHandler server, Contact contact) {
		this.contact = contact;
	}

	public final void commandAction(Command c, Displayable d) {
		// The chat takes its transport and recipient id from the stored Contact and is titled
		// "[<transport name>] - <chat title text>"; any other command returns to the message screen.
		if (c == OkCommand.OK) {
			ChatScreen chat = new ChatScreen("[" + AppState.transportName(contact.getTransport()) + "] - "
					+ StringTable.get(StringTable.chatTitle), contact.getTransport());
			chat.setRecipient(contact.getId());
			IMLoader.show(chat);
		} else {
			IMLoader.show(IMLoader.getMessageScreen());
		}
	}
}
