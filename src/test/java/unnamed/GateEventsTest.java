/*
 * JUnit tests that inject gate lines and check what the app sends back or shows: an authorization
 * answer, error alerts and re-login after a lost session, switching between gate ports, avatar
 * hashes, per-transport parameters, a once-a-day update prompt and SMS credit notices.
 * waitForLineAfter narrows waiting to the lines sent after a given count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.IMLoader;

import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The gate's events as the operator gives them on the stand-in. */
public class GateEventsTest {

  /**
   * Polls, through Phone.waitFor, the lines the gate has received from index from onward for one
   * starting with prefix. Lines before from are skipped, so a match already present from an
   * earlier step does not count.
   */
  private static void waitForLineAfter(final int from, final String prefix) throws Exception {
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        List<String> lines = Phone.gate.received();
        for (int i = from; i < lines.size(); i++) {
          if (lines.get(i).startsWith(prefix)) {
            return true;
          }
        }
        return false;
      }
    });
  }

  @Test
  public void authorizationRequestIsAnswered() throws Exception {
    Phone.loginAccount();
    Phone.gateSays("AReq tr(I) uid(4242) msg(add me)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof InfoScreen;
      }
    });
    // Pressing OK on the prompt, through a ChatCommandListener for uid 4242 on I, must send AResp
    // with ans(true) and then show a chat screen.
    new ChatCommandListener(null, "4242", 'I', null, Phone.current()).commandAction(OkCommand.OK, Phone.current());
    Phone.waitForLine("AResp tr(I) uid(4242) ans(true)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof ChatScreen;
      }
    });
  }

  @Test
  public void errorsAreShownAndSessionLossLogsInAgain() throws Exception {
    Phone.loginAccount();
    Phone.gateSays("Err code(22) desc(busy)");
    // The code and desc combine as in ErrorReporter: "Gate error 22: busy".
    Phone.waitForAlert("Gate error 22: busy");
    // The lines from the first login already contain Session and Login, so only lines after this
    // count are checked.
    int from = Phone.gate.received().size();
    Phone.gateSays("Err code(1)");
    waitForLineAfter(from, "Session inst(");
    waitForLineAfter(from, "Login tr(I)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isTransportActive('I');
      }
    });
  }

  @Test
  public void failOverToBackupGateAndRedirectBack() throws Exception {
    Phone.loginHttp();
    IMLoader.show(IMLoader.getMessageScreen());
    Phone.waitForScreen(IMLoader.getMessageScreen());
    AppState state = IMLoader.getAppState();
    AppState.resetSession(state);
    // handleFailure must return true and move the gate URL from port 8089 to 8090; the later Rdr
    // line moves it back to 8089.
    assertTrue(new ServerMessageHandler(state).handleFailure("down"));
    assertEquals("http://127.0.0.1:8090/gate", AppState.getConnection(state).getGateUrl());
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isConnected();
      }
    });
    Phone.gateSays("Rdr ip(127.0.0.1) port(8089)");
    assertEquals("http://127.0.0.1:8089/gate", AppState.getConnection(state).getGateUrl());
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isConnected() && IMLoader.getAppState().sessionActive;
      }
    });
    // After the reconnects, the message screen that was shown before the failure must still be
    // current.
    Thread.sleep(500);
    assertSame(IMLoader.getMessageScreen(), Phone.current());
  }

  @Test
  public void avatarHashFetchesAndEmptyHashRemoves() throws Exception {
    Phone.loginAccount();
    // a hash kept from an earlier run is read from the store at the first avatar line
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    // One entry, key "I:100300" with hash "k9", is written in DataOutputStream form for the app to
    // read from "ImAvatars".
    out.writeInt(1);
    out.writeUTF("I:100300");
    out.writeUTF("k9");
    out.writeInt(0);
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ImAvatars", true);
    // RMS numbers the first record 1, so a store left over from an earlier run has that record
    // overwritten and the test starts the same way each time.
    if (store.getNumRecords() == 0) {
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
    } else {
      store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    }
    store.closeRecordStore();
    // A new hash for the contact must make the app request the avatar with AvatarGet, passing the
    // ext value.
    Phone.gateSays("AvatarHash tr(I) uid(100200) hash(h1) ext(h1)");
    Phone.waitForLine("AvatarGet tr(I) uid(100200) ext(h1)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return "h1".equals(AvatarStore.getHash('I', "100200"));
      }
    });
    // An empty hash removes the stored hash for that contact only; the preloaded entry for
    // I:100300 must survive.
    Phone.gateSays("AvatarHash tr(I) uid(100200) hash() ext()");
    assertNull(AvatarStore.getHash('I', "100200"));
    assertEquals("k9", AvatarStore.getHash('I', "100300"));
  }

  @Test
  public void paramsKeepFacebookAndTwitterTokens() throws Exception {
    Phone.start();
    Phone.gateSays("Params tr(F) sessionKey(k1)");
    Phone.gateSays("Params tr(T) accessToken(a1) accessTokenSecret(s1)");
    // After this line, which carries only accessToken(a2), the test still expects accessToken a1
    // and accessTokenSecret s1 from the earlier line.
    Phone.gateSays("Params tr(T) accessToken(a2)");
    assertEquals("k1", AppConfig.getTransportParams('F').get("sessionKey"));
    assertEquals("a1", AppConfig.getTransportParams('T').get("accessToken"));
    assertEquals("s1", AppConfig.getTransportParams('T').get("accessTokenSecret"));
  }

  @Test
  public void updatePromptShowsOnceADay() throws Exception {
    Phone.start();
    AppConfig.setLong(0, 18);
    Phone.gateSays("UpdAvail ulevel(2) uversion(2.1) uurl(http://127.0.0.1:8089/u)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof Form && !(Phone.current() instanceof InfoScreen);
      }
    });
    // Showing the prompt must store the current time, within one minute, under entry 18 of
    // AppConfig.
    assertTrue(System.currentTimeMillis() - AppConfig.getLong(18) < 60000);
    IMLoader.show(IMLoader.getMainScreen());
    Phone.waitForScreen(IMLoader.getMainScreen());
    // The same update line again on the same day must not show the prompt, so the main screen is
    // still current 300 ms later.
    Phone.gateSays("UpdAvail ulevel(2) uversion(2.1) uurl(http://127.0.0.1:8089/u)");
    Thread.sleep(300);
    assertSame(IMLoader.getMainScreen(), Phone.current());
  }

  @Test
  public void smsPriceAndCreditsAreShown() throws Exception {
    Phone.loginHttp();
    // A price given as credits(3) shows as "SMS price: 3 credits", and SmsSt with only credits
    // shows as "Credits: 10"; both texts match ScreenListener's formats.
    Phone.gateSays("SmsPrice credits(3)");
    Phone.waitForAlert("SMS price: 3 credits");
    Phone.gateSays("SmsSt credits(10)");
    Phone.waitForAlert("Credits: 10");
  }
}
