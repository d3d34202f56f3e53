package unnamed;

import static org.junit.Assert.assertEquals;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 16: settings are saved, come back at the next start, and Reset restores the defaults. */
public class SettingsTest {

  @Test
  public void savedSettingsComeBackAndResetRestoresDefaults() throws Exception {
    Phone.loginHttp();
    SettingsScreen screen = SettingsScreen.getInstance(IMLoader.getMainScreen());
    for (int i = 0; i < screen.size(); i++) {
      if (screen.getString(i).equals(StringTable.get(StringTable.CONNECTION_PAGE))) {
        screen.setSelectedIndex(i, true);
      }
    }
    screen.commandAction(List.SELECT_COMMAND, screen);
    Phone.waitForAlert(StringTable.get(StringTable.CONNECTION_HINT));
    assertEquals(1, AppConfig.getValue(10));
    ((TextField) Phone.field(SettingsScreen.class, screen, "pollingField")).setString("25");
    ((TextField) Phone.field(SettingsScreen.class, screen, "limitField")).setString("400");
    ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "transportChoice")).setSelectedIndex(1, true);
    ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "notifyChoice")).setSelectedIndex(0, true);
    Form form = (Form) Phone.field(SettingsScreen.class, screen, "form");
    screen.commandAction((Command) Phone.field(SettingsScreen.class, screen, "okCommand"), form);
    assertEquals(600000, SettingsScreen.pollIntervalMs);
    assertEquals(300, SettingsScreen.limitCount);

    java.lang.reflect.Field instance = SettingsScreen.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    SettingsScreen.limitCount = 0;
    screen = SettingsScreen.getInstance(IMLoader.getMainScreen());
    assertEquals("10", ((TextField) Phone.field(SettingsScreen.class, screen, "pollingField")).getString());
    assertEquals(300, SettingsScreen.limitCount);
    assertEquals(false, SettingsScreen.tcpTransport);
    assertEquals(true, ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "notifyChoice")).isSelected(0));

    screen.commandAction((Command) Phone.field(SettingsScreen.class, screen, "resetCommand"), form);
    assertEquals(SettingsScreen.defaultSetting(10), AppConfig.getValue(10));
    SettingsScreen.tcpTransport = false;
  }
}
