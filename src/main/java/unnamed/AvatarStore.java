/*
 * Keeps two tables in step, hash and size per contact key, and rewrites the whole table as record
 * 1 of the store after each save or remove. Entries are read from the store only when getInstance
 * runs. It must come before save or remove, or the rewrite drops the entries kept before.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The contacts' avatars the gate has made ready, kept in the record store "ImAvatars": for each
 * contact key the ext value the gate sent with it (the avatar's hash) and its size.
 */
final class AvatarStore {
  private static final String STORE = "ImAvatars";
  private static AvatarStore instance = null;
  private static Hashtable hashes = new Hashtable();
  private static Hashtable sizes = new Hashtable();

  static AvatarStore getInstance() {
    if (instance == null) {
      instance = new AvatarStore();
      load();
    }
    return instance;
  }

  static void save(char transport, String contactId, String hash, int size) {
    String key = Contact.makeKey(transport, contactId);
    // writeUTF cannot write null, so a missing hash is kept as an empty string; getHash then
    // returns "" rather than null for such a contact.
    hashes.put(key, hash != null ? hash : "");
    sizes.put(key, new Integer(size));
    store();
  }

  /** The kept hash, or null when the contact has no avatar here. */
  static String getHash(char transport, String contactId) {
    return (String) hashes.get(Contact.makeKey(transport, contactId));
  }

  static void remove(char transport, String contactId) {
    String key = Contact.makeKey(transport, contactId);
    hashes.remove(key);
    sizes.remove(key);
    store();
  }

  private static void load() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(STORE, true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The layout is a count, then each entry's key, hash and size; store writes in the same
        // order.
        for (int n = in.readInt(); n > 0; n--) {
          String key = in.readUTF();
          // A read failure keeps the entries read so far and ends quietly.
          hashes.put(key, in.readUTF());
          sizes.put(key, new Integer(in.readInt()));
        }
      }
    } catch (Exception e) {
    } finally {
      close(rs);
    }
  }

  private static void store() {
    RecordStore rs = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(hashes.size());
      for (Enumeration e = hashes.keys(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        out.writeUTF(key);
        out.writeUTF((String) hashes.get(key));
        // sizes is read with the same key, so the two tables must hold the same keys.
        out.writeInt(((Integer) sizes.get(key)).intValue());
      }
      byte[] data = bytes.toByteArray();
      rs = RecordStore.openRecordStore(STORE, true);
      // The first store adds record 1, and later ones overwrite it.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      close(rs);
    }
  }

  private static void close(RecordStore rs) {
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
