/*
 * Lets the user type a chat message to one contact and send it, from a menu of Send, Cancel,
 * Smileys and Templates. Choosing Smileys or Templates builds a fresh picker screen, and the
 * picker's listeners insert text at the caret and return to this box. On Send, getMessageText
 * trims the text, turns tabs into four spaces and may turn paragraph separators into newlines.
 * sendMessage then shows the return screen and hands the text to the contact's conversation, the
 * history and the messenger. The static accessors let the template listener reach this box's
 * private back and select commands and its template list.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text box used for chat input.
 */
public class ChatTextBox extends TextBox implements CommandListener {
    private Command sendCommand;
    private Command cancelCommand;
    private Command smileyCommand;
    private Command templatesCommand;
    private Command backCommand;
    private Command selectCommand;
    /**
     * Shown on Cancel and after Send, except when text conversion fails and getMessageText returns
     * null.
     */
    protected Displayable returnScreen;
    protected Contact contact;
    /**
     * Null until the Templates command is first chosen, and replaced by a new list each time.
     * TemplateInsertListener reads it through getTemplateList.
     */
    private TemplateList templateList;

    // UTF-8 encoding of the Unicode paragraph separator (U+2029)
    private final static int paragraphSeparatorBytes[] = {226, 128, 169};

    protected ChatTextBox(Displayable returnScreen, Contact contact,
            String title, int max) {
        // Starts empty with constraint 0 (any text) and at most max characters; the public
        // constructor passes 300.
        super(title, "", max, 0);

        this.returnScreen = returnScreen;
        this.contact = contact;

        sendCommand = new Command(StringTable.get(StringTable.SEND), IMLoader.actionCommandType, 10);
        cancelCommand = new Command(StringTable.get(StringTable.CANCEL), IMLoader.backCommandType, 20);
        smileyCommand = new Command(StringTable.get(StringTable.SMILEYS), IMLoader.actionCommandType, 30);
        templatesCommand = new Command(StringTable.get(StringTable.TEMPLATES), IMLoader.actionCommandType, 40);

        // Back and Select are never added to this box; they go on the smiley grid and the template
        // list. TemplateInsertListener compares incoming commands against these same objects.
        backCommand = new Command(StringTable.get(StringTable.CANCEL), IMLoader.backCommandType, 10);
        selectCommand = new Command("Select", IMLoader.actionCommandType, 1);

        
        addCommand(sendCommand);
        addCommand(cancelCommand);
        addCommand(smileyCommand);
        addCommand(templatesCommand);
        setCommandListener(this);
    }

    public ChatTextBox(Displayable returnScreen, Contact contact) {
        this(returnScreen, contact, StringTable.get(StringTable.MESSAGE));
    }

