package unnamed;

import javax.microedition.lcdui.Canvas;

/** A canvas with the colours its theme sets: the background, its panels and the text. */
public abstract class ThemedCanvas extends Canvas {
  protected int backgroundColor = 0xFFFFFF;
  protected int panelColor = 0xFFFFFF;
  protected int foregroundColor = 0x000000;

  protected void setBackgroundColor(int color) {
    backgroundColor = color;
    panelColor = color;
  }

  protected void setForegroundColor(int color) {
    foregroundColor = color;
  }
}
