/*
 * Drives the running MIDlet through Phone against the local gate. The first test checks that an
 * HTTP log-in leaves an install id, an active session and transport 'I', then checks that a ping
 * reaches the gate as "Nop". The second logs an account in from the accounts screen and checks the
 * Login line the gate recorded. It then feeds a Fail line to the client and checks the alert it
 * raises.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import core.IMLoader;

import org.junit.Test;

/** Gate log-in over HTTP, keep-alive, and an account log-in. */
public class GateLoginTest {

  @Test
  public void registersOpensSessionAndPings() throws Exception {
    Phone.loginHttp();
    assertTrue(AppConfig.getInstance().getInstallId().length() > 0);
    assertTrue(IMLoader.getAppState().sessionActive);
    assertTrue(AppState.getActiveTransports(IMLoader.getAppState()).containsKey(new Character('I')));
    // received() returns a copy, so this size is a snapshot; the check below looks only at the
    // first line recorded after it, which must be exactly "Nop".
    final int before = Phone.gate.received().size();
    IMLoader.getAppState().sendPing();
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.gate.received().size() > before && Phone.gate.received().get(before).equals("Nop");
      }
    });
  }

  @Test
  public void accountLogsInAndFailureReachesListener() throws Exception {
    Phone.loginHttp();
    AccountsScreen accounts = IMLoader.getAccountsScreen();
    // Entry 2 opens the form whose first two fields take the login and the password, as the
    // expected Login line with login(555) and pwd(secret) shows.
    accounts.setSelectedIndex(2, true);
    accounts.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, accounts);
    javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.field(AccountsScreen.class, accounts, "form");
    Phone.waitForScreen(form);
    ((javax.microedition.lcdui.TextField) form.get(0)).setString("555");
    ((javax.microedition.lcdui.TextField) form.get(1)).setString("secret");
    accounts.commandAction((javax.microedition.lcdui.Command) Phone.field(AccountsScreen.class, accounts, "okCommand"), form);
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isTransportActive('J') && IMLoader.getContactList().containsKey("J:carol@example.org");
      }
    });
    // The test does not fix the order of the pwd and login parameters, so either order passes.
    assertTrue(Phone.gate.received().contains("Login tr(J) pwd(secret) login(555)")
        || Phone.gate.received().contains("Login tr(J) login(555) pwd(secret)"));

    // The line goes straight to a message handler, not through the gate; code 2 on tr(A) must
    // raise the transportFailed alert that names AIM.
    Phone.gateSays("Fail code(2) tr(A)");
    Phone.waitForAlert(StringTable.format(StringTable.transportFailed, "AIM"));
  }
}
