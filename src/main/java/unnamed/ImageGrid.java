/*
 * Draws images in a grid on a full-screen canvas under a one-line title, and lets the user move a
 * highlight with arrow keys or pick a cell by tapping. Images are appended with addImage, and
 * setColumns and updateRows fix the layout. Selection moves wrap around the image list. Fire, a
 * tap, or the grid's Select command reached through getInstance all end in notifyListeners, which
 * passes the highlighted index to every registered IndexListener. The most recently constructed
 * grid is kept in a static field so command handlers can reach it.
 */
package unnamed;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom table component. Can be used as standalone screen.
 */
public final class ImageGrid extends ThemedCanvas {

    /**
     * Screen size is captured once in the constructor; paint and pointerPressed use these values,
     * not the current size.
     */
    private int width;
    private int height;
    private int cellSize;
    /**
     * Zero until setColumns is called, and paint divides by it, so setColumns must run before the
     * grid is shown.
     */
    private int columns;
    private int rows = 1;
    /**
     * Row counter used by the up and down keys; see keyPressed.
     */
    private int page = 0;
    /**
     * Index into images of the highlighted cell; it starts at 0 and selection moves keep it in
     * range by wrapping.
     */
    private int selectedIndex;

    private String title = "";

    /**
     * Datastructure of the table
     */
    private Vector images;

    private int selectionColor = 0xFDFACD;
    private int borderColor = 0x000000;

    private Vector listeners = new Vector();

    /**
     * Title line height from the small bold font; the separator line and the grid background start
     * below it.
     */
    private int headerHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();

    private Painter painter = null;
    
    /**
     * Shared by every grid, so SmileyInsertListener can recognise it by identity.
     */
    public static final Command selectCommand = new Command("Select", IMLoader.actionCommandType, 1);
    
    /**
     * Set by each constructor call, so it refers to the latest grid built.
     */
    private static ImageGrid instance;

    /**
     * Creates a new table
     */
    public ImageGrid(String title, int cellSize) {
        super();
        
        instance = this;

        serviceRepaints();

        this.title = title;
        // fixed cell size; the argument is not used
        this.cellSize = 25;

        applyTheme(0);

        width = getWidth();
        height = getHeight();

        selectedIndex = 0;
        page = 0;

        images = new Vector();

        addCommand(selectCommand);
    }
    
    public static ImageGrid getInstance() {
    	// With no grid yet, a new empty one is built, and its constructor stores it in instance.
    	if (instance == null) return new ImageGrid("", 25);
    	else return instance;
    }

    /**
     * Applies the given theme to the component
     */
    private void applyTheme(int theme) {
        // Four themes are known, and any other number leaves the colors as they were. Only theme 0
        // is applied in this code, from the constructor and showNotify.
        if (theme == 0) {
            setBackgroundColor(0x000000);
            this.borderColor = 0x000000;
            this.selectionColor = 0xFDFACD;
            setForegroundColor(0xFFFFFF);
        } else if (theme == 1) {
            setBackgroundColor(0x4A854A);
            this.borderColor = 0xFFFFFF;
            this.selectionColor = 0x4A854A;
            setForegroundColor(0xFFFFFF);
        } else if (theme == 2) {
            setBackgroundColor(0x3C67F5);
            this.borderColor = 0xFFFFFF;
            this.selectionColor = 0x3C67F5;
            setForegroundColor(0xFFFFFF);
        } else if (theme == 3) {
            setBackgroundColor(0x3C67F5);
            this.borderColor = 0xCBCACF;
            this.selectionColor = 0x2D3A74;
            setForegroundColor(0x2D3A74);
        }
    }

    /**
     * Add an item to the table
     */
    protected final synchronized void addImage(Image image) {
        images.addElement(image);
        repaint();
    }

    /**
     * Sets the number of columns; always three, the argument is not used
     */
    public final void setColumns(int n) {
        columns = 3;
    }

    public final synchronized void updateRows(int maxcolumn) {
        // Counts the rows that fit at the small bold font height plus 5 pixels each, capped at 3.
        // Example: height 300 and font height 15 give 300/20 = 15, so rows is 3; height 40 with
        // the same font gives 2.
        int maxRows = getHeight()/(5 + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight());
        rows = Math.min(3, maxRows);
    }

    protected final void showNotify() {
        // The theme is reapplied each time the grid is shown.
        applyTheme(0);
        repaint();
    }

    /**
     * Paints the component
     */
    public final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.setColor(this.foregroundColor);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.drawString(this.title, 2, 1, Graphics.LEFT | Graphics.TOP);

        g.drawLine(0, headerHeight + 1, width, headerHeight + 1);

        // Background of the grid area
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(panelColor);
        g.fillRect(0, headerHeight, width, height - headerHeight);

