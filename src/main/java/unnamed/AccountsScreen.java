/*
 * Lists one entry per letter of LETTERS, named by AppState.transportName and labelled with the
 * transport's state. Choosing an entry fills a form with its kept login and password. OK stores
 * them through AppConfig, marks the transport pending and enqueues its log-in line on the current
 * gate client.
 */
package unnamed;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * The IM accounts with their authorization state; selecting one asks for its login and password,
 * and OK logs that transport in.
 */
public final class AccountsScreen extends List implements CommandListener {
  private static final String LETTERS = "IAJMYGFT";
  private final Command backCommand = new Command(StringTable.get(StringTable.BACK), IMLoader.backCommandType, 2);
  private final Command okCommand = new Command(StringTable.get(StringTable.OK), IMLoader.okCommandType, 1);
  private final Form form = new Form("");
  private final TextField loginField = new TextField("Login:", "", 64, TextField.ANY);
  private final TextField passwordField = new TextField("Password:", "", 64, TextField.PASSWORD);
  private char transport;

  public AccountsScreen() {
    super("Accounts", List.IMPLICIT);
    addCommand(backCommand);
    setCommandListener(this);
    form.append(loginField);
    form.append(passwordField);
    form.addCommand(okCommand);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    reload();
  }

  public synchronized void reload() {
    // Rebuilding with one empty entry per letter keeps each list index equal to the letter's
    // position, which refresh and commandAction rely on.
    deleteAll();
    for (int i = 0; i < LETTERS.length(); i++) {
      append("", null);
    }
    refresh();
  }

  /** Sets each entry to its transport's name and state. */
  public synchronized void refresh() {
    Hashtable states = AppState.getAuthStates(IMLoader.getAppState());
    for (int i = 0; i < size(); i++) {
      Character tr = new Character(LETTERS.charAt(i));
      String state;
      // An authorization state reported by the gate wins over pending; a transport in neither
      // table shows as not logged in.
      if (states.containsKey(tr)) {
        state = Contact.statusName(((Byte) states.get(tr)).byteValue());
      } else if (IMLoader.getAppState().pendingTransports.contains(tr)) {
        state = "connecting";
      } else {
        state = "not logged in";
      }
      set(i, AppState.transportName(tr.charValue()) + ": " + state, null);
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      // Back from the form returns to this list; back from the list goes to the main menu.
      IMLoader.show(d == form ? (Displayable) this : IMLoader.getMainScreen());
    } else if (c == okCommand) {
      Hashtable params = AppConfig.getTransportParams(transport);
      params.put("login", loginField.getString());
      params.put("pwd", passwordField.getString());
      AppConfig.setTransportParams(transport, params);
      IMLoader.getAppState().pendingTransports.addElement(new Character(transport));
      // A status of -1 leaves the st part out of the log-in line.
      IMLoader.getConnection().enqueue(IMLoader.getAppState().transportLine(transport, (byte) -1));
      SessionTimers.getInstance().setState(transport, 3);
      refresh();
      IMLoader.show(this);
    } else if (getSelectedIndex() >= 0) {
      transport = LETTERS.charAt(getSelectedIndex());
      Hashtable params = AppConfig.getTransportParams(transport);
      form.setTitle(AppState.transportName(transport));
      // The fields show the kept values, or stay empty for a transport never set up.
      loginField.setString(params.containsKey("login") ? (String) params.get("login") : "");
      passwordField.setString(params.containsKey("pwd") ? (String) params.get("pwd") : "");
      IMLoader.show(form);
    }
  }
}
