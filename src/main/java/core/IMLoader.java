/*
 * Acts as the MIDlet's entry point and hub. The constructor records the single instance and reads
 * the platform name, startApp builds the models and screens once and shows the splash, and
 * splashDone then moves to the main menu and may log in. The static getters read fields of that
 * instance, so they return null for the screens and models until startApp has run. login replaces
 * the gate client in AppState, starts it and sends the log-in request, and destroyApp stops
 * whichever client is active.
 */
package core;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountsScreen;
import unnamed.AppState;
import unnamed.ConversationRegistry;
import unnamed.History;
import unnamed.HomeScreen;
import unnamed.HttpGateClient;
import unnamed.MessageScreen;
import unnamed.RosterScreen;
import unnamed.SettingsScreen;
import unnamed.SplashCanvas;

/**
 * The MIDlet: shows the splash, then the main menu, and holds the screens and models the other
 * classes reach through its static getters.
 */
public class IMLoader extends MIDlet {

  public static final int actionCommandType = Command.SCREEN;
  public static final int okCommandType = Command.OK;
  public static final int backCommandType = Command.BACK;
  public static final int cancelCommandType = Command.CANCEL;
  public static final int alertTimeout = 3000;
  public static boolean paused = false;
  public static boolean convertParagraphSeparators = false;

  private static IMLoader instance = null;

  public int buildType = 0;
  public String platform = null;
  public int platformType = 0;

  private AppState appState;
  private HomeScreen mainScreen;
  private RosterScreen rosterScreen;
  private AccountsScreen accountsScreen;
  private MessageScreen messageScreen;
  private ContactList contactList;
  private History history;
  private ChatUtil chatUtil;

  public IMLoader() {
    // Set first so the static getters work from anything the MIDlet builds later.
    instance = this;
    platform = System.getProperty("microedition.platform");
    if (platform == null) {
      platform = "";
    }
    // Any platform string starting with Nokia gives 2; every other one gives 1, including the
    // empty string used when the property is missing.
    platformType = platform.startsWith("Nokia") ? 2 : 1;
    convertParagraphSeparators = platform.startsWith("SonyEricsson");
  }

  protected void startApp() {
    paused = false;
    // startApp also runs on resume after pauseApp; an existing AppState means everything is built
    // already, so only the pause flag is cleared.
    if (appState != null) {
      return;
    }
    try {
      // A missing Build-Type property makes trim throw, and a non-number makes parseInt throw;
      // both end at 0.
      buildType = Integer.parseInt(getSetting("Build-Type").trim());
    } catch (Exception e) {
      buildType = 0;
    }
    contactList = new ContactList();
    history = new History();
    chatUtil = new ChatUtil();
    appState = new AppState();
    mainScreen = new HomeScreen();
    rosterScreen = new RosterScreen();
    accountsScreen = new AccountsScreen();
    messageScreen = new MessageScreen();
    SettingsScreen.getInstance(mainScreen);
    setCurrent(new SplashCanvas());
  }

  protected void pauseApp() {
    paused = true;
  }

  protected void destroyApp(boolean unconditional) {
    if (appState != null && appState.getActiveConnection() != null) {
      appState.getActiveConnection().stop();
    }
  }

  /** Called by the splash when it closes; shows the main menu and logs in when set to. */
  public void splashDone() {
    // Only a call made while the splash is showing acts; later calls leave the display alone.
    if (getDisplay().getCurrent() instanceof SplashCanvas) {
      setCurrent(mainScreen);
      if (SettingsScreen.connectOnStart) {
        appState.showAccountsAfterLogin = true;
        login();
      }
    }
  }

  /** Creates the gate client, starts it and sends the gate log-in. */
  public void login() {
    // The order matters: the new client must exist before it is started, and sendLogin enqueues on
    // that client.
    appState.resetGateClient();
    appState.getActiveConnection().start();
    appState.sendLogin();
  }

  public void requestFinished() {
  }

  public void exit(boolean unconditional) {
    destroyApp(unconditional);
    notifyDestroyed();
  }

  public String getSetting(String key) {
    return getAppProperty(key);
  }

  public static IMLoader getInstance() {
    return instance;
  }

  public static IMLoader getMidlet() {
    return instance;
  }

  public static AppState getAppState() {
    return instance.appState;
  }

  public static HomeScreen getMainScreen() {
    return instance.mainScreen;
  }

  public static RosterScreen getRosterScreen() {
    return instance.rosterScreen;
  }

  public static AccountsScreen getAccountsScreen() {
    return instance.accountsScreen;
  }

  public static MessageScreen getMessageScreen() {
    return instance.messageScreen;
  }

  public static ContactList getContactList() {
    return instance.contactList;
  }

  public static ConversationRegistry getConversationRegistry() {
    return ConversationRegistry.getInstance();
  }

  public static History getHistory() {
    return instance.history;
  }

  public static AppState getMessenger() {
    return instance.appState;
  }

  public static ChatUtil getChatUtil() {
    return instance.chatUtil;
  }

  public static HttpGateClient getConnection() {
    return instance.appState.getActiveConnection();
  }

  public static Display getDisplay() {
    return Display.getDisplay(instance);
  }

  public static void setCurrent(Displayable displayable) {
    getDisplay().setCurrent(displayable);
  }

  public static void show(Displayable displayable) {
    setCurrent(displayable);
  }

  /** Shows an alert after the screens already asked for, then next (without one, the screen before it); a timeout of -2 keeps it until dismissed. */
  public static void showAlert(String title, String text, Image image, AlertType type, int timeout, final Displayable next) {
    final Alert alert = new Alert(title, text, image, type);
    // Any timeout other than -2 is passed on unchanged, in milliseconds.
    alert.setTimeout(timeout == -2 ? Alert.FOREVER : timeout);
    // Display.setCurrent(Alert, Displayable) does not take an Alert as the next screen, so in that
    // case the alert is shown alone and the display returns to the screen before it.
    if (next == null || next instanceof Alert) {
      getDisplay().setCurrent(alert);
    } else {
      // callSerially runs the switch after the events already queued, so screens set earlier are
      // shown first.
      getDisplay().callSerially(new Runnable() {
        public void run() {
          getDisplay().setCurrent(alert, next);
        }
      });
    }
  }

  /** Like showAlert; without a next screen the current one comes back. */
  public static void showNotice(String title, String text, Image image, AlertType type, int timeout, Displayable next) {
    showAlert(title, text, image, type, timeout, next);
  }

  public static String replaceAll(String s, String from, String to) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    int j;
    // Copies each stretch before a match and then the replacement, and adds the tail after the
    // last match at the end. For s "a-b-c", from "-" and to "+", the matches at 1 and 3 give
    // "a+b+c".
    while ((j = s.indexOf(from, i)) >= 0) {
      sb.append(s.substring(i, j)).append(to);
      i = j + from.length();
    }
    return sb.append(s.substring(i)).toString();
  }

  public static boolean isSoundSupported() {
    // Sound counts as supported when either system property is present; their values are not read.
    return System.getProperty("supports.mixing") != null || System.getProperty("microedition.media.version") != null;
  }
}
