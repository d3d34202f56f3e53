package unnamed;

import java.util.Vector;

/** The messages of one chat, each "< text" when received (1) or "> text" when sent (2). */
public final class Conversation {
  private final Vector messages = new Vector();

  public synchronized void addMessage(byte direction, String text) {
    messages.addElement((direction == 2 ? "> " : "< ") + text);
  }

  public Vector getMessages() {
    return messages;
  }
}
