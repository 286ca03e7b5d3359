/*
 * Puts the labels of a Vector of Commands in an implicit list and passes the chosen Command back
 * to the owning FileBrowser through runDeferredCommand. Cancel passes two nulls. Ok, which is also
 * fired by selecting an item, passes the command together with this list.
 */
package minovex;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChoiceList extends List implements CommandListener 
{
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private FileBrowser owner;
	
	private Vector choices;
	
	ChoiceList(Display display, FileBrowser owner, String title, Vector choices)
	{
		super(title, Choice.IMPLICIT);
		this.owner = owner;
		
		this.choices = choices;
		for (int i = 0; i < choices.size(); i++)
		{
			// Every element of choices must be a Command, or this cast throws ClassCastException.
			Command command = (Command) choices.elementAt(i);
			append(command.getLabel(), null);
		}
		addCommand(cancelCommand);
		addCommand(okCommand);
		setSelectCommand(okCommand);
		setCommandListener(this);
		display.setCurrent(this);
	}
	
	public final void commandAction(Command c, Displayable s)
	{
		// Items were appended in the Vector's order, so this index is also the position in
		// choices. It is -1 when the list is empty, and then a null command is passed along with
		// the list.
		int item = getSelectedIndex();
		if (c == cancelCommand) 
		{
			owner.runDeferredCommand(null, null);
		} 
		else if (c == okCommand) 
		{
			Command command = null;
			if (item != -1) command = (Command) choices.elementAt(item);
			owner.runDeferredCommand(command, s);
		}
	}
}
