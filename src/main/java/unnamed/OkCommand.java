package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;

/** The OK command that prompts share, so their listeners can tell it from the other one. */
final class OkCommand {
  static final Command OK = new Command(StringTable.get(StringTable.OK), IMLoader.okCommandType, 1);
}
