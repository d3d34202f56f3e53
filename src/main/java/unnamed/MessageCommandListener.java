/*
 * Command handler for a received message prompt in which OK opens a chat with the stored contact.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MessageCommandListener implements CommandListener {

	private Contact message = null;

	public MessageCommandListener(
			ServerMessageHandler server, Contact message) {
		this.message = message;
	}

	public final void commandAction(Command c, Displayable d) {
		// The chat takes its kind and recipient id from the stored Contact and is titled "[<kind
		// name>] - <chat title text>"; any other command returns to the message screen.
		if (c == OkCommand.OK) {
			StringBuffer title = new StringBuffer().append(
					"[");
			ChatScreen chat = new ChatScreen(title.append(
					AppState.transportName(message.getTransport())).append(
					"]").append(
					" - ").append(
					StringTable.get(StringTable.chatTitle)).toString(), message.getTransport());
			chat.setRecipient(message.getId());
			IMLoader.show(chat);
		} else {
			IMLoader.show(IMLoader.getMessageScreen());
		}
	}
}
