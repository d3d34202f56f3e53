package unnamed;

import javax.microedition.rms.RecordStore;

/** The message history in the record store "ImHistory", kept while the setting says so. */
public final class History {
  private static final String STORE = "ImHistory";

  /** Adds "direction key text" as a record; 1 is received, 2 sent. */
  public synchronized void addEntry(Contact contact, byte direction, String text) {
    if (!SettingsScreen.isSaveHistory()) {
      return;
    }
    RecordStore store = null;
    try {
      byte[] data = (direction + " " + contact.getKey() + " " + text).getBytes("UTF-8");
      store = RecordStore.openRecordStore(STORE, true);
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
    } finally {
      close(store);
    }
  }

  /** Makes the store ready before saving starts. */
  public void prepare() {
    try {
      close(RecordStore.openRecordStore(STORE, true));
    } catch (Exception e) {
    }
  }

  /** Drops the kept history when saving is turned off. */
  public void onHistorySettingChanged() {
    if (!SettingsScreen.isSaveHistory()) {
      try {
        RecordStore.deleteRecordStore(STORE);
      } catch (Exception e) {
      }
    }
  }

  private static void close(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