    private ChatTextBox(Displayable returnScreen, Contact contact, String title) {
        this(returnScreen, contact, title, 300);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
            sendMessage();
        } else if (c == cancelCommand) {
            IMLoader.setCurrent(returnScreen);
        } else if (c == smileyCommand) {
            //Display smiley list
            ImageGrid smileyList = new ImageGrid("", 25);
            // The grid is rebuilt on every choice, with setColumns called before it is shown. The
            // order of the nine images must match the index-to-text switch in
            // SmileyInsertListener.onSelect, where index 0 gives ":-) ".
            smileyList.setColumns(3);
            smileyList.updateRows(3);
            smileyList.addImage(ResourceLoader.loadImage("smiley_amused"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_laughing"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_sad"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_wink"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_tongueout"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_crying"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_ablush"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_wicked"));
            smileyList.addImage(ResourceLoader.loadImage("smiley_surprised"));
            smileyList.addCommand(backCommand);
            // Two separate listener instances: one handles Back and the grid's Select command, the
            // other receives the index picked by fire or tap.
            smileyList.setCommandListener(new SmileyInsertListener(this));
            smileyList.addListener(new SmileyInsertListener(this));
            
            IMLoader.setCurrent(smileyList);
        } else if (c == templatesCommand) {
        	templateList = new TemplateList(StringTable.get(StringTable.TEMPLATES), 5);
        	templateList.reset();
        	// Item order fixes the index that TemplateInsertListener.onSelect maps back to text,
        	// so both must change together.
        	templateList.addItem("Hello", "Hello! How are you? ", null, null, false);
        	templateList.addItem("Bye", "Bye! See you later. ", null, null, false);
        	templateList.addItem("I'm busy", "Excuse me, I'm busy now. Call you later. ", null, null, false);
        	templateList.addCommand(backCommand);
        	templateList.addCommand(selectCommand);
        	templateList.setCommandListener(new TemplateInsertListener(this));
        	templateList.addListener(new TemplateInsertListener(this));
        	
        	IMLoader.setCurrent(templateList);
        }
    }

    /**
     * Returns the trimmed message text, or null if it contains invalid symbols.
     */
    protected final String getMessageText() {
        String messageText = IMLoader.replaceAll(this.getString().trim(), String.valueOf('\t'), "    ");
        if (IMLoader.convertParagraphSeparators) {
            try {
                StringBuffer sb1 = new StringBuffer();
                int dlength = 0;
                byte byteArray[] = null;
                try {
                    // If UTF-8 encoding throws, the platform default encoding is used instead.
                    dlength = messageText.getBytes("UTF-8").length;
                    byteArray = messageText.getBytes("UTF-8");
                } catch (Exception bexp) {
                    dlength = messageText.getBytes().length;
                    byteArray = messageText.getBytes();
                }

                // i walks the bytes, j counts separator bytes matched in a row, and k is the char
                // index in messageText of the next char to copy. Example: "a", U+2029, "b" gives
                // bytes 61 E2 80 A9 62. Byte 61 copies "a" (k=1), the three separator bytes append
                // a newline (k=2), and 62 copies "b" (k=3), so the result is "a\nb".
                for (int i = 0, j = 0, k = 0; i < dlength; i++) {
                    if ((byteArray[i] & 255) == paragraphSeparatorBytes[j]) {
                        j++;
                        if (j == 3) {
                            j = 0;
                            k++;
                            sb1.append("\n");
                        }
                    } else {
                        // k counts characters: a character is taken at its first byte, or at a
                        // byte that ends a partial separator match, and a 4-byte one is two chars
                        if (j > 0 || (byteArray[i] & 192) != 128) {
                            // A lead byte of the form 11110xxx starts a four-byte sequence, which
                            // is a surrogate pair in Java, so two chars are copied.
                            int n = (byteArray[i] & 248) == 240 ? 2 : 1;
                            sb1.append(messageText.substring(k, k + n));
                            k += n;
                        }
                        j = 0;
                    }
                }
                messageText = sb1.toString();
            } catch (Exception e) {
                IMLoader.showAlert("Error", "The message contains invalid symbols", null, AlertType.ERROR, 3000, this);
                return null;
            }
        }

        return messageText;
    }

    /**
     * Sends the message text.
     */
    protected void sendMessage() {
        String messageText = getMessageText();

        // Null means an alert is already showing, so the box stays open with its text.
        if (messageText == null) {
            return;
        }
        // Text that is empty after trimming just closes the box; nothing is sent.
        if (messageText.equals("")) {
            IMLoader.setCurrent(returnScreen);
            return;
        }

        IMLoader.setCurrent(returnScreen);
        ConversationRegistry registry = IMLoader.getConversationRegistry();

        Conversation conv;
        // The message is recorded and sent only when the contact has a conversation: it goes to
        // the conversation and the history with the same byte tag 2, then to the messenger.
        // Otherwise these steps are skipped, and the box is still cleared below.
        if ((conv = registry.getConversation(contact)) != null) {
        	conv.addMessage((byte) 2, messageText);

        	IMLoader.getHistory().addEntry(contact, (byte) 2, messageText);
        	IMLoader.getMessenger().sendMessage(contact, messageText, null, null);
        }

        setString("");
    }

	/**
	 * Package-level accessors for private fields, used by TemplateInsertListener to recognise its
	 * commands and reach the current template list.
	 */
	static Command getBackCommand(ChatTextBox ctb) {
		return ctb.backCommand;
	}

	static Command getSelectCommand(ChatTextBox ctb) {
		return ctb.selectCommand;
	}

	static TemplateList getTemplateList(ChatTextBox ctb) {
		return ctb.templateList;
	}
    
}
