/*
 * Form showing the width and height it is given next to the size of the Image object itself, with
 * one Close command that returns to the canvas it came from.
 */
package minovex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class ImageInfoForm extends Form implements CommandListener
{
  private Canvas canvas;
  private Display display;

  ImageInfoForm(Display display, Canvas canvas, String path, Image image, int width, int height)
  {
    super(Resources.getFileName(path));
    this.canvas = canvas;
    this.display = display;
    append("Width: " + width + "\n");
    append("Height: " + height + "\n");
    // image must not be null. These two lines show the bitmap as it is held, which can differ from
    // the width and height passed in.
    append("Current width: " + image.getWidth() + "\n");
    append("Current height: " + image.getHeight() + "\n");
    addCommand(new Command("Close", Command.OK, 1));
    setCommandListener(this);
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Close is the only command and the only OK one, so the type alone identifies it.
    if (command.getCommandType() == Command.OK)
      this.display.setCurrent(this.canvas);
  }
}
