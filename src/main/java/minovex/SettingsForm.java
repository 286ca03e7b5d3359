/*
 * Edits three global settings: FileBrowser.loadThumbnails, FileBrowser.openUnknownFiles and
 * Resources.gifFolder. The constructor copies their current values into the controls. Save copies
 * the controls back and returns to the previous screen. Cancel returns without copying, so the
 * globals keep their values.
 */
package minovex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm
  extends Form
  implements CommandListener
{
  private Display display;
  private Displayable previous;
  private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
  private Command saveCommand = new Command("Save", Command.OK, 0);
  /**
   * A MULTIPLE group, so its single entry works as a checkbox.
   */
  private ChoiceGroup previewChoice = new ChoiceGroup("Pictures preview:", Choice.MULTIPLE, new String[] { "enable" }, null);

  private ChoiceGroup unknownFilesChoice = new ChoiceGroup("Unknown files:", Choice.MULTIPLE, new String[] { "open as text" }, null);

  /**
   * Limited to 255 characters. A longer gifFolder makes setString in the constructor throw
   * IllegalArgumentException.
   */
  private TextField folderField = new TextField("Folder for GIF-container?", "", 255, TextField.ANY);

  public SettingsForm(Display display, Displayable previous)
  {
    super("Settings");
    this.display = display;
    this.previous = previous;
    addCommand(this.cancelCommand);
    addCommand(this.saveCommand);
    setCommandListener(this);
    // Each flag array must be as long as its group, which here is one entry.
    boolean[] previewFlags = { FileBrowser.loadThumbnails };
    this.previewChoice.setSelectedFlags(previewFlags);
    boolean[] unknownFilesFlags = { FileBrowser.openUnknownFiles };
    this.unknownFilesChoice.setSelectedFlags(unknownFilesFlags);
    this.folderField.setString(Resources.gifFolder);
    append(this.previewChoice);
    append(this.unknownFilesChoice);
    append(this.folderField);
    display.setCurrent(this);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == this.cancelCommand)
    {
      this.display.setCurrent(this.previous);
      return;
    }
    if (command == this.saveCommand)
    {
      // Each group has one entry, so flags[0] is its checked state.
      boolean[] flags = new boolean[this.previewChoice.size()];
      this.previewChoice.getSelectedFlags(flags);
      FileBrowser.loadThumbnails = flags[0];
      flags = new boolean[this.unknownFilesChoice.size()];
      this.unknownFilesChoice.getSelectedFlags(flags);
      FileBrowser.openUnknownFiles = flags[0];
      // Stored exactly as typed, even when empty.
      Resources.gifFolder = this.folderField.getString();
      this.display.setCurrent(this.previous);
    }
  }
}
