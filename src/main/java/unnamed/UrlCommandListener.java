/*
 * Command handler for a link prompt in which OK asks the platform to open the stored URL.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class UrlCommandListener implements CommandListener {

	private final Command okCommand;
	private final String url;

	UrlCommandListener(
			ServerMessageHandler server, Command okCommand, String url) {
		this.okCommand = okCommand;
		this.url = url;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			try {
				IMLoader.getMidlet().platformRequest(url);
			} catch (Exception exc) {
			}
			// The application exits after the request even when the request threw; any other
			// command returns to the main screen.
			IMLoader.getMidlet().exit(false);
		} else {
			IMLoader.show(IMLoader.getMainScreen());
		}
	}
}
