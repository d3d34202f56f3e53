/*
 * The constructor parses the line: TemplateParser calls setCommand for the command and
 * addParameter for each parameter, filling the name and a table. The getters then read that table
 * by short keys such as tr, uid, st, msg or code, and some give a fallback when a key is absent.
 */
package unnamed;

import java.util.Hashtable;

/** One gate line, parsed by TemplateParser into its name and parameters. */
public final class ServerCommand implements ParserHandler {
  private String name = "";
  /**
   * If a key repeats, the later value replaces the earlier one, since Hashtable.put overwrites.
   */
  private final Hashtable params = new Hashtable();

  public ServerCommand(String line) {
    new TemplateParser(line, this).parse();
  }

  public void setCommand(String command) {
    name = command;
  }

  public void addParameter(String key, String value) {
    params.put(key, value);
  }

  public String getName() {
    return name;
  }

  public boolean has(String key) {
    return params.containsKey(key);
  }

  public Object get(String key) {
    return params.get(key);
  }

  public String getString(String key) {
    return (String) params.get(key);
  }

  public int getInt(String key) {
    // Spaces around the number are allowed. An absent key throws NullPointerException from trim,
    // and a value that is not a number throws NumberFormatException.
    return Integer.parseInt(getString(key).trim());
  }

  /** The transport letter, or the gate's own letter when the line names none. */
  public char getTransport() {
    String tr = getString("tr");
    // Only the first character is used, so tr(I) gives 'I'. A missing or empty tr gives the system
    // transport's letter.
    return (tr == null || tr.length() == 0) ? AppState.systemTransport.charValue() : tr.charAt(0);
  }

  public String getContactId() {
    return getString("uid");
  }

  public String getStatus() {
    return getString("st");
  }

  public String getDetails() {
    return getString("info");
  }

  public byte getCode() {
    // This is a narrowing cast, so a code above 127 wraps around: 300 becomes 44.
    return (byte) getInt("code");
  }

  public String getDescription() {
    return getString("desc");
  }

  public String getInstallId() {
    return getString("inst");
  }

  public String getDisplayName() {
    // When nick is absent, the uid is used as the display name.
    return has("nick") ? getString("nick") : getContactId();
  }

  public String getHash() {
    return getString("hash");
  }

  public String getExtra() {
    return getString("ext");
  }

  public int getSize() {
    return has("size") ? getInt("size") : 0;
  }

  public String getTime() {
    return getString("time");
  }

  public String getFlags() {
    return getString("flags");
  }

  public String getBody() {
    // An absent msg gives "", never null.
    return has("msg") ? getString("msg") : "";
  }

  public boolean isEnd() {
    // Only "true" in any letter case counts as true; an absent end gives false.
    return "true".equalsIgnoreCase(getString("end"));
  }
}
