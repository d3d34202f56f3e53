package unnamed;

import core.IMLoader;

/** The chat with one contact of a transport; Send goes back to the contacts. */
public class ChatScreen extends ChatTextBox {
  private final char transport;

  public ChatScreen(String title, char transport) {
    super(IMLoader.getRosterScreen(), null, title, 300);
    this.transport = transport;
  }

  /** Chats with the listed contact of that id, or a new one. */
  public void setRecipient(String id) {
    contact = IMLoader.getContactList().find(Contact.makeKey(transport, id));
    if (contact == null) {
      contact = new Contact(transport, id);
    }
  }
}
