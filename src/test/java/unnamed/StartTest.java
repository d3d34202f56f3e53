package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash, then the main menu. */
public class StartTest {

  @Test
  public void splashGivesWayToMainMenu() throws Exception {
    Phone.start();
    assertTrue(Phone.sawSplash);
    assertTrue(Phone.sawMenu);
  }
}
