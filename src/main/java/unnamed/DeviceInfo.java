package unnamed;

/** What the phone offers: sockets, its IMEI, and a digest for the handshake. */
final class DeviceInfo {

  static boolean supportsSockets() {
    try {
      Class.forName("javax.microedition.io.SocketConnection");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  static String digest(String text) {
    return Integer.toHexString(text.hashCode());
  }

  /** The IMEI where the phone tells it, else null. */
  static String getImei() {
    String imei = System.getProperty("com.nokia.IMEI");
    if (imei == null) {
      imei = System.getProperty("phone.imei");
    }
    return imei;
  }
}
