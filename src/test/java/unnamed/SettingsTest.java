/*
 * Exercises SettingsScreen through its private fields, read by reflection, in three rounds. Values
 * typed on the connection page are confirmed with OK. Clearing the private instance field then
 * forces getInstance to build a new screen, which must load those values back. Reset must restore
 * the hint flag to its default. After the record store is deleted, a new screen must fall back to
 * the static notifyEnabled value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings are saved, come back at the next start, and Reset restores the defaults. */
public class SettingsTest {

  @Test
  public void savedSettingsComeBackAndResetRestoresDefaults() throws Exception {
    Phone.loginHttp();
    SettingsScreen screen = SettingsScreen.getInstance(IMLoader.getMainScreen());
    open(screen, StringTable.CONNECTION_PAGE);
    Phone.waitForAlert(StringTable.get(StringTable.CONNECTION_HINT));
    // Opening the connection page shows the hint alert and stores 1 in the hint-shown setting.
    assertEquals(1, AppConfig.getValue(SettingsScreen.SETTING_CONNECTION_HINT_SHOWN));
    ((TextField) Phone.field(SettingsScreen.class, screen, "pollingField")).setString("25");
    ((TextField) Phone.field(SettingsScreen.class, screen, "limitField")).setString("400");
    ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "transportChoice")).setSelectedIndex(1, true);
    ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "notifyChoice")).setSelectedIndex(0, true);
    // Timer states are set for 'A' and 'J' before saving. After saving, moving 'A' to 1 must leave
    // a keep-alive timer, and clearAll then ends the timers.
    SessionTimers timers = SessionTimers.getInstance();
    timers.setState('A', 2);
    timers.setState('J', 2);
    Form form = (Form) Phone.field(SettingsScreen.class, screen, "form");
    screen.commandAction((Command) Phone.field(SettingsScreen.class, screen, "okCommand"), form);
    // The values are not kept as typed: 25 in the polling field yields 600000 ms, and a limit of
    // 400 yields 300.
    assertEquals(600000, SettingsScreen.pollIntervalMs);
    assertEquals(300, SettingsScreen.limitCount);
    timers.setState('A', 1);
    assertNotNull(Phone.field(SessionTimers.class, timers, "keepAliveTimer"));
    timers.clearAll();

    // Nulling the private static instance makes the next getInstance build a new screen, as at the
    // next start.
    java.lang.reflect.Field instance = SettingsScreen.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Zeroing the static first means the later check passes only if the new screen reloads 300
    // from storage.
    SettingsScreen.limitCount = 0;
    screen = SettingsScreen.getInstance(IMLoader.getMainScreen());
    assertEquals("10", ((TextField) Phone.field(SettingsScreen.class, screen, "pollingField")).getString());
    assertEquals(300, SettingsScreen.limitCount);
    assertEquals(false, SettingsScreen.tcpTransport);
    assertEquals(true, ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "notifyChoice")).isSelected(0));

    // The form from the first screen is passed only as the displayable argument of the command.
    screen.commandAction((Command) Phone.field(SettingsScreen.class, screen, "resetCommand"), form);
    assertEquals(SettingsScreen.defaultSetting(SettingsScreen.SETTING_CONNECTION_HINT_SHOWN),
        AppConfig.getValue(SettingsScreen.SETTING_CONNECTION_HINT_SHOWN));
    open(screen, StringTable.RESET_PAGE);
    open(screen, StringTable.GENERAL_PAGE);
    // getCommands is not public on Displayable, so it is called by reflection. After the reset
    // page, opening the general page must leave the form without the reset command.
    java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    assertFalse(((java.util.Vector) commands.invoke(Phone.field(SettingsScreen.class, screen, "form")))
        .contains(Phone.field(SettingsScreen.class, screen, "resetCommand")));

    // With the settings record store gone, the new screen has only defaults, so the notify choice
    // must match the static notifyEnabled.
    javax.microedition.rms.RecordStore.deleteRecordStore("ImMIDPSettings");
    instance.set(null, null);
    screen = SettingsScreen.getInstance(IMLoader.getMainScreen());
    assertEquals(SettingsScreen.notifyEnabled, ((ChoiceGroup) Phone.field(SettingsScreen.class, screen, "notifyChoice")).isSelected(0));
    // Leaves HTTP selected for whichever test runs next.
    SettingsScreen.tcpTransport = false;
  }

  /**
   * Selects the entry whose text is the page's title; if none matches, SELECT acts on whatever
   * entry was already selected.
   */
  private static void open(SettingsScreen screen, int page) {
    for (int i = 0; i < screen.size(); i++) {
      if (screen.getString(i).equals(StringTable.get(page))) {
        screen.setSelectedIndex(i, true);
      }
    }
    screen.commandAction(List.SELECT_COMMAND, screen);
  }
}
