/*
 * Routes commands from the settings Form to the shared SettingsScreen list. Back and Cancel bring
 * the list back. OK and Confirm are handed to the list's commandAction, which saves or resets the
 * settings. Every command then takes Confirm and Cancel off the Form.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SettingsCommandHandler implements CommandListener {

  private final SettingsScreen owner;

  SettingsCommandHandler(final SettingsScreen owner) {
    this.owner = owner;
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == SettingsScreen.getBackCommand(this.owner)
            || command == SettingsScreen.getCancelCommand(this.owner)) {
      IMLoader.setCurrent(SettingsScreen.peekInstance());
    } else if (command == SettingsScreen.getOkCommand(this.owner)
            || command == SettingsScreen.getResetCommand(this.owner)) {
      SettingsScreen.peekInstance().commandAction(command, displayable);
    }
    // This runs after any command, so Confirm and Cancel do not stay on the Form once the reset
    // page is left.
    SettingsScreen.getForm(this.owner).removeCommand(SettingsScreen.getResetCommand(this.owner));
    SettingsScreen.getForm(this.owner).removeCommand(SettingsScreen.getCancelCommand(this.owner));
  }
}
