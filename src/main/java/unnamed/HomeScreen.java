/*
 * An implicit list whose listener switches on the selected row, not on the command, to log in,
 * open the contacts, accounts or messages screens, show settings, or exit. refresh and reload set
 * the title from the connection state, and showActivity shows a ticker while work is in progress.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

/** The main menu. */
public final class HomeScreen extends List implements CommandListener {
  /**
   * commandAction matches these positions by index, so inserting or moving an entry shifts every
   * case below it.
   */
  private static final String[] ITEMS = {"Log in", "Contacts", "Accounts", "Messages", StringTable.get(StringTable.SETTINGS_TITLE), "Exit"};

  public HomeScreen() {
    super("Messenger", List.IMPLICIT, ITEMS, null);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
    switch (getSelectedIndex()) {
      case 0:
        // The flag is set before login() is called.
        IMLoader.getAppState().showAccountsAfterLogin = true;
        IMLoader.getMidlet().login();
        break;
      case 1:
        IMLoader.show(IMLoader.getRosterScreen());
        break;
      case 2:
        IMLoader.show(IMLoader.getAccountsScreen());
        break;
      case 3:
        IMLoader.show(IMLoader.getMessageScreen());
        break;
      case 4:
        SettingsScreen.show(this);
        break;
      // Index 5 ("Exit") lands here, and so does any other index outside 0..4.
      default:
        IMLoader.getMidlet().exit(true);
    }
  }

  /** Shows in the title whether the gate session is up. */
  public void refresh() {
    setTitle(IMLoader.getAppState().isConnected() ? "Messenger (online)" : "Messenger");
  }

  public void reload() {
    refresh();
  }

  public void showActivity(boolean busy) {
    // Passing null removes the ticker.
    setTicker(busy ? new Ticker("...") : null);
  }
}
