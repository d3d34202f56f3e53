/*
 * Holds the one gate session: the active client, the last request sent, the transports that are
 * connected, pending or authorized, and the listeners told of new contacts and groups. The
 * package-level static accessors each take the AppState, so ServerMessageHandler can read and
 * change this state as replies arrive. Requests are built as text lines, with their values passed
 * through escape, and handed to the client's enqueue. setConnected(false) is where the per-session
 * tables are emptied and both screens redrawn.
 */
package unnamed;

import core.IMLoader;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The gate session: its client, the request lines it sends, the transports it has logged in and
 * the listeners that ServerMessageHandler reports to.
 */
public final class AppState {
  public static final Character systemTransport = new Character('S');
  public static final Character mainTransport = systemTransport;
  public static final Character facebookTransport = new Character('F');
  public static final Character twitterTransport = new Character('T');
  public static boolean hintsDisabled = false;
  /** Set when a log-in starts from the main menu or at start-up; its end then shows the accounts screen. */
  public boolean showAccountsAfterLogin;

  private static final String LETTERS = "IAJMYGFTS";
  /**
   * NAMES runs in step with LETTERS, so a transport's name is at the same index as its letter.
   */
  private static final String[] NAMES = {"ICQ", "AIM", "Jabber", "MSN", "Yahoo", "GTalk", "Facebook", "Twitter", "Gate"};
  private static final String PRIMARY_GATE = "http://gate1.messenger.example/gate";
  private static final String BACKUP_GATE = "http://gate2.messenger.example/gate";
  private static AppState instance;

  long lastActivityTime;
  final Vector connectedTransports = new Vector();
  /**
   * Transports the accounts screen has asked to log in; the list is emptied by prepareSession and
   * when the session ends.
   */
  final Vector pendingTransports = new Vector();
  boolean sessionActive = false;

  private boolean loginPending;
  private boolean reconnecting;
  private boolean redirected;
  private boolean connected;
  private final Hashtable activeTransports = new Hashtable();
  private final Hashtable authStates = new Hashtable();
  private final Vector listeners = new Vector();
  private Object[] savedTransports;
  private HttpGateClient connection;
  private String lastRequest = "";
  private String lastRequestData = "";

  public AppState() {
    // The newest AppState becomes the one getInstance returns.
    instance = this;
    listeners.addElement(new ScreenListener());
    connection = new HttpGateClient(new ServerMessageHandler(this));
  }

  public static AppState getInstance() {
    return instance;
  }

  public static String transportName(char transport) {
    int i = LETTERS.indexOf(transport);
    // A letter not in LETTERS comes back as itself, so 'X' gives "X".
    return i < 0 ? String.valueOf(transport) : NAMES[i];
  }

  public static String describeTransport(Character transport) {
    return transportName(transport.charValue());
  }

  /** The client part of the identification line. */
  public static String encodeClient(String clientCode) {
    return "cl(" + escape(clientCode) + ")";
  }

