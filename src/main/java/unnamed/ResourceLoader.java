package unnamed;

import javax.microedition.lcdui.Image;

/** Loads the images in the jar: a path as given, a bare name as "/name.png". */
final class ResourceLoader {

  static Image loadImage(String name) {
    try {
      return Image.createImage(name.startsWith("/") ? name : "/" + name + ".png");
    } catch (Exception e) {
      return null;
    }
  }
}
