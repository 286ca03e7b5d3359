package minovex;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

import com.zalvafen.FileEntry;

/**
 * The program's pictures, loaded once from /res, and the helpers for file names, types, dates
 * and pictures.
 */
public final class Resources
{
  public static Image driveIcon;
  public static Image errorIcon;
  public static Image folderIcon;
  public static Image audioFolderIcon;
  public static Image pictureFolderIcon;
  public static Image videoFolderIcon;
  public static Image markedIcon;
  public static Image cutIcon;
  public static Image leftImage;
  public static Image rightImage;
  public static Image soundOnImage;
  public static Image mutedImage;
  // One icon per file type, indexed by getFileType.
  private static Image[] typeIcons = new Image[6];

  // The folder that "copy to Gif-container" writes into; "" puts the container beside its source.
  public static String gifFolder = "";

  Resources()
  {
    driveIcon = load("drive");
    errorIcon = load("error");
    folderIcon = load("folder");
    audioFolderIcon = load("audiofolder");
    pictureFolderIcon = load("picturefolder");
    videoFolderIcon = load("videofolder");
    markedIcon = load("marked");
    cutIcon = load("cut");
    leftImage = load("left");
    rightImage = load("right");
    soundOnImage = load("soundon");
    mutedImage = load("muted");
    typeIcons[0] = folderIcon;
    typeIcons[1] = load("file");
    typeIcons[2] = load("picture");
    typeIcons[3] = load("audio");
    typeIcons[4] = load("video");
    typeIcons[5] = load("text");
  }

  private static Image load(String name)
  {
    try
    {
      return Image.createImage("/res/" + name + ".png");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * 0 folder, 1 other file, 2 picture, 3 audio, 4 video, 5 text. Case is ignored.
   */
  public static int getFileType(String path)
  {
    String name = path.toUpperCase();
    if (name.endsWith("/"))
      return 0;
    if (name.endsWith(".PNG") || name.endsWith(".JPG") || name.endsWith(".JPEG") || name.endsWith(".GIF") || name.endsWith(".BMP"))
      return 2;
    if (name.endsWith(".WAV") || name.endsWith(".MP3") || name.endsWith(".MID") || name.endsWith(".MIDI") || name.endsWith(".AMR") || name.endsWith(".IMY"))
      return 3;
    if (name.endsWith(".3GP") || name.endsWith(".MP4"))
      return 4;
    if (name.endsWith(".TXT"))
      return 5;
    return 1;
  }

  public static Image getIcon(String path)
  {
    return typeIcons[getFileType(path)];
  }

  /**
   * The part after the last "/", so a folder path gives "".
   */
  public static String getFileName(String path)
  {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The folder part of a path, up to and including its last "/"; a name with no "/" stays as it is.
   */
  public static String formatName(String path)
  {
    int slash = path.lastIndexOf('/');
    if (slash == -1)
      return path;
    return path.substring(0, slash + 1);
  }

  public static String formatDate(long time)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(time));
    return twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR)
      + " " + twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE));
  }

  private static String twoDigits(int value)
  {
    return (value < 10 ? "0" : "") + value;
  }

  /**
   * One byte to one char: the byte read as an unsigned value.
   */
  public static char toChar(byte b)
  {
    return (char) (b & 0xFF);
  }

  public static byte toByte(char c)
  {
    return (byte) c;
  }

  /**
   * Reads and decodes the picture at path and scales it to fit maxWidth x maxHeight, keeping its
   * proportions. A smaller picture is enlarged only when enlarge is set. Null when the file can't be
   * read or decoded.
   */
  public static LoadedImage loadImage(String path, int maxWidth, int maxHeight, boolean enlarge)
  {
    try
    {
      byte[] data = new FileEntry(path).read();
      if (data == null)
        return null;
      Image image = Image.createImage(data, 0, data.length);
      LoadedImage loaded = new LoadedImage();
      loaded.width = image.getWidth();
      loaded.height = image.getHeight();
      int w = loaded.width;
      int h = loaded.height;
      if (enlarge || w > maxWidth || h > maxHeight)
      {
        if (w * maxHeight > h * maxWidth)
        {
          h = Math.max(1, h * maxWidth / w);
          w = maxWidth;
        }
        else
        {
          w = Math.max(1, w * maxHeight / h);
          h = maxHeight;
        }
      }
      loaded.image = (w == loaded.width && h == loaded.height) ? image : scale(image, w, h);
      return loaded;
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  private static Image scale(Image image, int w, int h)
  {
    int sw = image.getWidth();
    int sh = image.getHeight();
    int[] src = new int[sw * sh];
    image.getRGB(src, 0, sw, 0, 0, sw, sh);
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        dst[y * w + x] = src[(y * sh / h) * sw + (x * sw / w)];
    return Image.createRGBImage(dst, w, h, true);
  }
}
