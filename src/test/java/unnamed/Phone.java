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
    if (gate != null) {
      return;
    }
    gate = new GateStandIn(8089, 8090, 8091, "stubs/contacts.txt");
    gate.start();
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "im.jad", "core.IMLoader"});
    waitFor(new Check() {
      public boolean ok() {
        sawSplash |= IMLoader.getInstance() != null && current() instanceof SplashCanvas;
        return IMLoader.getInstance() != null && IMLoader.getMainScreen() != null && current() == IMLoader.getMainScreen();
      }
    });
    sawMenu = true;
  }

  interface Check {
    boolean ok() throws Exception;
  }

  static void waitFor(Check check) throws Exception {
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

  /** Logs in to the gate over HTTP and waits for the session's transports. */
  static void loginHttp() throws Exception {
    start();
    if (IMLoader.getAppState().isConnected() && !(IMLoader.getConnection() instanceof SocketGateClient)) {
      return;
    }
    SettingsScreen.tcpTransport = false;
    IMLoader.getMidlet().login();
    waitFor(new Check() {
      public boolean ok() {
        return IMLoader.getAppState().isConnected();
      }
    });
  }
}
