/*
 * Draws the splash image centred on a white screen. It hands over to IMLoader.splashDone when a
 * key or pointer is pressed, when painting throws, or when SplashTask runs for the second time.
 * The timer runs first at once and then every splashDelayMs, so without input the splash ends
 * after about 2000 ms.
 */
package unnamed;

import core.IMLoader;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {

  private static int screenWidth;
  public static int screenHeight;
  private int splashDelayMs;
  private static Image splashImage;
  private int centerX;
  private int centerY;
  private Timer timer;

  public SplashCanvas() {
    this.splashDelayMs = 2000;
    this.centerX = 0;
    this.centerY = 0;
    this.timer = new Timer();
    SplashCanvas.splashImage = ResourceLoader.loadImage("/splash.png");
    SplashCanvas.screenWidth = this.getWidth();
    SplashCanvas.screenHeight = this.getHeight();
    this.centerX = SplashCanvas.screenWidth / 2;
    this.centerY = SplashCanvas.screenHeight / 2;
    // Scheduled with delay 0 and period splashDelayMs. SplashTask repaints on its first run and
    // dismisses the splash on its second.
    this.timer.schedule(new SplashTask(this), 0L, this.splashDelayMs);
  }

  public final void paint(final Graphics graphics) {
    try {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, SplashCanvas.screenWidth, SplashCanvas.screenHeight);
      if (SplashCanvas.splashImage != null) {
        graphics.drawImage(SplashCanvas.splashImage, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
      }
    } catch (Exception ex) {
      this.dismiss();
    }
  }

  public final void keyPressed(final int n) {
    this.dismiss();
  }

  public final void pointerPressed(final int n, final int n2) {
    this.dismiss();
  }

  /**
   * Cancels and clears the timer only once, but calls splashDone on every call.
   */
  private void dismiss() {
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
    IMLoader.getInstance().splashDone();
  }

  static void dismissSplash(final SplashCanvas canvas) {
    canvas.dismiss();
  }
}
