/*
 * Models one contact of one transport, identified by its transport letter and id. A new contact is
 * offline and shows its id as its name until setName runs.
 */
package unnamed;

/** A contact of one transport: its id, shown name, group, status (1 online .. 6 offline) and text. */
public class Contact {
  private static final String[] STATUS_NAMES = {"", "online", "away", "busy", "not available", "invisible", "offline"};

  private final char transport;
  private final String id;
  private String name;
  private String group;
  private byte status = 6;
  private String statusText;

  public Contact(char transport, String id) {
    this.transport = transport;
    this.id = id;
    this.name = id;
  }

  public static String makeKey(char transport, String id) {
    // The same id on two transports gives two keys; for example, 'I' and "123" give "I:123".
    return transport + ":" + id;
  }

  /** Reads a gate status number; anything else is offline. */
  public static byte parseStatus(String status) {
    try {
      // " 3 " gives 3, "9" gives 6, and a non-number or null throws and gives 6.
      byte value = Byte.parseByte(status.trim());
      return value >= 1 && value <= 6 ? value : 6;
    } catch (Exception e) {
      return 6;
    }
  }

  public static String statusName(byte status) {
    // Out-of-range statuses read as offline, so index 0 ("") is never used.
    return STATUS_NAMES[status >= 1 && status <= 6 ? status : 6];
  }

  public String getKey() {
    return makeKey(transport, id);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public char getTransport() {
    return transport;
  }

  public String getId() {
    return id;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public byte getStatus() {
    return status;
  }

  public void setStatus(byte status) {
    this.status = status;
  }

  public String getStatusText() {
    return statusText;
  }

  public void setStatusText(String statusText) {
    this.statusText = statusText;
  }
}
