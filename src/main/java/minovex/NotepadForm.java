/*
 * Lets the user edit a file name and a text, both limited to 255 characters. Save passes the form
 * itself to the browser's saveTextFile(), and Cancel calls showList().
 */
package minovex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NotepadForm extends Form implements CommandListener
{
  private FileBrowser browser;
  private Command cancelCommand = new Command("Cancel", Command.ITEM, 2);

  private Command saveCommand = new Command("Save", Command.ITEM, 2);

  NotepadForm(Display display, FileBrowser browser, String fileName, String text)
  {
    super("UTF Notepad");
    this.browser = browser;
    // A fileName or text longer than 255 characters makes the TextField constructor throw
    // IllegalArgumentException.
    append(new TextField("File name", fileName, 255, TextField.ANY));
    append(new TextField("Text", text, 255, TextField.ANY));
    addCommand(this.saveCommand);
    addCommand(this.cancelCommand);
    setCommandListener(this);
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.cancelCommand)
      this.browser.showList();
    else if (command == this.saveCommand)
      this.browser.saveTextFile(this);
  }
}
