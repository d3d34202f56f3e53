package unnamed;

import core.IMLoader;

/** The chat with one contact of a transport; Send goes back to the contacts. */
public class ChatScreen extends ChatTextBox {
  private final char kind;

  public ChatScreen(String title, char kind) {
    super(IMLoader.getRosterScreen(), null, title, 300);
    this.kind = kind;
  }

  /** Chats with the listed contact of that id, or a new one. */
  public void setRecipient(String id) {
    contact = IMLoader.getContactList().find(Contact.makeKey(kind, id));
    if (contact == null) {
      contact = new Contact(kind, id);
    }
  }
}
