/*
 * Builds a form listing a path, whether it is a file or a folder, its size, its last change time
 * and the device's total, used and free storage, all read through one FileEntry. Most queries sit
 * in their own try, so a failing one drops only its lines and the rest still show. Files also get
 * a read, write and hidden checkbox group. Save writes those flags back only if the group was
 * filled, and both Save and Close return to the previous screen.
 */
package minovex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import com.zalvafen.FileEntry;

/**
 * A properties form.
 * Shows name, type, size, attributes and last change of a file or folder,
 * plus the storage statistics of the device.
 */

public final class PropertiesForm extends Form implements CommandListener
{
  private Display     display;
  private Displayable previous;

  private Command     closeCommand;
  private Command     saveCommand;
  private String      path;

  private ChoiceGroup attributes;
  // True once the attributes were read and shown; only then does Save write them.
  private boolean attributesShown = false;
  
  public PropertiesForm(Display display,Displayable previous,String path)
  {
    super("Properties");
    
    this.display  = display;
    this.previous = previous;
    this.path     = path;
    
    FileEntry fe = new FileEntry(path);
    
    closeCommand  = new Command("Close",Command.CANCEL,0);
    saveCommand   = new Command("Save",Command.OK,0);
    attributes    = new ChoiceGroup("Attributes:",Choice.MULTIPLE,new String[]{"read","write","hidden"},null);

    addCommand(closeCommand);
    addCommand(saveCommand);

    appendLine("Name:",Item.LAYOUT_LEFT);
    appendLine("  " + path,Item.LAYOUT_LEFT);

    appendLine("Type:",Item.LAYOUT_LEFT);
    boolean isFolder = false;
    try 
    {
      // If the isDirectory query fails, isFolder stays false and the entry is handled as a file.
      isFolder = fe.isDirectory();
    } catch (Exception e) 
      {
      }
    
    if (isFolder == true) 
    {
      try 
      {
        appendLine("  folder",Item.LAYOUT_LEFT);
        
        appendLine("Folder size:",Item.LAYOUT_LEFT);
          
        long size = fe.directorySize(true);
        // Integer division truncates: 1500 bytes gives kb 1 and shows "1 KB", while 800 bytes
        // gives kb 0 and shows "800 byte".
        long kb     = size / 1024;
        
        if (kb != 0)
          appendLine("" + kb + " KB",Item.LAYOUT_RIGHT);
        else
          appendLine("" + size + " byte",Item.LAYOUT_RIGHT);
      } catch (Exception e) 
        {
        }
    } 
    else 
    {
      try 
      {
        appendLine("  file",Item.LAYOUT_LEFT);
        
        appendLine("File size:",Item.LAYOUT_LEFT);
          
        long size      = fe.fileSize();
        long kb        = size / 1024;
        
        if (kb != 0)
          appendLine("" + kb + " KB",Item.LAYOUT_RIGHT);
        else
          appendLine("" + size + " byte",Item.LAYOUT_RIGHT);
      } catch (Exception e) 
        {
        }

      try 
      {
        // The flag order has to match the group's labels read, write and hidden, because
        // setSelectedFlags maps the array by position.
        boolean arr[] = new boolean[3];
        arr[0] = fe.canRead();
        arr[1] = fe.canWrite();
        arr[2] = fe.isHidden();

        attributes.setSelectedFlags(arr);
        
        append(attributes);
        // Set only after the group was appended, so if any of the three queries throws, Save
        // leaves the rights alone.
        attributesShown = true;
      } catch (Exception e) 
        {
        }
      }

      appendLine("Last changed:",Item.LAYOUT_LEFT);
      appendLine(Resources.formatDate(fe.lastModified()),Item.LAYOUT_RIGHT); 
      
      // Add global file statistics
      appendLine("\n\nAll on device:\n",Item.LAYOUT_CENTER);
      
      try 
      {
      appendLine("Size:",Item.LAYOUT_LEFT); 
      // Device figures are divided by 1024 and truncated, so 2047 bytes shows as 1 KB.
      appendLine("" + (fe.totalSize() / 1024) + " KB",Item.LAYOUT_RIGHT);
      
      appendLine("Used:",Item.LAYOUT_LEFT);
      appendLine("" + (fe.usedSize() / 1024) + " KB",Item.LAYOUT_RIGHT);

      appendLine("Free:",Item.LAYOUT_LEFT);
      appendLine("" + (fe.availableSize() / 1024) + " KB",Item.LAYOUT_RIGHT);
      } catch (Exception e) 
        {
        }

    setCommandListener(this);
    display.setCurrent(this);
  }

  public final void commandAction(Command c,Displayable s)
  {
    if (c == closeCommand)
    {
      display.setCurrent(previous);
    }
    else if (c == saveCommand)
    {
      FileEntry fe = new FileEntry(path);
      
      // A folder, or an entry whose attributes could not be read, never showed the group, so its
      // rights are left as they are.
      if (attributesShown)
      {
        // Indices 0, 1 and 2 follow the same read, write and hidden order used when the flags were
        // set.
        boolean arr[] = new boolean[attributes.size()];
        attributes.getSelectedFlags(arr);
        fe.setReadable(arr[0]);
        fe.setWritable(arr[1]);
        fe.setHidden(arr[2]);
      }
      display.setCurrent(previous);
    }
  }

  private int appendLine(String str,int layout)  
  {
    // append returns the index of the new string item, which get uses to apply the layout; the
    // index is also returned to the caller.
    int pos = append(str + "\n");
    get(pos).setLayout(layout);
    return pos;
  }
}
