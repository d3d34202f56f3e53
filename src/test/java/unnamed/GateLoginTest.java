package unnamed;

import static org.junit.Assert.assertTrue;

import core.IMLoader;

import org.junit.Test;

/** Jobs 2 and 3: gate log-in over HTTP, keep-alive, and an account log-in. */
public class GateLoginTest {

  @Test
  public void registersOpensSessionAndPings() throws Exception {
    Phone.loginHttp();
    assertTrue(AppConfig.getInstance().getInstallId().length() > 0);
    assertTrue(IMLoader.getAppState().sessionActive);
    assertTrue(AppState.getActiveTransports(IMLoader.getAppState()).containsKey(new Character('I')));
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() == IMLoader.getAccountsScreen();
      }
    });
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
    accounts.setSelectedIndex(0, true);
    accounts.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, accounts);
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof javax.microedition.lcdui.Form;
      }
    });
    javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.current();
    ((javax.microedition.lcdui.TextField) form.get(0)).setString("555");
    ((javax.microedition.lcdui.TextField) form.get(1)).setString("secret");
    accounts.commandAction(findOk(form), form);
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return IMLoader.getAppState().isTransportActive('I') && IMLoader.getContactList().containsKey("I:100200");
      }
    });
    assertTrue(Phone.gate.received().contains("Login tr(I) pwd(secret) login(555)")
        || Phone.gate.received().contains("Login tr(I) login(555) pwd(secret)"));

    new ServerMessageHandler(IMLoader.getAppState()).onMessage("Fail code(2) tr(A)");
    Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof javax.microedition.lcdui.Alert
            && ((javax.microedition.lcdui.Alert) Phone.current()).getString().equals(StringTable.format(StringTable.transportFailed, "AIM"));
      }
    });
  }

  static javax.microedition.lcdui.Command findOk(javax.microedition.lcdui.Displayable d) throws Exception {
    java.lang.reflect.Field f = AccountsScreen.class.getDeclaredField("okCommand");
    f.setAccessible(true);
    return (javax.microedition.lcdui.Command) f.get(IMLoader.getAccountsScreen());
  }
}
