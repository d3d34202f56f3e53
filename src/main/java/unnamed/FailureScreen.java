/*
 * Builds a form titled by the failure kind, puts the reason in it as text and shows it at once;
 * whichever command is pressed, the listener returns to the main screen.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Shows that the connection failed, with its reason; OK returns to the main menu. */
public class FailureScreen extends Form implements CommandListener {
  private static final String[] TITLES = {"Error", "Connection failed", "Disconnected", "Gate error"};

  public FailureScreen(byte kind, String reason) {
    // A kind outside 0..3 falls back to the first title instead of throwing, so kind 5 gives
    // "Error" and kind 2 gives "Disconnected".
    super(TITLES[kind >= 0 && kind < TITLES.length ? kind : 0]);
    append(reason != null ? reason : "");
    addCommand(OkCommand.OK);
    setCommandListener(this);
    IMLoader.show(this);
  }

  /**
   * Kind 1 is used here, so the title is "Connection failed"; a null reason shows as an empty
   * form.
   */
  public FailureScreen(String reason) {
    this((byte) 1, reason);
  }

  public void commandAction(Command c, Displayable d) {
    IMLoader.show(IMLoader.getMainScreen());
  }
}
