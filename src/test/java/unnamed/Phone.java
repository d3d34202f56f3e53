/*
 * Shared harness whose static gate and MIDlet serve every test. start launches GateStandIn on HTTP
 * ports 8089 and 8090 and socket port 8091, then starts the emulator, and polls until the main
 * screen is current. The log-in helpers call start first and return early when the wanted state
 * already holds, so a test may call them in any order. waitFor is the one polling loop that the
 * other wait helpers wrap, and field reads private fields by reflection.
 */
package unnamed;

import core.IMLoader;

import gate.GateStandIn;

import javax.microedition.lcdui.Displayable;

/** Starts the gate stand-in and the MIDlet under MicroEmulator's headless device, once per run. */
final class Phone {
  static GateStandIn gate;
  static boolean sawSplash;
  static boolean sawMenu;

  static synchronized void start() throws Exception {
    // A non-null gate marks that start already ran; synchronized keeps two callers from starting
    // everything twice.
    if (gate != null) {
      return;
    }
    gate = new GateStandIn(8089, 8090, 8091, "stubs/contacts.txt");
    gate.start();
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "im.jad", "core.IMLoader"});
    waitFor(new Check() {
      public boolean ok() {
        // The splash may show only briefly, so it is sampled on every poll, and |= keeps it true
        // once it has been seen.
        sawSplash |= IMLoader.getInstance() != null && current() instanceof SplashCanvas;
        return IMLoader.getInstance() != null && IMLoader.getMainScreen() != null && current() == IMLoader.getMainScreen();
      }
    });
    // Reached only when the main screen became current; a timeout throws before this line.
    sawMenu = true;
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void waitFor(Check check) throws Exception {
    // 150 polls 100 ms apart allow about 15 seconds before the AssertionError; a Check that throws
    // ends the wait at once.
    for (int i = 0; i < 150; i++) {
      if (check.ok()) {
        return;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("timed out");
  }

  static Displayable current() {
    return IMLoader.getDisplay().getCurrent();
  }

  /** Logs in to the gate over HTTP from the main menu and waits for the accounts screen. */
  static void loginHttp() throws Exception {
    start();
    // An existing HTTP session is reused, but a SocketGateClient left behind by a socket test
    // forces a fresh log-in.
    if (IMLoader.getAppState().isConnected() && !(IMLoader.getConnection() instanceof SocketGateClient)) {
      return;
    }
    // The static flag, which SocketTest sets to true, is cleared before menu entry 0 starts the
    // log-in.
    SettingsScreen.tcpTransport = false;
    IMLoader.getMainScreen().setSelectedIndex(0, true);
    IMLoader.getMainScreen().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, IMLoader.getMainScreen());
    waitFor(new Check() {
      public boolean ok() {
        return IMLoader.getAppState().isConnected() && current() == IMLoader.getAccountsScreen();
      }
    });
  }

  /** Logs the ICQ account in through the gate and waits for its contacts. */
  static void loginAccount() throws Exception {
    loginHttp();
    if (IMLoader.getAppState().isTransportActive('I')) {
      return;
    }
    // Skips the accounts form: it puts the credentials into the parameter table for 'I' and queues
    // that transport's line on the connection; the wait ends when contact I:100300 arrives.
    java.util.Hashtable params = AppConfig.getTransportParams('I');
    params.put("login", "555");
    params.put("pwd", "secret");
    IMLoader.getConnection().enqueue(IMLoader.getAppState().transportLine('I', (byte) -1));
    waitFor(new Check() {
      public boolean ok() {
        return IMLoader.getAppState().isTransportActive('I') && IMLoader.getContactList().containsKey("I:100300");
      }
    });
  }

  static void gateSays(String line) {
    // A new handler on the current app state takes the line as if the gate had sent it, with no
    // network involved.
    new ServerMessageHandler(IMLoader.getAppState()).onMessage(line);
  }

  static void waitForLine(final String line) throws Exception {
    waitFor(new Check() {
      public boolean ok() {
        return gate.received().contains(line);
      }
    });
  }

  static void waitForScreen(final Displayable screen) throws Exception {
    waitFor(new Check() {
      public boolean ok() {
        return current() == screen;
      }
    });
  }

  static void waitForAlert(final String text) throws Exception {
    waitFor(new Check() {
      public boolean ok() {
        return current() instanceof javax.microedition.lcdui.Alert
            && text.equals(((javax.microedition.lcdui.Alert) current()).getString());
      }
    });
  }

  /**
   * getDeclaredField finds only fields declared on type itself, not inherited ones; setAccessible
   * opens private ones.
   */
  static Object field(Class type, Object owner, String name) throws Exception {
    java.lang.reflect.Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
