/*
 * Shows the paths held in the static marked vector as rows of an IMPLICIT List. Row i always
 * matches element i, and Delete removes both at the same index to keep them aligned. Open returns
 * to the previous screen and starts a FileBrowser at the selected path.
 */
package minovex;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MarkedList
  implements CommandListener
{
  /**
   * Static, so marks are shared by every list and last as long as the class stays loaded.
   */
  public static Vector marked = new Vector();
  private Display display;
  private Displayable previous;
  private List list;
  private Command backCommand = new Command("Back", Command.CANCEL, 1);
  private Command openCommand = new Command("Open", Command.OK, 1);
  private Command deleteCommand = new Command("Delete", Command.ITEM, 2);

  MarkedList(Display display, Displayable previous)
  {
    this.display = display;
    this.previous = previous;
    this.list = new List("Marked", List.IMPLICIT);
    this.list.addCommand(this.backCommand);
    this.list.addCommand(this.openCommand);
    this.list.addCommand(this.deleteCommand);
    this.list.setCommandListener(this);
    display.setCurrent(this.list);
    fillList();
  }

  private void fillList()
  {
    for (int i = 0; i < marked.size(); i++)
      this.list.append("" + marked.elementAt(i), null);
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // -1 when the list is empty, in which case Delete and Open do nothing. A select command from
    // the IMPLICIT list matches no branch and is ignored.
    int i = this.list.getSelectedIndex();
    if (command == this.deleteCommand)
    {
      if (i != -1)
      {
        marked.removeElementAt(i);
        this.list.delete(i);
      }
    }
    else if (command == this.backCommand)
    {
      this.display.setCurrent(this.previous);
    }
    else if (command == this.openCommand)
    {
      if (i != -1)
      {
        this.display.setCurrent(this.previous);
        new FileBrowser(this.display, this.previous, this.list.getString(i));
      }
    }
  }
}
