/*
 * Maps numeric ids to display texts through a single array that the id constants index, so each
 * constant must equal its text's position in TEXTS. format fills one %1 placeholder with an
 * argument. The two start-mode labels are plain constants and do not belong to the table.
 */
package unnamed;

/** The texts the screens show, by number. */
public final class StringTable {
  public static final String START_MODE_FIRST = "Main menu";
  public static final String START_MODE_SECOND = "Contacts";

  /**
   * The ids run from 0 to 57 without gaps and in the same order as TEXTS. A new text must go into
   * TEXTS at its id's position, with every later id renumbered, or be appended with id 58.
   */
  public static final int ALERT_LABEL = 0;
  public static final int BACK = 1;
  public static final int CANCEL = 2;
  /**
   * This text and TCP_NOTE begin with a space, so they stay separated from a sentence they are
   * appended to.
   */
  public static final int CHANGE_NOTE = 3;
  public static final int CONFIRM = 4;
  public static final int CONNECTION_HINT = 5;
  public static final int CONNECTION_PAGE = 6;
  public static final int CONNECT_ON_START_LABEL = 7;
  public static final int DEBUG_LABEL = 8;
  public static final int DEBUG_PAGE = 9;
  public static final int ENABLED = 10;
  public static final int ERROR = 11;
  public static final int GENERAL_PAGE = 12;
  public static final int HISTORY_LABEL = 13;
  public static final int LIMIT_LABEL = 14;
  public static final int LIMIT_PAGE = 15;
  public static final int MESSAGE = 16;
  public static final int NOTIFICATIONS_INFO = 17;
  public static final int NOTIFICATIONS_PAGE = 18;
  public static final int NOTIFY_LABEL = 19;
  public static final int OK = 20;
  public static final int POLLING_LABEL = 21;
  public static final int RESET_DONE = 22;
  public static final int RESET_INFO = 23;
  public static final int RESET_PAGE = 24;
  public static final int RETRY_LABEL = 25;
  public static final int RETRY_NONE = 26;
  public static final int SEND = 27;
  public static final int SETTINGS_SAVED = 28;
  public static final int SETTINGS_TITLE = 29;
  public static final int SMILEYS = 30;
  public static final int SORT_FIRST = 31;
  public static final int SORT_LABEL = 32;
  public static final int SORT_SECOND = 33;
  public static final int START_MODE = 34;
  public static final int STATUS_LABEL = 35;
  public static final int TCP_NOTE = 36;
  public static final int TEMPLATES = 37;
  /**
   * The %1 is filled by format; the tests pass "140" as the limit.
   */
  public static final int TEXT_TOO_LONG = 38;
  public static final int THEME_FIRST = 39;
  public static final int THEME_INFO = 40;
  public static final int THEME_LABEL = 41;
  public static final int THEME_SECOND = 42;
  public static final int THEME_THIRD = 43;
  public static final int TRANSPORT_INFO = 44;
  public static final int TRANSPORT_LABEL = 45;
  public static final int TRANSPORT_UNAVAILABLE = 46;
  /**
   * The lower-case ids follow the same numbering as the upper-case ones, with no gap between them.
   */
  public static final int authQuestion = 47;
  public static final int authRequest = 48;
  public static final int authTitle = 49;
  public static final int chatTitle = 50;
  public static final int connectionDenied = 51;
  public static final int defaultGroup = 52;
  public static final int fromLabel = 53;
  public static final int infoTitle = 54;
  public static final int newMessageText = 55;
  public static final int newMessageTitle = 56;
  public static final int transportFailed = 57;

  /**
   * The comma after the last element is legal in a Java array initializer and adds no element, so
   * there are 58 entries.
   */
  private static final String[] TEXTS = {
    "Alerts:",
    "Back",
    "Cancel",
    " Changes take effect after restart.",
    "Confirm",
    "HTTP works on every phone; TCP/IP keeps one connection open and is faster.",
    "Connection",
    "Connect on start:",
    "Debug:",
    "Debug",
    "Enabled",
    "Error",
    "General",
    "Save history:",
    "Message limit:",
    "Limit",
    "Message",
    "Tell me about new messages",
    "Notifications",
    "Vibrate:",
    "OK",
    "Polling rate (min):",
    "Settings are reset.",
    "Restore the default settings?",
    "Reset",
    "Repeat alert:",
    "None",
    "Send",
    "Settings saved.",
    "Settings",
    "Smileys",
    "By name",
    "Sort contacts:",
    "By status",
    "Start mode",
    "Show status:",
    " TCP/IP may cost more with some operators.",
    "Templates",
    "Text is too long, the limit is %1 characters.",
    "Classic",
    "Sound theme",
    "Theme:",
    "Bells",
    "Quiet",
    "Connection type",
    "Transport:",
    "This phone connects over HTTP only.",
    "Allow %1 to add you to the contact list?",
    "Authorization request",
    "Request from %1",
    "Chat",
    "Network access was denied.",
    "General",
    "from ",
    "Info",
    "New message from %1. Open the chat?",
    "New message",
    "Log-in to %1 failed.",
  };

  public static String get(int id) {
    // An id outside 0..57 throws ArrayIndexOutOfBoundsException.
    return TEXTS[id];
  }

  /** The text with %1 replaced by the argument. */
  public static String format(int id, String arg) {
    String text = TEXTS[id];
    // Only the first %1 is replaced, and substring(i + 2) skips the two placeholder characters.
    // format(TEXT_TOO_LONG, "140") gives "Text is too long, the limit is 140 characters.". A text
    // without %1 comes back unchanged and the argument is ignored; a null argument is inserted as
    // "null" by string concatenation.
    int i = text.indexOf("%1");
    return i < 0 ? text : text.substring(0, i) + arg + text.substring(i + 2);
  }
}
