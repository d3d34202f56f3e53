/*
 * Command handler that answers an incoming chat request and then opens a chat screen for it.
 */
package unnamed;

import core.ChatUtil;
import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ChatCommandListener implements CommandListener {

	private final String contactId;
	private final char transport;
	private final String extra;
	private final Displayable screen;

	ChatCommandListener(
			ServerMessageHandler server, String contactId, char transport, String extra, Displayable screen) {
		this.contactId = contactId;
		this.transport = transport;
		this.extra = extra;
		this.screen = screen;
	}

	public final void commandAction(Command command, Displayable currentD) {
		// The answer is true only when the OK command fired; any other command sends false.
		IMLoader.getAppState().sendAnswer(
				contactId, transport,
				command == OkCommand.OK, extra);
		// When ChatUtil finds an existing chat for this transport, extra and contact, the stored screen
		// is shown instead of a new one.
		if (ChatUtil.openExisting(transport, extra, contactId)) {
			IMLoader.show(screen);
			return;
		}
		// The title reads "[<transport name>] - <chat title text>".
		ChatScreen chat = new ChatScreen("[" + AppState.transportName(transport) + "] - "
				+ StringTable.get(StringTable.chatTitle), transport);

		chat.setRecipient(contactId);
		IMLoader.show(chat);
	}
}
