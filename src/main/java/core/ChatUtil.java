package core;

import unnamed.Contact;
import unnamed.ConversationRegistry;

/** Finds chats that are already going on. */
public class ChatUtil {

  /** True when a conversation with this contact exists already. */
  public static boolean openExisting(char transport, String extra, String contactId) {
    return ConversationRegistry.getInstance().find(Contact.makeKey(transport, contactId)) != null;
  }
}
