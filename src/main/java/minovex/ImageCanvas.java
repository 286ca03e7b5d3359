/*
 * Shows one image file full screen inside a fit box chosen by zoom level, turned by quarter turns,
 * panned by offsets, and lets the user step through a list of files. load() fetches the image
 * through Resources.loadImage for the current box and falls back to showError() when that returns
 * null. paint() draws the result through a Sprite centred on the screen and shifted by the
 * offsets. keyReleased() changes zoom, offsets, rotation or file and then reloads or repaints. The
 * fit-box tables and the rotation index are static, so every canvas shares them.
 */
package minovex;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCanvas extends Canvas
{
  private Display display;
  private Displayable parent;
  private String fileName = "";
  private Image image = null;
  /**
   * Fit boxes per zoom level, indexed by zoomIndex. Entry 0 is set by the constructor from the
   * screen width; the other levels are fixed, up to 640x480.
   */
  private static final int[] zoomWidths = { 0, 160, 320, 640 };
  private static final int[] zoomHeights = { 0, 120, 240, 480 };
  private int zoomIndex = 0;
  /**
   * Subtracted from the screen centre in paint(), so raising offsetX moves the picture left and
   * shows more of its right side.
   */
  private int offsetX = 0;
  private int offsetY = 0;
  /**
   * False while the error picture is shown, which disables panning and zooming.
   */
  private boolean loaded = true;

  /**
   * Set by the caller before use: the paths the previous and next keys cycle through, and the
   * current position in them. Elements become strings through "" + element.
   */
  public Vector files = null;
  public int fileIndex = -1;
  private static int[] rotations = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
  /**
   * Index into rotations. Being static, the chosen turn carries over to the next canvas until key
   * 5 resets it.
   */
  private static int rotation = 0;
  private int imageWidth;
  private int imageHeight;

  ImageCanvas(Display display, Displayable parent, String fileName)
  {
    this.display = display;
    this.parent = parent;
    this.fileName = fileName;
    setFullScreenMode(true);
    // A screen wider than 128 pixels gets a 176x220 fit box at zoom level 0, any other gets
    // 128x116.
    if (getWidth() > 128)
    {
      zoomWidths[0] = 176;
      zoomHeights[0] = 220;
    }
    else
    {
      zoomWidths[0] = 128;
      zoomHeights[0] = 116;
    }
  }

  public final void show()
  {
    load();
    this.display.setCurrent(this);
  }

  private void load()
  {
    // The old image is released and collected before decoding, so the two bitmaps are not held in
    // memory at once.
    this.image = null;
    System.gc();
    int maxWidth = zoomWidths[this.zoomIndex];
    int maxHeight = zoomHeights[this.zoomIndex];
    LoadedImage loadedImage = Resources.loadImage(this.fileName, maxWidth, maxHeight, true);
    if (loadedImage == null)
    {
      showError();
    }
    else
    {
      this.image = loadedImage.image;
      this.imageWidth = loadedImage.width;
      this.imageHeight = loadedImage.height;
      this.loaded = true;
    }
    repaint();
  }

  private void showError()
  {
    // White picture as wide as zoom box 0 and half as high, for example 176x110. Its size becomes
    // imageWidth and imageHeight.
    this.image = Image.createImage(zoomWidths[0], zoomHeights[0] / 2);
    this.imageWidth = this.image.getWidth();
    this.imageHeight = this.image.getHeight();
    // Width of the text column to the right of the 48-pixel icon column, used to centre both
    // message lines in it.
    int i = getWidth() - 48;
    Graphics graphics = this.image.getGraphics();
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
    try
    {
      // Centres the icon in the 48-pixel column.
      graphics.drawImage(Resources.errorIcon, 24, this.image.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    catch (Exception exception)
    {
    }
    graphics.setColor(0, 0, 255);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
    // Shows the last path segment; fileName keeps the full path, so key 5 can load the file again.
    String name = this.fileName.substring(this.fileName.lastIndexOf('/') + 1);
    graphics.drawString(name, (this.image.getWidth() - graphics.getFont().stringWidth(name)) / 2, 4, 0);

    String str = "Error on";
    // The first line ends at the vertical middle and the second starts there, so the pair is
    // centred as a block.
    graphics.drawString(str, 48 + (i - graphics.getFont().stringWidth(str)) / 2, (this.image.getHeight() - graphics
      .getFont().getHeight() * 2) / 2, 0);

    str = "reading file";
    graphics.drawString(str, 48 + (i - graphics.getFont().stringWidth(str)) / 2, this.image.getHeight() / 2, 0);
    this.loaded = false;
  }

  /**
   * Clears the screen to white, then draws the image. If building or drawing the sprite throws,
   * the catch leaves the white screen.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    try
    {
      Sprite sprite = new Sprite(this.image);
      sprite.setTransform(rotations[rotation]);
      int width = sprite.getWidth();
      int height = sprite.getHeight();
      // The turns by 90 or 270 degrees, mirrored or not, swap width and height
      switch (rotations[rotation])
      {
      case Sprite.TRANS_NONE:
        width = sprite.getWidth();
        height = sprite.getHeight();
        break;
      case Sprite.TRANS_MIRROR_ROT180:
        width = sprite.getWidth();
        height = sprite.getHeight();
        break;
      case Sprite.TRANS_MIRROR:
        width = sprite.getWidth();
        height = sprite.getHeight();
        break;
      case Sprite.TRANS_ROT180:
        width = sprite.getWidth();
        height = sprite.getHeight();
        break;
      case Sprite.TRANS_MIRROR_ROT270:
        width = sprite.getHeight();
        height = sprite.getWidth();
        break;
      case Sprite.TRANS_ROT90:
        width = sprite.getHeight();
        height = sprite.getWidth();
        break;
      case Sprite.TRANS_ROT270:
        width = sprite.getHeight();
        height = sprite.getWidth();
        break;
      case Sprite.TRANS_MIRROR_ROT90:
        width = sprite.getHeight();
        height = sprite.getWidth();
      }

      // The point (width/2, height/2) goes to the screen centre minus the offsets, for example
      // (88, 110) on a 176x220 screen with no offset.
      sprite.defineReferencePixel(width / 2, height / 2);
      sprite.setRefPixelPosition(getWidth() / 2 - this.offsetX, getHeight() / 2 - this.offsetY);
      sprite.paint(graphics);
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Goes back to the parent, which must be a List. It selects the first row whose text equals the
   * current file name, so the list shows the last file viewed.
   */
  private void selectInList()
  {
    this.image = null;

    List list = (List)this.parent;
    String name = Resources.getFileName(this.fileName);
    for (int i = 0; i < list.size(); i++)
      if (list.getString(i).equals(name))
      {
        list.setSelectedIndex(i, true);
        break;
      }
    this.display.setCurrent(this.parent);
  }

  public final void keyReleased(int keyCode)
  {
    // Key -23 opens the info form and -21 or 0 goes back to the list. # steps forward through
    // rotations and * steps back, each wrapping, so * at index 0 goes to 3.
    if (keyCode == -23)
      new ImageInfoForm(this.display, this, this.fileName, this.image, this.imageWidth, this.imageHeight);
    else if ((keyCode == -21) || (keyCode == KEY_NUM0))
      selectInList();
    else if (keyCode == KEY_POUND)
    {
      rotation += 1;
      if (rotation >= rotations.length)
      {
        rotation = 0;
      }

      repaint();
    }
    else if (keyCode == KEY_STAR)
    {
      rotation -= 1;
      if (rotation < 0)
      {
        rotation = rotations.length - 1;
      }

      repaint();
    }
    else
    {
      if (keyCode == -5)
      {
        // An empty list is ignored. Otherwise the index wraps, so with three files, index 2 goes
        // to 0. Offsets are reset, while zoom and rotation are kept.
        if (this.files.size() == 0)
          return;
        this.fileIndex += 1;
        if (this.fileIndex > this.files.size() - 1)
        {
          this.fileIndex = 0;
        }
        this.fileName = ("" + this.files.elementAt(this.fileIndex));
        this.offsetX = (this.offsetY = 0);
        load();
        return;
      }if (keyCode == -2)
      {
        if (this.files.size() == 0)
          return;
        this.fileIndex -= 1;
        if (this.fileIndex < 0)
        {
          this.fileIndex = (this.files.size() - 1);
        }
        this.fileName = ("" + this.files.elementAt(this.fileIndex));
        this.offsetX = (this.offsetY = 0);
        load();
        return;
      }if (keyCode == KEY_NUM5)
      {
        // Resets zoom, offsets and rotation and reloads. This does not check loaded, so it also
        // retries a file that failed.
        this.zoomIndex = 0;
        this.offsetX = (this.offsetY = 0);
        rotation = 0;
        load();
        return;
      }if (keyCode == KEY_NUM4)
      {
        // Panning works only on a loaded image, in steps of 20. Each offset is limited to half of
        // |image size - screen size + 1|. For a 640-pixel-wide image on a 176-pixel screen that is
        // 465/2 = 232, so offsetX stays in -232..232.
        if (this.loaded)
        {
          this.offsetX -= 20;
          if (this.offsetX < -Math.abs(this.image.getWidth() - getWidth() + 1) / 2)
          {
            this.offsetX = (-Math.abs(this.image.getWidth() - getWidth() + 1) / 2);
          }

          repaint();
          return;
        }
      }
      else {
        if (keyCode == KEY_NUM6)
        {
          if (this.loaded)
          {
            this.offsetX += 20;
            if (this.offsetX > Math.abs(this.image.getWidth() - getWidth() + 1) / 2)
            {
              this.offsetX = (Math.abs(this.image.getWidth() - getWidth() + 1) / 2);
            }

            repaint();
          }
        }
        else
        {
          if (keyCode == KEY_NUM2)
          {
            if (this.loaded)
            {
              this.offsetY -= 20;
              if (this.offsetY < -Math.abs(this.image.getHeight() - getHeight() + 1) / 2)
              {
                this.offsetY = (-Math.abs(this.image.getHeight() - getHeight() + 1) / 2);
              }

              repaint();
              return;
            }

          }
          else if (keyCode == KEY_NUM8)
          {
            if (this.loaded)
            {
              this.offsetY += 20;
              if (this.offsetY > Math.abs(this.image.getHeight() - getHeight() + 1) / 2)
              {
                this.offsetY = (Math.abs(this.image.getHeight() - getHeight() + 1) / 2);
              }

              repaint();
              return;
            }

          }
          else if (keyCode == -1)
          {
            // Key -1 zooms in while a level above remains, up to index 3. Key -6 zooms out to
            // index 0. Both reset the offsets and reload at the new box size.
            if ((this.loaded) && (this.zoomIndex < zoomWidths.length - 1))
            {
              this.offsetX = (this.offsetY = 0);
              this.zoomIndex += 1;
              load();
              return;
            }
          } else if (keyCode == -6)
            if ((this.loaded) && (this.zoomIndex != 0))
            {
              this.offsetX = (this.offsetY = 0);
              this.zoomIndex -= 1;
              load();
              return;
            }
        }
      }
    }
  }
}
