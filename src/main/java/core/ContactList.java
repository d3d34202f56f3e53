/*
 * Keeps contacts in a Hashtable keyed by Contact.getKey and, beside it, the distinct group names
 * in the order they were first added. A group name enters the list only through add, and remove
 * drops a contact but leaves its group listed.
 */
package core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Contact;

/** The contacts of all logged in transports, by key, and the names of their groups in order. */
public class ContactList {
  private final Hashtable contacts = new Hashtable();
  private final Vector groups = new Vector();

  public Contact find(String key) {
    return (Contact) contacts.get(key);
  }

  public boolean containsKey(String key) {
    return contacts.containsKey(key);
  }

  public boolean hasGroup(String group) {
    return groups.contains(group);
  }

  public void add(Contact contact) {
    // A null group is never stored, and a name already listed is not added twice.
    if (contact.getGroup() != null && !groups.contains(contact.getGroup())) {
      groups.addElement(contact.getGroup());
    }
    contacts.put(contact.getKey(), contact);
  }

  public void remove(String key) {
    contacts.remove(key);
  }

  public static void setGroup(Contact contact, String group) {
    contact.setGroup(group);
  }

  public Vector getGroups() {
    return groups;
  }

  public Enumeration elements() {
    return contacts.elements();
  }
}
