/*
 * Tests the gate's socket port 8091 and the client's switch back to HTTP. logsInOverSocket logs in
 * with tcpTransport set and pings. It then forces an idle check and makes sure no extra worker
 * thread is left running. The two fall-back tests start from unreachableSocket, which leaves an
 * unstarted SocketGateClient pointed at port 1, so each test decides what is queued before
 * start(). tcpTransport is static and shared by all tests, so the @After hook sets it back to
 * false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import org.junit.After;
import org.junit.Test;

/** The socket gate, and its fall-back to HTTP when the socket can't connect. */
public class SocketTest {

  @After
  public void httpAgain() {
    SettingsScreen.tcpTransport = false;
  }

  /** After an HTTP log-in, puts in a socket client, not yet started, that can't connect. */
  private static AppState unreachableSocket() throws Exception {
    Phone.loginHttp();
    SettingsScreen.tcpTransport = true;
    AppState state = IMLoader.getAppState();
    // The running client is stopped before the new one is put in its place.
    AppState.getConnection(state).stop();
    AppState.setConnection(state, new SocketGateClient(new ServerMessageHandler(state), "socket://127.0.0.1:1"));
    // Marked disconnected so that waitForHttpLogin passes only after a new log-in.
    state.setConnected(false);
    return state;
  }

  private static void waitForHttpLogin() throws Exception {
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isConnected() && IMLoader.getAppState().sessionActive
            && !(IMLoader.getConnection() instanceof SocketGateClient);
      }
    });
  }

  @Test
  public void logsInOverSocket() throws Exception {
    Phone.start();
    SettingsScreen.tcpTransport = true;
    IMLoader.getMidlet().login();
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getConnection() instanceof SocketGateClient && IMLoader.getAppState().isConnected()
            && AppState.getActiveTransports(IMLoader.getAppState()).containsKey(new Character('I'));
      }
    });
    assertEquals("socket://127.0.0.1:8091", IMLoader.getConnection().getGateUrl());
    // A snapshot of the gate's received lines, so the wait below is met only by a line that
    // arrives after the ping.
    final int before = Phone.gate.received().size();
    IMLoader.getAppState().sendPing();
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.gate.received().size() > before;
      }
    });
    final SocketGateClient socket = (SocketGateClient) IMLoader.getConnection();
    int workers = workers();
    // A last activity of 0 makes the socket look idle to IdleCheckTask. The test waits until the
    // private output field is non-null, then checks that the number of SocketGateClient.run frames
    // has not grown.
    SocketGateClient.setLastActivity(socket, 0);
    new IdleCheckTask(socket, socket).run();
    Phone.waitFor(new Phone.Check() {
      public boolean ok() throws Exception {
        return Phone.field(SocketGateClient.class, socket, "output") != null;
      }
    });
    assertEquals(workers, workers());
  }

  private static int workers() {
    int count = 0;
    // Counts stack frames, not threads, so a thread with run twice on its stack would count twice.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        count += frame.getClassName().equals(SocketGateClient.class.getName()) && frame.getMethodName().equals("run") ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  public void fallBackHandsOnEveryQueuedLine() throws Exception {
    AppState state = unreachableSocket();
    state.sendLogin();
    // Queued before start, so the line must survive the failed socket and reach the gate over
    // HTTP.
    AppState.getConnection(state).enqueue("Msg tr(I) uid(100200) msg(queued)");
    AppState.getConnection(state).start();
    waitForHttpLogin();
    Phone.waitForLine("Msg tr(I) uid(100200) msg(queued)");
  }

  @Test
  public void fallsBackToHttpWhenSocketIsClosed() throws Exception {
    AppState state = unreachableSocket();
    AppConfig.changeState(1, 7);
    AppState.getConnection(state).start();
    waitForHttpLogin();
    assertFalse(SettingsScreen.tcpTransport);
    // After the fall-back, both the static flag and the stored TCP setting are off, and the gate
    // URL is an HTTP one.
    assertEquals(0, AppConfig.getValue(SettingsScreen.SETTING_TCP_TRANSPORT));
    assertTrue(IMLoader.getConnection().getGateUrl().startsWith("http://127.0.0.1:"));
  }
}
