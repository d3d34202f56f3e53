package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/** A prompt with a text, OK and Cancel; its listener is set by the caller. */
public class InfoScreen extends Form {

  public InfoScreen(String title, String text) {
    super(title);
    append(text);
    addCommand(OkCommand.OK);
    addCommand(new Command(StringTable.get(StringTable.CANCEL), IMLoader.cancelCommandType, 2));
  }
}
