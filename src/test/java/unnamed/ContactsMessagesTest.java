/*
 * JUnit tests that drive the app through the Phone helper: gateSays injects gate lines, and
 * waitForLine waits for lines the app sends. They cover contact and status updates, a message from
 * an unknown sender, sending with escaped parentheses and blank text, and inserting smileys and
 * templates under the length limit. Three of the four log in with loginAccount first, while the
 * last only starts the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Contacts, receiving and sending messages, smileys and templates. */
public class ContactsMessagesTest {

  @Test
  public void contactListStatusAndRemoval() throws Exception {
    Phone.loginAccount();
    // Polls until the contact keyed "I:100200" has status 1. Contact keys are the transport
    // letter, a colon and the uid, as find("I:900") for uid(900) below shows.
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getContactList().find("I:100200").getStatus() == 1;
      }
    });
    // The grpid value becomes the contact's group.
    Phone.gateSays("Cle tr(I) uid(900) nick(Zed) grpid(Pals) end(true)");
    Contact zed = IMLoader.getContactList().find("I:900");
    assertEquals("Pals", zed.getGroup());
    Phone.gateSays("St tr(I) uid(900) st(2) psm(out)");
    assertEquals(2, zed.getStatus());
    assertEquals("out", zed.getStatusText());
    RosterScreen roster = IMLoader.getRosterScreen();
    boolean listed = false;
    for (int i = 0; i < roster.size(); i++) {
      // Status 2 shows as "away", followed by the psm text, in the contact's roster row.
      listed |= roster.getString(i).equals("Zed (away, out)");
    }
    assertTrue(listed);
    Phone.gateSays("Rem tr(I) uid(900)");
    assertFalse(IMLoader.getContactList().containsKey("I:900"));
  }

  @Test
  public void messageFromUnknownSender() throws Exception {
    Phone.loginAccount();
    // A parenthesis inside a value is escaped with a backslash, doubled in Java source, and must
    // arrive unescaped as "hi (there)". The msgId must be acknowledged with MsgAck carrying the
    // same id.
    Phone.gateSays("Msg tr(I) uid(777) msg(hi \\(there\\)) msgId(42)");
    Phone.waitForLine("MsgAck msgId(42)");
    Contact sender = IMLoader.getContactList().find("I:777");
    // A sender missing from the contact list is added under the default group's text.
    assertEquals(StringTable.get(StringTable.defaultGroup), sender.getGroup());
    // A received message is stored with the prefix "< ".
    assertEquals("< hi (there)", ConversationRegistry.getInstance().find("I:777").getMessages().lastElement());
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        // Either an InfoScreen or an Alert counts as the notice for the new message.
        return Phone.current() instanceof InfoScreen || Phone.current() instanceof javax.microedition.lcdui.Alert;
      }
    });
  }

  @Test
  public void sendMessageAndEmptyText() throws Exception {
    Phone.loginAccount();
    ChatScreen chat = new ChatScreen("chat", 'I');
    chat.setRecipient("100200");
    chat.setString("hello (you)");
    // The send command is read by reflection from ChatTextBox's sendCommand field.
    Command send = (Command) Phone.field(ChatTextBox.class, chat, "sendCommand");
    chat.commandAction(send, chat);
    Phone.waitForLine("Msg tr(I) uid(100200) msg(hello \\(you\\))");
    // A sent message is stored with the prefix "> ", and the parentheses it sent were escaped on
    // the wire.
    assertEquals("> hello (you)", ConversationRegistry.getInstance().find("I:100200").getMessages().lastElement());
    // The line count is taken before a whitespace-only send; it must be unchanged after 500 ms, so
    // blank text sends nothing.
    int sent = Phone.gate.received().size();
    chat.setString("   ");
    chat.commandAction(send, chat);
    Thread.sleep(500);
    assertEquals(sent, Phone.gate.received().size());
    // With convertParagraphSeparators set, U+2029 is sent as an escaped \n while é and € pass
    // through unchanged. The flag is turned off right after the call so that later tests do not
    // see it.
    IMLoader.convertParagraphSeparators = true;
    chat.setString("caf\u00e9\u2029\u20ac5");
    chat.commandAction(send, chat);
    IMLoader.convertParagraphSeparators = false;
    Phone.waitForLine("Msg tr(I) uid(100200) msg(caf\u00e9\\n\u20ac5)");
  }

  @Test
  public void smileyAndTemplateInsertAndTooLong() throws Exception {
    Phone.start();
    ChatScreen chat = new ChatScreen("chat", 'I');
    chat.setRecipient("100200");
    chat.setString("ab");
    new SmileyInsertListener(chat).onSelect(0);
    String text = chat.getString();
    int caret = text.indexOf(":-) ");
    // The smiley code ":-) " with its trailing space is inserted at the caret, so removing those
    // four characters must leave "ab" wherever the caret was.
    assertEquals("ab", text.substring(0, caret) + text.substring(caret + 4));
    chat.commandAction((Command) Phone.field(ChatTextBox.class, chat, "templatesCommand"), chat);
    TemplateList list = ChatTextBox.getTemplateList(chat);
    Phone.waitForScreen(list);
    // DOWN moves from the first template to the second, which is expected to insert "Bye! See you
    // later. ".
    list.keyPressed(list.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
    new TemplateInsertListener(chat).commandAction(ChatTextBox.getSelectCommand(chat), list);
    assertTrue(chat.getString().indexOf("Bye! See you later. ") >= 0);
    chat.commandAction((Command) Phone.field(ChatTextBox.class, chat, "smileyCommand"), chat);
    ImageGrid grid = ImageGrid.getInstance();
    String typed = chat.getString();
    // A tap on the grid's bottom edge must leave the text unchanged.
    grid.pointerPressed(0, grid.getHeight() - 1);
    assertEquals(typed, chat.getString());
    // UP then FIRE picks the smiley ":-O ".
    grid.keyPressed(grid.getKeyCode(javax.microedition.lcdui.Canvas.UP));
    grid.keyPressed(grid.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    assertTrue(chat.getString().indexOf(":-O ") >= 0);
    StringBuffer full = new StringBuffer();
    // The text is filled to two characters below the maximum size, so the next smiley does not
    // fit. The alert must report the limit 140, and the text must stay unchanged.
    while (full.length() < chat.getMaxSize() - 2) {
      full.append('x');
    }
    chat.setString(full.toString());
    new SmileyInsertListener(chat).onSelect(1);
    Phone.waitForAlert(StringTable.format(StringTable.TEXT_TOO_LONG, "140"));
    assertEquals(full.toString(), chat.getString());
  }
}
