/*
 * Holds one shared registry, made on first use, that maps each contact key to its Conversation.
 * getConversation creates and stores a conversation when none exists, while find only looks one
 * up.
 */
package unnamed;

import java.util.Hashtable;

/** The conversations by contact key. */
public final class ConversationRegistry {
  private static ConversationRegistry instance = null;
  private final Hashtable conversations = new Hashtable();

  public static ConversationRegistry getInstance() {
    if (instance == null) {
      instance = new ConversationRegistry();
    }
    return instance;
  }

  public void reset() {
    conversations.clear();
  }

  /** The contact's conversation, begun when there is none. */
  public synchronized Conversation getConversation(Contact contact) {
    // The lookup and the put run under the registry's lock, so two callers of getConversation get
    // the same conversation.
    Conversation conversation = find(contact.getKey());
    if (conversation == null) {
      conversation = new Conversation();
      conversations.put(contact.getKey(), conversation);
    }
    return conversation;
  }

  public Conversation find(String key) {
    return (Conversation) conversations.get(key);
  }
}
