/*
 * Holds the user settings. A List of page names opens one shared Form holding that page's
 * controls. OK on the Form checks the fields, copies them into public static fields that other
 * code reads, and writes them to the ImMIDPSettings record store. The private constructor builds
 * every control once and calls loadSettings, which sets defaults, reads the store's records or
 * creates them, and fills the controls. Debug mode, transport and the connection hint are also
 * kept in AppConfig slots keyed by the SETTING_ constants, and defaultSetting gives each key's
 * default. getInstance keeps a single instance, and SettingsCommandHandler reaches its commands
 * and Form through the static accessors.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsScreen extends List implements CommandListener {

  /**
   * The static block sets the key numbers for these private settings to 1, 2, 8, 9, 16 and 23.
   * Within this class only defaultSetting uses them.
   */
  private static int SETTING_POLL_INTERVAL;
  private static int SETTING_USE_COMMA;
  /**
   * These are setting key numbers that defaultSetting matches. Keys 7, 10 and 21 also index
   * AppConfig values here.
   */
  public static final int SETTING_DEFAULT_STATUS = 3;
  public static final int SETTING_GATE_STATUS = 4;
  public static final int SETTING_ICQ_USE_PROXY = 5;
  public static final int SETTING_DEFAULT_STATUS_MESSAGE = 6;
  public static final int SETTING_TCP_TRANSPORT = 7;
  private static int SETTING_ICQ_CONNECT_COUNT;
  private static int SETTING_ICQ_LAST_CONNECT_TIME;
  public static final int SETTING_CONNECTION_HINT_SHOWN = 10;
  public static final int SETTING_MSN_CLIENT = 11;
  public static final int SETTING_MSN_PROXY_CONNECTION = 12;
  public static final int SETTING_MSN_ALERTS = 13;
  public static final int SETTING_ICQ_FORCE_GUEST = 14;
  public static final int SETTING_USE_GATE = 15;
  private static int SETTING_LIMIT_EXCEEDED;
  public static final int SETTING_SHOW_REMOTE_VERSION = 17;
  public static final int SETTING_LAST_SAVED_PRESENCE = 18;
  public static final int SETTING_DEFAULT_GROUP = 19;
  public static final int SETTING_ICQ_PROXY_TO_USE = 20;
  public static final int SETTING_DEBUG_MODE = 21;
  public static final int SETTING_LOCATION = 22;
  private static int SETTING_MSN_PROXY_PORT;
  public static final int SETTING_ICQ_BYTE_PRIORITY = 25;
  /**
   * Holds the value of the limit field, which OK clamps to 0..300 and stores in record 11.
   */
  public static int limitCount;

  private Command okCommand = null;
  private Command backCommand = null;
  /**
   * Confirm and Cancel are put on the Form only while the reset page is shown. The list itself
   * carries OK and Back.
   */
  private Command resetCommand;
  private Command cancelCommand;
  /**
   * getInstance creates this single instance, and peekInstance returns it without creating one.
   */
  private static SettingsScreen instance;
  /**
   * One Form is reused for every page, and showScreen empties and refills it.
   */
  private Form form;
  /**
   * Back and the save alerts return to this screen, and getInstance replaces it on every call.
   */
  private Displayable previousScreen;
  private TextField pollingField;
  private ChoiceGroup connectOnStartChoice, sortChoice, transportChoice;
  private ChoiceGroup retryChoice, notifyChoice, alertChoice, themeChoice;
  private ChoiceGroup statusChoice, historyChoice, debugChoice;
  private Gauge volumeGauge;
  private TextField limitField;
  private ChoiceGroup startModeChoice;
  /**
   * Each load or save opens this store at its start and closes it at its end. The read and save
   * helpers use it only while it is open.
   */
  private static RecordStore recordStore;
  /**
   * Polling interval in milliseconds. It is 60000 whenever TCP is chosen, otherwise the polling
   * minutes times 60000; for example, 3 minutes gives 180000.
   */
  public static int pollIntervalMs;
  public static boolean connectOnStart;
  public static boolean tcpTransport;
  /**
   * Set to false on the Nokia platforms checked in the constructor. On those platforms the
   * Connection page shows a notice instead of the transport choice.
   */
  private static boolean tcpSupported;
  public static int lastChoice;
  public static int retryCount;
  /**
   * Start-mode index read from record 5 at load. OK compares the choice against it to decide
   * whether to add a change note.
   */
  private static int startMode;
  public static boolean notifyEnabled;
  public static int sortOrder;
  public static boolean alertsEnabled;
  public static int themeIndex;
  public static boolean showStatus;
  private static boolean saveHistory;
  public static boolean debugMode;
  /**
   * Kept in steps of 10 from 0 to 100. The gauge holds volume / 10, so 40 shows as 4.
   */
  public static byte volume;

  /**
   * Builds every control once, fills the page list, adds OK and Back to the list, and loads the
   * stored values into the controls.
   */
  private SettingsScreen(final Displayable displayable) {
    // Type 3 is List.IMPLICIT, so choosing a page sends List.SELECT_COMMAND to commandAction.
    super(StringTable.get(StringTable.SETTINGS_TITLE), 3);
    this.form = new Form("");
    this.previousScreen = null;
    this.limitField = null;
    this.previousScreen = displayable;
    // AppConfig must be loaded first, because loadSettings reads debug mode and transport from it.
    AppConfig.load();
    final String platform;
    // tcpSupported is false when the platform name starts with any of these model prefixes.
    SettingsScreen.tcpSupported = (!(platform = System.getProperty("microedition.platform")).startsWith("Nokia3650") && !platform.startsWith("Nokia7650") && !platform.startsWith("Nokia7210") && !platform.startsWith("Nokia7250") && !platform.startsWith("NokiaN-Gage"));
    // Constraint 2 is TextField.NUMERIC, and the field has room for two digits. OK clamps the
    // value to 1..10 minutes.
    this.pollingField = new TextField(StringTable.get(StringTable.POLLING_LABEL), "", 2, 2);
    // A group of type 2 is MULTIPLE, and with one entry it works as a checkbox read with
    // isSelected(0) or getSelectedFlags. Groups of type 1 are EXCLUSIVE.
    this.connectOnStartChoice = new ChoiceGroup(StringTable.get(StringTable.CONNECT_ON_START_LABEL), 2);
    this.connectOnStartChoice.append(StringTable.get(StringTable.ENABLED), null);
    (this.transportChoice = new ChoiceGroup(StringTable.get(StringTable.TRANSPORT_LABEL), 1)).append("TCP/IP", null);
    this.transportChoice.append("HTTP", null);
    // The field takes up to three digits, so values above 300 can be typed here; OK clamps them.
    this.limitField = new TextField(StringTable.get(StringTable.LIMIT_LABEL), SettingsScreen.limitCount + "", 3, 2);
    (this.statusChoice = new ChoiceGroup(StringTable.get(StringTable.STATUS_LABEL), 2)).append(StringTable.get(StringTable.ENABLED), null);
    (this.historyChoice = new ChoiceGroup(StringTable.get(StringTable.HISTORY_LABEL), 2)).append(StringTable.get(StringTable.ENABLED), null);
    (this.retryChoice = new ChoiceGroup(StringTable.get(StringTable.RETRY_LABEL), 1)).append(StringTable.get(StringTable.RETRY_NONE), null);
    // Retry index 0 to 3 equals retryCount, so the stored count must stay in that range for
    // setSelectedIndex in loadSettings.
    this.retryChoice.append("1", null);
    this.retryChoice.append("2", null);
    this.retryChoice.append("3", null);
    this.retryChoice.setSelectedIndex(0, true);
    // Interactive gauge with ten steps. On OK its value times 10 becomes volume.
    this.volumeGauge = new Gauge("Volume:", true, 10, SettingsScreen.volume / 10);
    (this.themeChoice = new ChoiceGroup(StringTable.get(StringTable.THEME_LABEL), 1)).append(StringTable.get(StringTable.THEME_FIRST), null);
    this.themeChoice.append(StringTable.get(StringTable.THEME_SECOND), null);
    this.themeChoice.append(StringTable.get(StringTable.THEME_THIRD), null);
    this.themeChoice.setSelectedIndex(0, true);
    (this.notifyChoice = new ChoiceGroup(StringTable.get(StringTable.NOTIFY_LABEL), 2)).append(StringTable.get(StringTable.ENABLED), null);
    this.notifyChoice.setSelectedIndex(0, false);
    (this.alertChoice = new ChoiceGroup(StringTable.get(StringTable.ALERT_LABEL), 2)).append(StringTable.get(StringTable.ENABLED), null);
    this.alertChoice.setSelectedIndex(0, true);
    (this.sortChoice = new ChoiceGroup(StringTable.get(StringTable.SORT_LABEL), 1)).append(StringTable.get(StringTable.SORT_FIRST), null);
    this.sortChoice.append(StringTable.get(StringTable.SORT_SECOND), null);
    this.sortChoice.setSelectedIndex(0, true);
    (this.debugChoice = new ChoiceGroup(StringTable.get(StringTable.DEBUG_LABEL), 2)).append(StringTable.get(StringTable.CONFIRM), null);
    (this.startModeChoice = new ChoiceGroup(StringTable.get(StringTable.START_MODE), 1)).append(StringTable.START_MODE_FIRST, null);
    this.startModeChoice.append(StringTable.START_MODE_SECOND, null);
    // The entry texts must match the labels tested in showScreen, because it picks the page by the
    // selected entry's string.
    this.append(StringTable.get(StringTable.CONNECTION_PAGE), null);
    this.append(StringTable.get(StringTable.GENERAL_PAGE), null);
    this.append(StringTable.get(StringTable.NOTIFICATIONS_PAGE), null);
    this.append(StringTable.get(StringTable.LIMIT_PAGE), null);
    this.append(StringTable.get(StringTable.DEBUG_PAGE), null);
    this.append(StringTable.get(StringTable.RESET_PAGE), null);
    this.append(StringTable.get(StringTable.START_MODE), null);
    this.setSelectedIndex(0, true);
    if (this.okCommand != null) {
      this.removeCommand(this.okCommand);
      this.form.removeCommand(this.okCommand);
    }
    if (this.backCommand != null) {
      this.removeCommand(this.backCommand);
      this.form.removeCommand(this.backCommand);
    }
    // OK and Confirm share the OK command type and priority, and Back and Cancel share the back
    // type. Only OK and Back go on the list; showScreen puts commands on the Form.
    this.okCommand = new Command(StringTable.get(StringTable.OK), IMLoader.okCommandType, 1);
    this.backCommand = new Command(StringTable.get(StringTable.BACK), IMLoader.backCommandType, 2);
    this.resetCommand = new Command(StringTable.get(StringTable.CONFIRM), IMLoader.okCommandType, 1);
    this.cancelCommand = new Command(StringTable.get(StringTable.CANCEL), IMLoader.backCommandType, 2);
    this.addCommand(this.okCommand);
    this.addCommand(this.backCommand);
    // This call must follow the control creation above, since loadSettings writes the stored
    // values into those controls.
    this.loadSettings();
    this.setCommandListener(this);
  }

  /**
   * Rebuilds the shared Form for the page whose label is page. Pages are matched by their displayed
   * text, so every List entry must equal one of these StringTable labels.
   */
  private void showScreen(final String page) {
    // Items are reused between pages, and an Item may belong to only one Form at a time. The old
    // page's items must therefore be removed before new ones are appended.
    while (this.form.size() > 0) {
      this.form.delete(0);
    }
    boolean resetPage = false;
    if (page.equals(StringTable.get(StringTable.CONNECTION_PAGE))) {
      if (SettingsScreen.tcpSupported) {
        this.form.append(StringTable.get(StringTable.TRANSPORT_INFO));
        this.form.append(this.transportChoice);
      } else {
        this.form.append(StringTable.get(StringTable.TRANSPORT_UNAVAILABLE));
      }
      this.form.append(this.pollingField);
    } else if (page.equals(StringTable.get(StringTable.GENERAL_PAGE))) {
      this.form.append(this.connectOnStartChoice);
      this.form.append(this.sortChoice);
      this.form.append(this.statusChoice);
      this.form.append(this.historyChoice);
    } else if (page.equals(StringTable.get(StringTable.NOTIFICATIONS_PAGE))) {
      this.form.append(StringTable.get(StringTable.NOTIFICATIONS_INFO));
      this.form.append(this.notifyChoice);
      // The alert choice is shown only when platformType is 2. The retry choice and volume gauge
      // are shown only when sound is supported.
      if (IMLoader.getInstance().platformType == 2) {
        this.form.append(this.alertChoice);
      }
      if (IMLoader.isSoundSupported()) {
        this.form.append(this.retryChoice);
        this.form.append(this.volumeGauge);
      }
      // The theme choice needs both conditions.
      if (IMLoader.isSoundSupported() && IMLoader.getInstance().platformType == 2) {
        this.form.append(StringTable.get(StringTable.THEME_INFO));
        this.form.append(this.themeChoice);
      }
    } else if (page.equals(StringTable.get(StringTable.LIMIT_PAGE))) {
      this.form.append(this.limitField);
    } else if (page.equals(StringTable.get(StringTable.RESET_PAGE))) {
      // The reset page takes Confirm and Cancel in place of OK; resetPage stops OK from being added
      // back below.
      this.form.removeCommand(this.okCommand);
      this.form.append(StringTable.get(StringTable.RESET_INFO));
      this.form.addCommand(this.resetCommand);
      this.form.addCommand(this.cancelCommand);
      resetPage = true;
    } else if (page.equals(StringTable.get(StringTable.DEBUG_PAGE))) {
      this.form.append(this.debugChoice);
    } else if (page.equals(StringTable.get(StringTable.START_MODE))) {
      this.form.append(this.startModeChoice);
    }
    // Removes any Confirm and Cancel left from an earlier reset page and puts OK back.
    if (!resetPage) {
      this.form.removeCommand(this.resetCommand);
      this.form.removeCommand(this.cancelCommand);
      this.form.addCommand(this.okCommand);
    }
    this.form.addCommand(this.backCommand);
    // A fresh handler for each page routes the Form's commands back to this screen.
    this.form.setCommandListener(new SettingsCommandHandler(this));
    IMLoader.setCurrent(this.form);
    // Config slot SETTING_CONNECTION_HINT_SHOWN marks that the connection hint has been shown; it is
    // set to 1 before the alert so the hint appears at most once.
    if (page.equals(StringTable.get(StringTable.CONNECTION_PAGE)) && AppConfig.getValue(SETTING_CONNECTION_HINT_SHOWN) == 0) {
      AppConfig.setValue(1, SETTING_CONNECTION_HINT_SHOWN);
      if (!AppState.hintsDisabled) {
        // Timeout -2 is Alert.FOREVER, so the hint stays until the user dismisses it and then
        // returns to the Form.
        IMLoader.showAlert("", StringTable.get(StringTable.CONNECTION_HINT), null, AlertType.INFO, -2, this.form);
      }
    }
  }

  /**
   * Handles OK, Back, Cancel, page selection and Confirm. On OK it validates the fields, shows the
   * saved alert, copies values into the static fields and stores them. It then reconnects, and
   * also restarts the connection or refreshes the main screen when the relevant values changed.
   */
  public final void commandAction(final Command command, final Displayable displayable) {
    // Set when connect-on-start changed, so that the main screen is refreshed at the end.
    boolean selected = false;
    if (command == this.okCommand) {
      String message = StringTable.get(StringTable.SETTINGS_SAVED);
      int pollingMinutes;
      try {
        // The value is clamped to 1..10 minutes. For example, "0" becomes 1, "25" becomes 10 with
        // a note added to the message, and a non-number such as an empty field becomes 1.
        pollingMinutes = Integer.parseInt(this.pollingField.getString());
        if (pollingMinutes <= 0) {
          pollingMinutes = 1;
        } else if (pollingMinutes > 10) {
          pollingMinutes = 10;
          message = message + " Polling rate is set to 10 min.";
        }
      } catch (NumberFormatException ex) {
        pollingMinutes = 1;
      }
      // Writes the clamped value back so that the field shows what was saved.
      this.pollingField.setString(pollingMinutes + "");
      if (SettingsScreen.connectOnStart != this.connectOnStartChoice.isSelected(0)) {
        selected = true;
      }
      // Switching transport adds a note to the saved message; tcpTransport itself is not changed
      // here, only the stored value SETTING_TCP_TRANSPORT that the next start reads.
      if (this.transportChoice.getSelectedIndex() == 0 && !SettingsScreen.tcpTransport) {
        message = message + StringTable.get(StringTable.CHANGE_NOTE) + StringTable.get(StringTable.TCP_NOTE);
      } else if (this.transportChoice.getSelectedIndex() == 1 && SettingsScreen.tcpTransport) {
        message = message + StringTable.get(StringTable.CHANGE_NOTE);
      }
      // A failed parse keeps 0, and the result is clamped to 0..300. For example, "450" becomes
      // 300 and "-5" becomes 0.
      int limit = 0;
      try {
        limit = Integer.parseInt(this.limitField.getString());
      } catch (Exception ex2) {}
      if (limit < 0) {
        limit = 0;
      }
      if (limit > 300) {
        limit = 300;
      }
      SettingsScreen.limitCount = limit;
      // startMode keeps the value read at load, so the change note appears whenever the choice
      // differs from it.
      if (this.startModeChoice.getSelectedIndex() != SettingsScreen.startMode) {
        message = message + StringTable.get(StringTable.CHANGE_NOTE);
      }
      // This alert is shown before the values are stored. A later save error shows its own alert.
      IMLoader.showAlert("", message, null, AlertType.INFO, IMLoader.alertTimeout, this.previousScreen);
      SettingsScreen.retryCount = this.retryChoice.getSelectedIndex();
      // For example, gauge value 7 is stored as volume 70.
      SettingsScreen.volume = (byte)(this.volumeGauge.getValue() * 10);
      boolean[] array = new boolean[1];
      // getSelectedFlags returns the number of checked entries. Each of these groups has one
      // entry, so a one-element array is enough, and array3 is reused for the next three groups.
      SettingsScreen.notifyEnabled = (this.notifyChoice.getSelectedFlags(array) > 0);
      SettingsScreen.sortOrder = this.sortChoice.getSelectedIndex();
      final boolean[] array2 = new boolean[1];
      SettingsScreen.alertsEnabled = (this.alertChoice.getSelectedFlags(array2) > 0);
      SettingsScreen.themeIndex = this.themeChoice.getSelectedIndex();
      final boolean[] array3 = new boolean[1];
      SettingsScreen.showStatus = (this.statusChoice.getSelectedFlags(array3) > 0);
      SettingsScreen.saveHistory = (this.historyChoice.getSelectedFlags(array3) > 0);
      // Kept so the code below can tell whether the connection must restart.
      final boolean previousDebugMode = SettingsScreen.debugMode;
      SettingsScreen.debugMode = (this.debugChoice.getSelectedFlags(array3) > 0);
      AppConfig.setValue(SettingsScreen.debugMode ? 1 : 0, SETTING_DEBUG_MODE);
      // The TCP choice goes to the AppConfig slot SETTING_TCP_TRANSPORT here and to record 7
      // below.
      AppConfig.changeState(this.transportChoice.isSelected(0) ? 1 : 0, SETTING_TCP_TRANSPORT);
      // Derived from the current interval; for example, 300000 ms gives 5. With TCP the interval
      // is 60000, so this is 1.
      final int previousPollingMinutes = SettingsScreen.pollIntervalMs / 60000;
      try {
        // saveInt and saveBoolean use setRecord on the records loadSettings creates; any failure
        // stops the remaining saves and skips the updates at the end of the try block.
        SettingsScreen.recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
        // Compared with the stored record 22 before that record is overwritten. Turning history on
        // first prepares the history, and any change notifies it.
        if (SettingsScreen.saveHistory != readBoolean(22)) {
          if (SettingsScreen.saveHistory) {
            IMLoader.getHistory().prepare();
          }
          IMLoader.getHistory().onHistorySettingChanged();
        }
        // These record numbers match the ones loadSettings reads. Record 13 is written here with
        // saveInt and at first load with saveBoolean; both forms store 1 or 0.
        saveInt(5, this.startModeChoice.getSelectedIndex());
        saveInt(1, pollingMinutes);
        saveBoolean(2, this.connectOnStartChoice.isSelected(0));
        saveBoolean(7, this.transportChoice.isSelected(0));
        saveInt(11, SettingsScreen.limitCount);
        saveInt(12, SettingsScreen.retryCount);
        saveInt(13, SettingsScreen.notifyEnabled ? 1 : 0);
        saveInt(14, SettingsScreen.sortOrder);
        saveInt(16, SettingsScreen.themeIndex);
        saveBoolean(15, SettingsScreen.alertsEnabled);
        saveBoolean(22, SettingsScreen.saveHistory);
        saveBoolean(17, SettingsScreen.showStatus);
        saveInt(20, SettingsScreen.volume);
        SettingsScreen.recordStore.closeRecordStore();
        // Reached only when every save succeeded. TCP gives 60000 whatever the field says, while
        // HTTP with 3 minutes gives 180000.
        SettingsScreen.pollIntervalMs = (this.transportChoice.isSelected(0) ? 60000 : (pollingMinutes * 60000));
        SettingsScreen.connectOnStart = this.connectOnStartChoice.isSelected(0);
      } catch (Exception ex3) {
        // Shows the exception text for three seconds, then returns to previousScreen.
        IMLoader.showAlert(StringTable.get(StringTable.ERROR), String.valueOf(ex3), null, AlertType.ERROR, 3000, this.previousScreen);
      } finally {
        try {
          // After a successful save the store is already closed, so this second close's exception
          // is ignored.
          SettingsScreen.recordStore.closeRecordStore();
        } catch (RecordStoreException ex4) {}
      }
      // Runs after every OK, whether or not saving succeeded.
      SessionTimers.getInstance().reconnect();
      // Restarts only when the polling minutes or debug mode changed, for example from 2 to 5
      // minutes.
      if (previousPollingMinutes != pollingMinutes || previousDebugMode != SettingsScreen.debugMode) {
        IMLoader.getConnection().restart();
      }
      if (selected) {
        IMLoader.getMainScreen().refresh();
      }
    } else {
      if (command == this.backCommand || command == this.cancelCommand) {
        // On the list, Back leaves settings for the screen that opened them. The Form's Back and
        // Cancel go through SettingsCommandHandler instead.
        IMLoader.setCurrent(this.previousScreen);
        return;
      }
      if (command == List.SELECT_COMMAND) {
        // The page is chosen by the selected entry's text.
        this.showScreen(this.getString(this.getSelectedIndex()));
      } else if (command == this.resetCommand) {
        // Clears and saves the AppConfig values. This branch does not touch the record store.
        AppConfig.clear();
        AppConfig.save();
        // The alert returns to the page list.
        IMLoader.showAlert("", StringTable.get(StringTable.RESET_DONE), null, AlertType.INFO, 3000, SettingsScreen.instance);
      }
    }
  }

  /**
   * Creates the instance on first use and sets previousScreen on every call. If construction
   * throws, the exception is dropped and null is returned.
   */
  public static SettingsScreen getInstance(final Displayable displayable) {
    try {
      if (SettingsScreen.instance == null) {
        SettingsScreen.instance = new SettingsScreen(displayable);
      }
      SettingsScreen.instance.previousScreen = displayable;
    } catch (Exception ex) {}
    return SettingsScreen.instance;
  }

  /**
   * Opens the page list. Back from the list then returns to displayable.
   */
  public static void show(final Displayable displayable) {
    IMLoader.setCurrent(getInstance(displayable));
  }

  /**
   * Sets defaults, then replaces debug mode and transport with the AppConfig values. It reads
   * records 1 to 22, or creates them with defaults when the store is empty. Finally it fills every
   * control and derives pollIntervalMs.
   */
  private void loadSettings() {
    // Polling defaults to 2 minutes, which is used when the store is new or cannot be read.
    int pollingMinutes = 2;
    SettingsScreen.connectOnStart = false;
    SettingsScreen.tcpTransport = true;
    // On platform type 2 notifications default to off.
    if (IMLoader.getInstance().platformType == 2) {
      SettingsScreen.notifyEnabled = false;
    } else {
      SettingsScreen.notifyEnabled = true;
    }
    SettingsScreen.retryCount = 0;
    SettingsScreen.volume = 40;
    SettingsScreen.sortOrder = 0;
    SettingsScreen.alertsEnabled = true;
    SettingsScreen.themeIndex = 0;
    SettingsScreen.showStatus = true;
    SettingsScreen.saveHistory = true;
    SettingsScreen.debugMode = (AppConfig.getValue(SETTING_DEBUG_MODE) != 0);
    // Replaces the default set above with the AppConfig value.
    SettingsScreen.tcpTransport = (AppConfig.getValue(SETTING_TCP_TRANSPORT) != 0);
    try {
      SettingsScreen.recordStore = RecordStore.openRecordStore("ImMIDPSettings", true);
      // A store that already has records is read; record IDs start at 1.
      if (SettingsScreen.recordStore.getNumRecords() > 0) {
        SettingsScreen.startMode = readInt(5);
        pollingMinutes = readInt(1);
        // A zero, as read from a record holding zeros, becomes 1 minute.
        if (pollingMinutes == 0) {
          pollingMinutes = 1;
        }
        SettingsScreen.connectOnStart = readBoolean(2);
        SettingsScreen.limitCount = readInt(11);
        SettingsScreen.retryCount = readInt(12);
        SettingsScreen.notifyEnabled = (readInt(13) != 0);
        SettingsScreen.sortOrder = readInt(14);
        // Any nonzero stored order becomes 1, since the sort choice has two entries. For example,
        // a stored 5 gives 1.
        if (SettingsScreen.sortOrder == 0) {
          SettingsScreen.sortOrder = 0;
        } else {
          SettingsScreen.sortOrder = 1;
        }
        SettingsScreen.alertsEnabled = readBoolean(15);
        SettingsScreen.themeIndex = readInt(16);
        SettingsScreen.showStatus = readBoolean(17);
        SettingsScreen.saveHistory = readBoolean(22);
        // Cast back to a byte, which fits the 0 to 100 range written on OK.
        SettingsScreen.volume = (byte)readInt(20);
      } else {
        // A new store gets its 22 records, holding the defaults set above, so saveInt and
        // saveBoolean can set them and the records read back as those defaults.
        for (int i = 0; i < 22; i++) {
          // On a new store, addRecord numbers these records 1 to 22. Each holds four zero bytes,
          // which readInt reads as 0.
          SettingsScreen.recordStore.addRecord(new byte[4], 0, 4);
        }
        saveInt(1, pollingMinutes);
        // Records 13, 15, 17 and 22 get 1 or 0 from the defaults above, and record 20 gets volume
        // 40.
        saveBoolean(13, SettingsScreen.notifyEnabled);
        saveBoolean(15, SettingsScreen.alertsEnabled);
        saveBoolean(17, SettingsScreen.showStatus);
        saveBoolean(22, SettingsScreen.saveHistory);
        saveInt(20, SettingsScreen.volume);
      }
    } catch (Exception ex) {
    } finally {
      try {
        // Runs on both paths, and also after an exception, which leaves the defaults plus whatever
        // was already read. A failed close is ignored.
        SettingsScreen.recordStore.closeRecordStore();
      } catch (Exception ex2) {}
    }
    // From here on the controls show the loaded or default values.
    this.transportChoice.setSelectedIndex(SettingsScreen.tcpTransport ? 0 : 1, true);
    this.pollingField.setString(pollingMinutes + "");
    // For example, HTTP with 3 stored minutes gives 180000, while TCP always gives 60000.
    SettingsScreen.pollIntervalMs = (SettingsScreen.tcpTransport ? 60000 : (pollingMinutes * 60000));
    this.connectOnStartChoice.setSelectedIndex(0, SettingsScreen.connectOnStart);
    this.limitField.setString(SettingsScreen.limitCount + "");
    // retryCount, themeIndex and startMode are used as indexes here. A stored value outside its
    // choice's range makes setSelectedIndex throw.
    this.retryChoice.setSelectedIndex(SettingsScreen.retryCount, true);
    this.volumeGauge.setValue(SettingsScreen.volume / 10);
    this.notifyChoice.setSelectedIndex(0, SettingsScreen.notifyEnabled);
    this.sortChoice.setSelectedIndex(SettingsScreen.sortOrder, true);
    this.alertChoice.setSelectedIndex(0, SettingsScreen.alertsEnabled);
    this.themeChoice.setSelectedIndex(SettingsScreen.themeIndex, true);
    this.statusChoice.setSelectedIndex(0, SettingsScreen.showStatus);
    this.historyChoice.setSelectedIndex(0, SettingsScreen.saveHistory);
    this.debugChoice.setSelectedIndex(0, SettingsScreen.debugMode);
    this.startModeChoice.setSelectedIndex(SettingsScreen.startMode, true);
  }

  /**
   * Writes true as the int 1 and false as 0, as four big-endian bytes from DataOutputStream, into
   * an existing record. setRecord throws if the record is missing or the store is closed.
   */
  private static void saveBoolean(final int record, final boolean value) throws IOException, RecordStoreException {
    int n = 0;
    if (value) {
      n = 1;
    }
    final ByteArrayOutputStream byteArrayOutputStream;
    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
    dataOutputStream.writeInt(n);
    SettingsScreen.recordStore.setRecord(record, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
  }

  /**
   * Stores the value as a four-byte big-endian int in an existing record, and readInt reads it
   * back the same way.
   */
  private static void saveInt(final int record, final int value) throws IOException, RecordStoreException {
    final ByteArrayOutputStream byteArrayOutputStream;
    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
    dataOutputStream.writeInt(value);
    SettingsScreen.recordStore.setRecord(record, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
  }

  /**
   * Returns the first four bytes of the record as an int. It returns 0 when the record cannot be
   * read or holds fewer than four bytes.
   */
  private static int readInt(final int record) {
    byte[] data;
    try {
      data = SettingsScreen.recordStore.getRecord(record);
    } catch (RecordStoreException ex) {
      return 0;
    }
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
    try {
      return dataInputStream.readInt();
    } catch (IOException ex2) {
      return 0;
    }
  }

  /**
   * Returns true for any nonzero stored int. A read failure prints the record number and returns
   * false.
   */
  private static boolean readBoolean(final int record) {
    byte[] data;
    try {
      data = SettingsScreen.recordStore.getRecord(record);
    } catch (RecordStoreException ex) {
      System.out.println("EXCEPTION1 READING SETTING " + record);
      return false;
    }
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
    try {
      if (dataInputStream.readInt() != 0) {
        return true;
      }
      return false;
    } catch (IOException ex2) {
      System.out.println("EXCEPTION2 READING SETTING " + record);
      return false;
    }
  }

  /**
   * Returns the default for a setting key by testing each key in turn, and keys not listed, such
   * as 24, give 0. For example, key 1 gives 120000, and key 7 gives 1 only when
   * DeviceInfo.supportsSockets() is true.
   */
  public static int defaultSetting(final int n) {
    if (n == SettingsScreen.SETTING_POLL_INTERVAL) {
      return 120000;
    }
    if (n == SettingsScreen.SETTING_USE_COMMA) {
      return 0;
    }
    if (n == SettingsScreen.SETTING_DEFAULT_STATUS) {
      return 0;
    }
    if (n == SettingsScreen.SETTING_GATE_STATUS) {
      return 0;
    }
    if (n == SettingsScreen.SETTING_ICQ_USE_PROXY) {
      return 0;
    }
    if (n == SettingsScreen.SETTING_DEFAULT_STATUS_MESSAGE) {
      return 0;
    }
    if (n == SettingsScreen.SETTING_TCP_TRANSPORT) {
      if (DeviceInfo.supportsSockets()) {
        return 1;
      }
      return 0;
    } else {
      if (n == SettingsScreen.SETTING_ICQ_CONNECT_COUNT) {
        return 0;
      }
      if (n == SettingsScreen.SETTING_ICQ_LAST_CONNECT_TIME) {
        return 0;
      }
      if (n == SettingsScreen.SETTING_CONNECTION_HINT_SHOWN) {
        return 0;
      }
      if (n == SettingsScreen.SETTING_MSN_CLIENT) {
        return 0;
      }
      if (n == SettingsScreen.SETTING_MSN_PROXY_CONNECTION) {
        return 0;
      }
      if (n == SettingsScreen.SETTING_MSN_ALERTS) {
        // Key 13 defaults to 1 only when platformType is 2.
        if (IMLoader.getInstance().platformType == 2) {
          return 1;
        }
        return 0;
      } else {
        if (n == SettingsScreen.SETTING_ICQ_FORCE_GUEST) {
          return 0;
        }
        if (n == SettingsScreen.SETTING_USE_GATE) {
          return 1;
        }
        if (n == SettingsScreen.SETTING_LIMIT_EXCEEDED) {
          return 0;
        }
        if (n == SettingsScreen.SETTING_SHOW_REMOTE_VERSION) {
          return 1;
        }
        if (n == SettingsScreen.SETTING_LAST_SAVED_PRESENCE) {
          return 0;
        }
        if (n == SettingsScreen.SETTING_DEFAULT_GROUP) {
          return 0;
        }
        if (n == SettingsScreen.SETTING_ICQ_PROXY_TO_USE) {
          return 40;
        }
        if (n == SettingsScreen.SETTING_DEBUG_MODE) {
          return 1;
        }
        if (n == SettingsScreen.SETTING_LOCATION) {
          return 1;
        }
        if (n == SettingsScreen.SETTING_MSN_PROXY_PORT) {
          return 60000;
        }
        return 0;
      }
    }
  }

  public static boolean isSaveHistory() {
    return SettingsScreen.saveHistory;
  }

  /**
   * These package-level accessors let SettingsCommandHandler read this screen's commands, Form and
   * instance.
   */
  static Command getBackCommand(final SettingsScreen screen) {
    return screen.backCommand;
  }

  static Command getCancelCommand(final SettingsScreen screen) {
    return screen.cancelCommand;
  }

  static SettingsScreen peekInstance() {
    return SettingsScreen.instance;
  }

  static Command getOkCommand(final SettingsScreen screen) {
    return screen.okCommand;
  }

  static Command getResetCommand(final SettingsScreen screen) {
    return screen.resetCommand;
  }

  static Form getForm(final SettingsScreen screen) {
    return screen.form;
  }

  static {
    // Sets the key numbers for the private constants and the field values that apply before
    // loadSettings replaces them. retryCount starts at 1 here, but loadSettings resets it to 0.
    SettingsScreen.SETTING_POLL_INTERVAL = 1;
    SettingsScreen.SETTING_USE_COMMA = 2;
    SettingsScreen.SETTING_ICQ_CONNECT_COUNT = 8;
    SettingsScreen.SETTING_ICQ_LAST_CONNECT_TIME = 9;
    SettingsScreen.SETTING_LIMIT_EXCEEDED = 16;
    SettingsScreen.SETTING_MSN_PROXY_PORT = 23;
    SettingsScreen.limitCount = 0;
    SettingsScreen.pollIntervalMs = 120000;
    SettingsScreen.connectOnStart = false;
    SettingsScreen.tcpTransport = true;
    SettingsScreen.tcpSupported = true;
    SettingsScreen.lastChoice = 0;
    SettingsScreen.retryCount = 1;
    SettingsScreen.startMode = 0;
    SettingsScreen.notifyEnabled = true;
    SettingsScreen.sortOrder = 0;
    SettingsScreen.alertsEnabled = true;
    SettingsScreen.themeIndex = 0;
    SettingsScreen.showStatus = true;
    SettingsScreen.saveHistory = true;
    SettingsScreen.debugMode = false;
    SettingsScreen.volume = 40;
  }
}