  /** Escapes a value the way TemplateParser reads it. */
  static String escape(String value) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      // Parentheses and the backslash get a backslash before them, and the bar and line breaks
      // become letter escapes, so "a(b)|c" turns into a\(b\)\lc.
      if (ch == '(' || ch == ')' || ch == '\\') {
        sb.append('\\').append(ch);
      } else if (ch == '|') {
        sb.append("\\l");
      } else if (ch == '\n') {
        sb.append("\\n");
      } else if (ch == '\r') {
        sb.append("\\r");
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  // the session's state, read and written by ServerMessageHandler

  static void setLoginPending(AppState s, boolean pending) {
    s.loginPending = pending;
  }

  static Hashtable getActiveTransports(AppState s) {
    return s.activeTransports;
  }

  /**
   * Rebuilds the accounts list, and shows it only once per flagged log-in because the flag is
   * cleared here.
   */
  static void finishLogin(AppState s) {
    s.loginPending = false;
    IMLoader.getAccountsScreen().reload();
    if (s.showAccountsAfterLogin) {
      s.showAccountsAfterLogin = false;
      IMLoader.show(IMLoader.getAccountsScreen());
    }
  }

  static Vector getListeners(AppState s) {
    return s.listeners;
  }

  static Hashtable getAuthStates(AppState s) {
    return s.authStates;
  }

  static void setSavedTransports(AppState s, Object[] transports) {
    s.savedTransports = transports;
  }

  static Object[] getSavedTransports(AppState s) {
    return s.savedTransports;
  }

  static void setReconnecting(AppState s, boolean value) {
    s.reconnecting = value;
  }

  static boolean isReconnecting(AppState s) {
    return s.reconnecting;
  }

  static boolean getInstallFlag(AppState s) {
    return true;
  }

  static HttpGateClient getConnection(AppState s) {
    return s.connection;
  }

  static void setConnection(AppState s, HttpGateClient connection) {
    s.connection = connection;
  }

  static String getLastRequest(AppState s) {
    return s.lastRequest;
  }

  static String getLastRequestData(AppState s) {
    return s.lastRequestData;
  }

  static void setRedirected(AppState s, boolean value) {
    s.redirected = value;
  }

  static String getGateKey(AppState s) {
    return "GATE-URL";
  }

  static String getPrimaryGate(AppState s) {
    return PRIMARY_GATE;
  }

  static String getBackupGate(AppState s) {
    return BACKUP_GATE;
  }

  /** Ends the session after a failure; the next log-in registers a new one. */
  static void resetSession(AppState s) {
    // With sessionActive false, the next request goes to the /register path; setConnected(false)
    // also empties the session's transports, auth states and timers.
    s.sessionActive = false;
    s.connection.setSessionId("");
    s.setConnected(false);
  }

  // the session's requests

  /** The log-in line of a transport with its kept parameters, and a status when one is given. */
  public String transportLine(char transport, byte status) {
    StringBuffer sb = new StringBuffer("Login tr(").append(transport).append(')');
    Hashtable params = AppConfig.getTransportParams(transport);
    for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      sb.append(' ').append(key).append('(').append(escape((String) params.get(key))).append(')');
    }
    if (status >= 0) {
      sb.append(" st(").append(status).append(')');
    }
    return sb.toString();
  }

  public boolean isTransportActive(char transport) {
    return connectedTransports.contains(new Character(transport));
  }

  void prepareSession() {
    // Records the current time in lastActivityTime and drops any pending log-ins of an earlier
    // attempt.
    lastActivityTime = new Date().getTime();
    pendingTransports.removeAllElements();
  }

  void startSession() {
    setConnected(true);
  }

  /** Logs the transports of the lines in again, as one request. */
  void storeTransportList(String lines) {
    // Empty input sends nothing; otherwise the lines go out trimmed as a single queued request.
    if (lines.length() > 0) {
      connection.enqueue(lines.trim());
    }
  }

  private void request(String name, String data, String line) {
    // The name and data are kept so they can be read back through getLastRequest and
    // getLastRequestData.
    lastRequest = name;
    lastRequestData = data;
    // Before a session is active, requests go to the /register path; afterwards they go to /im.
    connection.buildRequestUrl(sessionActive ? "/im" : "/register");
    connection.enqueue(line);
  }

  /** Registers when there is no installation id yet, else asks for a session. */
  public void sendLogin() {
    loginPending = true;
    String installId = AppConfig.getInstance().getInstallId();
    // When no installation id is kept yet, it asks for one with its client code and protocol
    // number; otherwise it opens a session for the kept id.
    if (installId.length() == 0) {
      request("Id", "", "Id " + encodeClient(AppConfig.getClientCode()) + " prtcl(320)");
    } else {
      request("Session", "", "Session inst(" + escape(installId) + ")");
    }
  }

  public boolean isConnected() {
    return connected;
  }

