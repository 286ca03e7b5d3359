package minovex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.zalvafen.FileEntry;

/**
 * Opens the file at path as one editable text field; Save writes the whole text back to the same
 * path.
 */
public final class FileEditor
  extends Form
  implements CommandListener
{
  private Display display;
  private Displayable previous;
  private String path;
  private Command closeCommand = new Command("Close", Command.CANCEL, 0);
  private Command saveCommand = new Command("Save", Command.OK, 0);
  private TextField textField;

  public FileEditor(Display display, Displayable previous, String path)
  {
    super(Resources.getFileName(path));
    this.display = display;
    this.previous = previous;
    this.path = path;
    addCommand(this.saveCommand);
    addCommand(this.closeCommand);
    setCommandListener(this);
    String text = "";
    try
    {
      // A null read or any exception leaves the text empty, so the editor still opens, but
      // without Save, so the file is not overwritten. Each byte becomes one char through
      // Resources.toChar.
      byte[] bytes = new FileEntry(path).read();
      if (bytes != null)
        for (int i = 0; i < bytes.length; i++)
          text = text + Resources.toChar(bytes[i]);
      else
        removeCommand(this.saveCommand);
    }
    catch (Exception exception)
    {
      removeCommand(this.saveCommand);
    }
    // Maximum size is 1024 characters, or the file's length when it is longer: MIDP rejects
    // initial text longer than the maximum in this constructor.
    this.textField = new TextField(null, text, Math.max(1024, text.length()), TextField.ANY);
    append(this.textField);
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.closeCommand)
    {
      this.display.setCurrent(this.previous);
      return;
    }
    if (command == this.saveCommand)
    {
      char[] chars = this.textField.getString().toCharArray();
      // One byte per char, so the file length equals the text length.
      byte[] bytes = new byte[this.textField.getString().length()];
      for (int i = 0; i < chars.length; i++)
        bytes[i] = Resources.toByte(chars[i]);
      new FileEntry(this.path).write(bytes);
      this.display.setCurrent(this.previous);
    }
  }
}
