/*
 * Shows a form titled Information whose only content is text read once from the /res/manual.txt
 * resource and cached in a static field shared by every instance. The constructor loads that text,
 * appends it and makes the form current. Its Back command returns to the screen given at
 * construction.
 */
package minovex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * An information form showing the manual from /res/manual.txt.
 */

public final class InfoForm extends Form implements CommandListener
{
  private Display     display;
  private Displayable previous;

  private Command     backCommand;
  private static String manual;
  
  InfoForm(Display display,Displayable previous)
  {
    super("Information");

    backCommand  = new Command("Back",Command.OK,0);

    this.display  = display;
    this.previous = previous;

    addCommand(backCommand);
    setCommandListener(this);

    // loadManual has to run before append, because on the first construction manual is still null.
    loadManual();
    append(manual);

    display.setCurrent(this);
  }
  
  public final void commandAction(Command c,Displayable s)
  {
    if (c == backCommand)
    {
      display.setCurrent(previous);
    }
  }
  
  private static void loadManual()
  {
    // Load manual once
    if (manual == null) 
    {
      // Set to an empty string first so the loop can append to it; once manual is non-null, later
      // calls skip loading.
      manual = "";

      try 
      {
        InputStream    is    = InfoForm.class.getResourceAsStream("/res/manual.txt");
        DataInputStream dis  = new DataInputStream(is);

        try 
        {
          // Reading is byte by byte until EOFException ends the loop. Each byte passes through
          // Resources.toChar.
          for (;;) 
          {
            byte b = dis.readByte();
            manual += Resources.toChar(b);
          }
        } catch (EOFException e) 
          {
          }

        is.close(); 
      } catch (Exception e) 
        { 
          // Any failure other than the EOF that ends the loop replaces the text with the
          // exception's message, which then becomes the form's content.
          manual = e.getMessage();
        }
    }  
  }
}
