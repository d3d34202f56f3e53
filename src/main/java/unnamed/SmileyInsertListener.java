/*
 * Turns a pick on the smiley grid into text at the chat box caret. onSelect maps the grid index to
 * a text emoticon with a trailing space and inserts it only if the box's maximum size still holds.
 * It then returns to the chat box, with an error alert when the text would not fit. commandAction
 * treats the grid's shared Select command as a pick on the current grid and any other command as
 * going back.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Listener used for the command listener of the smiley dialog.
 */
final class SmileyInsertListener implements CommandListener, IndexListener {
    private final ChatTextBox chatBox;

    SmileyInsertListener(ChatTextBox chatBox) {
        this.chatBox = chatBox;
    }

    public final void onSelect(int smiley) {
        TextBox tb = chatBox;
        boolean tooLarge = false;
        String smileyString = "";
        
        // Cases follow the order in which ChatTextBox adds the images; an index outside 0 to 8
        // leaves the text empty.
        switch (smiley) {
        	case 0:
        		smileyString = ":-) ";
        		break;
        	case 1:
        		smileyString = ":-D ";
        		break;
        	case 2:
        		smileyString = ":-( ";
        		break;
        	case 3:
        		smileyString = ";-) ";
        		break;
        	case 4:
        		smileyString = ":-P ";
        		break;
        	case 5:
        		smileyString = ":'( ";
        		break;
        	case 6:
        		smileyString = ":-$ ";
        		break;
        	case 7:
        		smileyString = ":@ ";
        		break;
        	case 8:
        		smileyString = ":-O ";
        		break;
        }
        
        // The check uses the whole current string length, so a smiley that would overflow is
        // dropped entirely rather than cut.
        if ((tb.getString().length() + smileyString.length()) > tb.getMaxSize()) {
            tooLarge = true;
        } else {
            tb.insert(smileyString, tb.getCaretPosition());
        }

        IMLoader.setCurrent(chatBox);

        if (tooLarge) {
            IMLoader.showAlert(StringTable.get(StringTable.ERROR), StringTable.format(StringTable.TEXT_TOO_LONG, "140"), null, AlertType.ERROR, 3000, chatBox);
        }
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(
     *      javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == ImageGrid.selectCommand) {
            ImageGrid.getInstance().notifyListeners();
        } else {
            IMLoader.setCurrent(chatBox);
        }
    }
}
