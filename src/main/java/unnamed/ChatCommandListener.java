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

	private final String target;
	private final char kind;
	private final String extra;
	private final Displayable screen;

	ChatCommandListener(
			ServerMessageHandler server, String target, char kind, String extra, Displayable screen) {
		this.target = target;
		this.kind = kind;
		this.extra = extra;
		this.screen = screen;
	}

	public final void commandAction(Command command, Displayable currentD) {
		// The answer is true only when the OK command fired; any other command sends false.
		IMLoader.getAppState().sendAnswer(
				target, kind,
				command == OkCommand.OK, extra);
		// When ChatUtil finds an existing chat for this kind, extra and target, the stored screen
		// is shown instead of a new one.
		if (ChatUtil.openExisting(kind, extra, target)) {
			IMLoader.show(screen);
			return;
		}
		// The title reads "[<kind name>] - <chat title text>".
		ChatScreen chat = new ChatScreen(new StringBuffer().append(
				"[").append(
				AppState.transportName(kind)).append(
				"]").append(
				" - ").append(
				StringTable.get(StringTable.chatTitle)).toString(), kind);

		chat.setRecipient(target);
		IMLoader.show(chat);
	}
}
