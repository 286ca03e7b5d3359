package minovex;

import javax.microedition.lcdui.Image;

/**
 * A picture as Resources.loadImage gives it: the scaled image and the picture's original size.
 */
public final class LoadedImage
{
  public Image image;
  public int width;
  public int height;
}
