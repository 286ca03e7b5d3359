/*
 * Shows either a read-only message or an editable text field with Ok and/or Cancel, then hands the
 * result to a DialogCallback. The constructor builds the form, remembers the screen that was
 * current and puts itself on the display. commandAction puts that remembered screen back and calls
 * onDialogResult with the request id, a result code (1 for Ok, 2 for Cancel) and the entered text.
 * The low four bits of buttons choose the commands, and bits 0x10 to 0x80 choose the text field
 * constraints.
 */
package com.zalvafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener 
{
	/**
	 * Static limit on the text field's capacity, so changing it affects every form built
	 * afterwards.
	 */
	public static int maxSize = 255;
	private Display display;
	private Command okCommand = new Command("Ok", Command.OK, 0);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	private DialogCallback listener;
	private TextField textField;
	private Displayable previous;
	private int requestId;

	public InputForm(int requestId, Display display, DialogCallback listener,
			String caption, String value, int buttons, boolean editable)
	{
		super(caption);
	
		this.requestId = requestId;
		this.display = display;
		this.listener = listener;

		if (editable)
		{
			// High bits of "buttons" select the text field constraints
			int flags = 0;
			if ((buttons & 0x0010) != 0)
				flags = TextField.PHONENUMBER;
			if ((buttons & 0x0020) != 0)
				flags |= TextField.NUMERIC;
			if ((buttons & 0x0040) != 0)
				flags |= TextField.PASSWORD;
			if ((buttons & 0x0080) != 0)
				flags |= TextField.URL;
			
			textField = new TextField(null, value, maxSize, flags);
			append(textField);
		}
		else
		{
			textField = null;
			append(value);
		}

		// The low nibble gives 0 for Ok only, 1 for Cancel only and 2 for both; any other value
		// adds no command. For example, buttons 0x22 gives both commands and a NUMERIC field.
		switch (buttons & 0x000F)
		{
		case 0:
			addCommand(okCommand);
			break;
		case 1:
			addCommand(cancelCommand);
			break;
		case 2:
			addCommand(cancelCommand);
			addCommand(okCommand);
			break;
		}

		setCommandListener(this);

		// This must run before setCurrent(this), or previous would refer to this form itself.
		this.previous = display.getCurrent();
		display.setCurrent(this);
	}
	
	public static void show(int requestId, Display display, DialogCallback listener,
			String caption, String value, int buttons)
	{
		new InputForm(requestId, display, listener, caption, value, buttons, false);
	}

    public final void commandAction(Command c, Displayable s)
    {
        display.setCurrent(previous);

        // A read-only form has no field, so it reports an empty string.
        String value = "";
        if (textField != null)
        {
        	value = textField.getString();
        }

		if (c == okCommand) 
		{
			listener.onDialogResult(requestId, 1, value);
		}
		else if (c == cancelCommand) 
		{
    		listener.onDialogResult(requestId, 2, value);
		}
    }
}
