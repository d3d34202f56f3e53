/*
 * Callback that draws onto the Graphics context it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Painter {

    public abstract void paint(Graphics g);

}
