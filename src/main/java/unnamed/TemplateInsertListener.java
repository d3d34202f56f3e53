/*
 * Turns a pick in the template list into canned text inserted at the chat box caret, then returns
 * to the chat box. When the result would exceed the box's maximum size, it shows an alert and
 * inserts nothing. Back returns to the chat box, and Select is forwarded to the current template
 * list as a press of its FIRE key code.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Listener used for the command listener of the template dialog.
 */
final class TemplateInsertListener implements CommandListener, IndexListener {
    private final ChatTextBox chatBox;

    TemplateInsertListener(ChatTextBox chatBox) {
        this.chatBox = chatBox;
    }

    public final void onSelect(int template) {
        TextBox tb = chatBox;
        boolean tooLarge = false;
        String templateText = "";
        
        // Indices follow the item order in ChatTextBox; any other index leaves the text empty, so
        // nothing visible is inserted.
        switch (template) {
        	case 0:
        		templateText = "Hello! How are you? ";
        		break;
        	case 1:
        		templateText = "Bye! See you later. ";
        		break;
        	case 2:
        		templateText = "Excuse me, I'm busy now. Call you later. ";
        		break;
        }
        
        if ((tb.getString().length() + templateText.length()) > tb.getMaxSize()) {
            tooLarge = true;
        } else {
            tb.insert(templateText, tb.getCaretPosition());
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
        if (c == ChatTextBox.getBackCommand(chatBox)) {
            IMLoader.setCurrent(chatBox);
        } else if (c == ChatTextBox.getSelectCommand(chatBox)) {
            // The list is fetched through the chat box, so it is the one most recently built by
            // the Templates command; commands other than Back and Select do nothing.
            ChatTextBox.getTemplateList(chatBox).keyPressed(ChatTextBox.getTemplateList(chatBox).getKeyCode(Canvas.FIRE));
        }
    }
}