  void setConnected(boolean value) {
    connected = value;
    // Only a disconnect empties the transport tables, auth states and timers; both cases refresh
    // the main and accounts screens.
    if (!value) {
      connectedTransports.removeAllElements();
      pendingTransports.removeAllElements();
      authStates.clear();
      SessionTimers.getInstance().clearAll();
    }
    IMLoader.getMainScreen().refresh();
    IMLoader.getAccountsScreen().refresh();
  }

  void askGateOptions(String data) {
    // No space is added after the request name, so data is joined to it exactly as given.
    request("AskGateOpt", data, "AskGateOpt" + data);
  }

  void updateRegistration(String data) {
    request("UpdRg", data, "UpdRg" + data);
  }

  void acknowledgeMessage(String messageId) {
    connection.enqueue("MsgAck msgId(" + escape(messageId) + ")");
  }

  void requestAvatar(char transport, String contactId, String extra) {
    connection.enqueue("AvatarGet tr(" + transport + ") uid(" + escape(contactId) + ")"
        + (extra != null ? " ext(" + escape(extra) + ")" : ""));
  }

  /** Adds or updates a contact of the list the gate sends. */
  void addContact(char transport, String contactId, String name, String group) {
    if (contactId == null) {
      return;
    }
    // A listed contact is updated in place, and only an unknown key makes a new one; a null id is
    // ignored above.
    Contact contact = IMLoader.getContactList().find(Contact.makeKey(transport, contactId));
    if (contact == null) {
      contact = new Contact(transport, contactId);
    }
    contact.setName(name);
    // Tested before add, which records the group, so listeners learn of a group the first time a
    // contact brings it.
    boolean newGroup = !IMLoader.getContactList().hasGroup(group);
    core.ContactList.setGroup(contact, group);
    IMLoader.getContactList().add(contact);
    // Each listener gets groupAdded before contactAdded.
    for (int i = 0; i < listeners.size(); i++) {
      if (newGroup) {
        ((ProtocolListener) listeners.elementAt(i)).groupAdded(new core.Group(group));
      }
      ((ProtocolListener) listeners.elementAt(i)).contactAdded(contact);
    }
  }

  void sendAnswer(String contactId, char transport, boolean allowed, String extra) {
    connection.enqueue("AResp tr(" + transport + ") uid(" + escape(contactId) + ") ans(" + allowed + ")"
        + (extra != null ? " ext(" + escape(extra) + ")" : ""));
  }

  /** Sends a message line to the gate; the flags and extra part go with it when given. */
  public void sendMessage(Contact contact, String text, String flags, String extra) {
    connection.enqueue("Msg tr(" + contact.getTransport() + ") uid(" + escape(contact.getId()) + ") msg(" + escape(text) + ")"
        + (flags != null ? " flags(" + escape(flags) + ")" : "")
        + (extra != null ? " ext(" + escape(extra) + ")" : ""));
  }

  void sendPing() {
    connection.enqueue("");
  }

  void sync() {
    IMLoader.getRosterScreen().refresh();
  }

  void update() {
    IMLoader.getAccountsScreen().refresh();
  }

  /** Stops the client in use and makes a new one: the socket client when TCP is supported and on. */
  public void resetGateClient() {
    if (connection != null) {
      // The old client is stopped before a new one, with a fresh handler, replaces it.
      connection.stop();
    }
    ServerMessageHandler handler = new ServerMessageHandler(this);
    // The socket client is used only when the device has sockets and the TCP setting is on; it is
    // assigned as an HttpGateClient, so its type extends that class.
    if (AppConfig.isTcpSupported() && SettingsScreen.tcpTransport) {
      connection = new SocketGateClient(handler);
    } else {
      connection = new HttpGateClient(handler);
    }
    // a new client has no session yet
    sessionActive = false;
  }

  public HttpGateClient getActiveConnection() {
    return connection;
  }
}
