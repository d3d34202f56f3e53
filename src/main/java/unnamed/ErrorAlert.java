package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;

/** An error alert over the current screen. */
final class ErrorAlert {

  ErrorAlert(byte code, String text) {
    IMLoader.showAlert(StringTable.get(StringTable.ERROR) + " " + code, text, null, AlertType.ERROR, -2, null);
  }
}
