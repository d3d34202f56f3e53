/*
 * Keeps every setting in static fields and writes them all as a single record of the store on each
 * change. getInstance loads the record on first use, and each static accessor calls it first so
 * values is filled before it is read. The numbered values and times are two arrays of COUNT
 * entries, with valid indexes 0 to 31. Transport parameters are a table of string tables keyed by
 * the transport character.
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
 * The application's kept state in the record store "ImConfig": the installation id, the numbered
 * values (defaults from SettingsScreen.defaultSetting) and times, and each transport's parameters.
 */
public final class AppConfig {
  private static final int COUNT = 32;
  private static final String STORE = "ImConfig";

  private static AppConfig instance = null;
  private static String installId = "";
  private static boolean installed = false;
  private static int[] values = null;
  private static long[] longs = new long[COUNT];
  private static Hashtable transports = new Hashtable();

  public static AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
      load();
    }
    return instance;
  }

  public void setInstallation(String id, boolean registered) {
    installId = id;
    installed = registered;
    save();
  }

  public String getInstallId() {
    return installId;
  }

  public static Hashtable getTransportParams(char transport) {
    getInstance();
    // The table handed back is the one kept here, so changes to it show at once but reach the
    // store only with the next save.
    Hashtable params = (Hashtable) transports.get(new Character(transport));
    if (params == null) {
      params = new Hashtable();
      transports.put(new Character(transport), params);
    }
    return params;
  }

  public static void setTransportParams(char transport, Hashtable params) {
    getInstance();
    transports.put(new Character(transport), params);
    save();
  }

  public static long getLong(int index) {
    getInstance();
    return longs[index];
  }

  public static void setLong(long value, int index) {
    getInstance();
    longs[index] = value;
    save();
  }

  public static int getValue(int index) {
    getInstance();
    return values[index];
  }

  public static void setValue(int value, int index) {
    getInstance();
    values[index] = value;
    save();
  }

  public static void changeState(int value, int index) {
    setValue(value, index);
  }

  /** Back to the default values and times; the installation and the accounts stay. */
  public static void clear() {
    // clear does not save; load calls it to lay down the defaults before reading the record over
    // them.
    values = new int[COUNT];
    for (int i = 0; i < COUNT; i++) {
      values[i] = SettingsScreen.defaultSetting(i);
    }
    longs = new long[COUNT];
  }

  public static void save() {
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The record holds the install id and the registered flag, then one int and one long per
      // index, interleaved. Next come the transport count and, for each transport, its character,
      // its parameter count and its key and value pairs. load reads in exactly this order.
      out.writeUTF(installId);
      out.writeBoolean(installed);
      for (int i = 0; i < COUNT; i++) {
        out.writeInt(values[i]);
        out.writeLong(longs[i]);
      }
      out.writeInt(transports.size());
      for (Enumeration e = transports.keys(); e.hasMoreElements(); ) {
        Character transport = (Character) e.nextElement();
        Hashtable params = (Hashtable) transports.get(transport);
        out.writeChar(transport.charValue());
        out.writeInt(params.size());
        for (Enumeration k = params.keys(); k.hasMoreElements(); ) {
          String key = (String) k.nextElement();
          out.writeUTF(key);
          // A null parameter value makes writeUTF throw; the empty catch then leaves the kept
          // record as it was.
          out.writeUTF((String) params.get(key));
        }
      }
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      // The settings live in record 1 alone: the first save adds it, and every later save
      // overwrites it.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      close(store);
    }
  }

  public static void load() {
    if (instance == null) {
      instance = new AppConfig();
    }
    clear();
    transports = new Hashtable();
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(STORE, true);
      // With no record yet, the defaults set by clear stay in place.
      if (store.getNumRecords() > 0) {
        // A record that ends early or cannot be read stops the loop in the catch, keeping what was
        // read so far and the defaults for the rest.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        installId = in.readUTF();
        installed = in.readBoolean();
        for (int i = 0; i < COUNT; i++) {
          values[i] = in.readInt();
          longs[i] = in.readLong();
        }
        for (int n = in.readInt(); n > 0; n--) {
          char transport = in.readChar();
          Hashtable params = new Hashtable();
          for (int m = in.readInt(); m > 0; m--) {
            params.put(in.readUTF(), in.readUTF());
          }
          transports.put(new Character(transport), params);
        }
      }
    } catch (Exception e) {
    } finally {
      close(store);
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

  public static boolean isTcpSupported() {
    return DeviceInfo.supportsSockets();
  }

  public static String getClientCode() {
    return "midp";
  }
}
