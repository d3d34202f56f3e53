package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splash, then the main menu. */
public class StartTest {

  @Test
  public void splashGivesWayToMainMenu() throws Exception {
    Phone.start();
    assertTrue(Phone.sawSplash);
    assertTrue(Phone.sawMenu);
  }
}