        // Image i sits in column i % columns and row i / columns, centered in its cell. Example:
        // width 240 and 3 columns give cells 80 wide; image 4 is at x 80, and the 25-pixel
        // selection square starts at x 80 + (80 - 25) / 2 = 107.
        int cellWidth = width / columns;
        int cellHeight = height / this.rows;
        for (int i = 0; i < images.size(); i++) {
            int x = (i % columns) * cellWidth;
            int y = (i / columns) * cellHeight;

            if (i == selectedIndex) {
                g.setColor(selectionColor);
                g.fillRect(
                        x + ((width / columns) - cellSize) / 2,
                        y + ((height /  this.rows) - cellSize) / 2,
                        cellSize,
                        cellSize);
                g.setColor(borderColor);
                g.drawRect(
                        x + ((width / columns) - cellSize) / 2,
                        y + ((height /  this.rows) - cellSize) / 2,
                        cellSize,
                        cellSize);
            }

            g.drawImage((Image) images.elementAt(i), x + cellWidth / 2, y + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        }

        g.setColor(0);

        // Paint horizontal grid
        int d = height / 3;
        // Lines are drawn in pairs two pixels apart around each third of the full height and
        // width, whatever the rows and columns are.
        g.drawLine(0, 1, width, 1);
        g.drawLine(0, d - 1, width, d - 1);
        g.drawLine(0, d + 1, width, d + 1);
        g.drawLine(0, 2 * d - 1, width, 2 * d - 1);
        g.drawLine(0, 2 * d + 1, width, 2 * d + 1);
        g.drawLine(0, 3 * d - 1, width, 3 * d - 1);

        // Paint vertical grid
        d = width / 3;
        g.drawLine(0, 1, 0, height);
        g.drawLine(d - 1, 1, d - 1, height);
        g.drawLine(d + 1, 1, d + 1, height);
        g.drawLine(2 * d - 1, 1, 2 * d - 1, height);
        g.drawLine(2 * d + 1, 1, 2 * d + 1, height);
        g.drawLine(3 * d + 1, 1, 3 * d + 1, height);
    }

    /**
     * Helper method to simulate the tables selection by forward and backward
     * key presses
     */
    private void moveSelection(int n) {
        // Steps one cell at a time so the index wraps past either end. Example: with 9 images,
        // index 7 and n = 3 step through 8 and 0 to 1.
        if (n < 0) {
            for (int i = 0; i < -n; i++) {
                selectPrevious();
            }
        } else if (n > 0) {
            for (int i = 0; i < n; i++) {
                selectNext();
            }
        }
    }

    private void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        } else {
            // Going back from the first image wraps to the last.
            selectedIndex = images.size() - 1;
        }
    }

    private void selectNext() {
        if (selectedIndex < images.size() - 1) {
            selectedIndex++;
        } else {
            selectedIndex = 0;
        }
    }

    public final void addListener(IndexListener listener) {
        if (listener == null) {
            return;
        }

        listeners.addElement(listener);
    }

    /**
     * Handles user input
     */
    public final synchronized void keyPressed(int k) {
        // Keys are read as game actions, plus three raw codes; with fewer than two images the
        // arrows are ignored.
        int action = getGameAction(k);

        // -38, -39 and -42 are device-specific key codes
        if (action == Canvas.DOWN) {
            if (images.size() <= 1) {
                return;
            }

            // When page equals the count of full rows and a partial row exists, the selection
            // moves back a row instead of forward. Both branches increase page.
            if (page == (images.size() / columns) && (images.size() % columns) > 0) {
                page++;
                moveSelection(-columns);
            } else {
                page++;
                moveSelection(columns);
            }

            repaint();
        }  else if (action == Canvas.UP) {
            if (images.size() <= 1) {
                return;
            }

            // Above page 0 the selection moves up one row without lowering page. At page 0 it
            // jumps to the last image, and page becomes ceil(size / columns); for example, 8
            // images in 3 columns give page 3.
            if (page > 0) {
                moveSelection(-columns);
            } else {
                selectedIndex = images.size() - 1;
                page = images.size() / columns;
                if (images.size() % columns > 0) page++;
            }

            repaint();
        }  else if (action == Canvas.LEFT || k == -38) {
            if (images.size() <= 1) {
                return;
            }
            selectPrevious();
            repaint();
        }  else if (action == Canvas.RIGHT || k == -39) {
            if (images.size() <= 1) {
                return;
            }
            selectNext();
            repaint();
        } else if (action == Canvas.FIRE || k == -42) {
            notifyListeners();
        }
    }

    public final void keyRepeated(int k) {
        // Holding a key repeats its press action.
        keyPressed(k);
    }

    public final void keyReleased(int k) {
        if (getGameAction(k) != Canvas.DOWN) {
            getGameAction(k);
        }
    }

    public final String toString() {
        return "GTable";
    }

    public final void notifyListeners() {
    	// An empty grid sends nothing; otherwise each listener, in the order added, gets the
    	// highlighted index.
    	if (images.size() <= 0) return;
        for (int i = 0; i < listeners.size(); ++i) {
            ((IndexListener) listeners.elementAt(i)).onSelect(selectedIndex);
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Select new item on table
        int index = 3*(y/(height/3))+(x/(width/3));
        // The index maps the tap onto a fixed 3 by 3 layout over the whole screen. Example: on a
        // 240 by 300 screen, a tap at (170, 120) gives row 120/100 = 1 and column 170/80 = 2, so
        // index 5. Taps past the last image are ignored.
        if (index >= images.size()) {
            return;
        }
        // Moving by the difference lands the selection on the tapped index, and listeners are
        // notified at once, so a tap both selects and picks.
        moveSelection(index-selectedIndex);
        repaint();
        notifyListeners();
    }
}
