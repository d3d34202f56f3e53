/*
 * A list drawn on a canvas. addItem appends a label and an optional icon to parallel vectors.
 * paint draws a title row, then a window of at most rows entries that scrolls so the selection
 * stays visible. keyPressed moves the selection and, on fire, calls each registered IndexListener
 * with the selected index. reset clears the items and the selection but keeps the listeners.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list drawn on a canvas: up and down move the selection, fire tells the listeners its index. */
public final class TemplateList extends ThemedCanvas {
  private final String title;
  private final int rows;
  private final Vector labels = new Vector();
  /**
   * Holds an Image, or "" when there is no icon, so this vector stays index-aligned with labels;
   * paint tells the two apart with instanceof.
   */
  private final Vector icons = new Vector();
  private final Vector listeners = new Vector();
  private int selected = 0;

  public TemplateList(String title, int rows) {
    this.title = title;
    this.rows = rows;
  }

  public synchronized void reset() {
    labels.removeAllElements();
    icons.removeAllElements();
    selected = 0;
  }

  public synchronized void addItem(String label, String text, Image icon, Image selectedIcon, boolean marked) {
    labels.addElement(label);
    icons.addElement(icon != null ? (Object) icon : "");
  }

  public void addListener(IndexListener listener) {
    listeners.addElement(listener);
  }

  protected void paint(Graphics g) {
    Font font = Font.getDefaultFont();
    // Row height is the font height plus 2 pixels. Row 0 holds the title, so entries start at y =
    // h.
    int h = font.getHeight() + 2;
    g.setColor(backgroundColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(foregroundColor);
    g.drawString(title, 2, 0, Graphics.LEFT | Graphics.TOP);
    // Once the selection passes the first rows, the window scrolls so the selection is its last
    // row. With rows 4 and selected 6, first is 3 and entries 3..6 are shown; with selected 2,
    // first is 0.
    int first = Math.max(0, selected - rows + 1);
    for (int i = first; i < labels.size() && i < first + rows; i++) {
      int y = (i - first + 1) * h;
      if (i == selected) {
        g.drawRect(0, y, getWidth() - 1, h - 1);
      }
      Object icon = icons.elementAt(i);
      int x = 2;
      if (icon instanceof Image) {
        g.drawImage((Image) icon, x, y + 1, Graphics.LEFT | Graphics.TOP);
        // The label moves right by the icon's width plus a 2-pixel gap.
        x += ((Image) icon).getWidth() + 2;
      }
      g.drawString((String) labels.elementAt(i), x, y + 1, Graphics.LEFT | Graphics.TOP);
    }
  }

  public void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == Canvas.UP && selected > 0) {
      selected--;
    } else if (action == Canvas.DOWN && selected < labels.size() - 1) {
      selected++;
    } else if (action == Canvas.FIRE && labels.size() > 0) {
      for (int i = 0; i < listeners.size(); i++) {
        ((IndexListener) listeners.elementAt(i)).onSelect(selected);
      }
    }
    // The canvas repaints after every key, even when the selection did not change.
    repaint();
  }
}
