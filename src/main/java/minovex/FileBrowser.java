/*
 * Shows one folder as a list and carries out the menu actions on its entries. refresh() fills
 * entries and fileList side by side, folders first and then files, so row i always stands for
 * entries[i]. commandAction() opens files in a player or viewer, moves through folders by making
 * new FileBrowser screens, and runs copy, cut and paste through a clipboard. It also wraps files
 * in a GIF container and unwraps them. Rename, delete, create and open-folder requests first set
 * dialogMode and open an InputForm, and onDialogResult() acts on the answer. The clipboard and the
 * anchor list are static, so every browser screen shares them, and a background thread swaps image
 * rows for 32x32 thumbnails.
 */
package minovex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;

import com.zalvafen.DialogCallback;
import com.zalvafen.FileEntry;
import com.zalvafen.InputForm;

/**
 * Each instance browses one folder. Subfolders, level up and open folder each make a new instance
 * that gets this list as its back screen, so Back walks back along that chain.
 */
public final class FileBrowser implements
  CommandListener,
  DialogCallback,
  Runnable {

  // Fields
  private Display display;
  /**
   * Shown again when Back is chosen.
   */
  private Displayable backScreen;
  /**
   * The folder path, ending in "/". Child paths are built as path + name, and level up depends on
   * that trailing slash.
   */
  public String path = "";
  /**
   * Rows are appended in the same order as entries, so a selected index is also valid in entries.
   */
  public List fileList;

  // Menu commands
  private Command backCommand = new Command("Back", Command.CANCEL, 0);
  /**
   * Also set as the list's select command, so pressing select on a row opens it.
   */
  private Command openCommand = new Command("Open", Command.OK, 0);
  private Command propertiesCommand = new Command("Properties", Command.ITEM, 2);
  /**
   * This and most of the commands below are not put on the list itself; they are offered through
   * ChoiceList submenus built in commandAction.
   */
  private Command copyToGifCommand = new Command("copy to Gif-container", Command.ITEM, 2);
  private Command fromGifCommand = new Command("from Gif-container", Command.ITEM, 2);
  private Command markCommand = new Command("Mark", Command.ITEM, 2);
  private Command copyCommand = new Command("Copy", Command.ITEM, 2);
  private Command pasteCommand = new Command("Paste", Command.ITEM, 2);
  private Command unmarkCommand = new Command("Unmark", Command.ITEM, 2);
  private Command cutCommand = new Command("Cut", Command.ITEM, 2);
  private Command renameCommand = new Command("Rename", Command.ITEM, 2);
  private Command deleteCommand = new Command("Delete", Command.ITEM, 2);
  private Command createFolderCommand = new Command("Create folder", Command.ITEM, 2);
  private Command aboutCommand = new Command("About", Command.ITEM, 2);
  private Command exitCommand = new Command("Exit", Command.ITEM, 2);
  private Command helpCommand = new Command("Help", Command.ITEM, 2);
  private Command favouritesCommand = new Command("Favourites", Command.ITEM, 2);
  private Command addFavouriteCommand = new Command("Add to favourites", Command.ITEM, 2);
  private Command setAnchorCommand = new Command("Set anchor", Command.ITEM, 2);
  private Command goToAnchorCommand = new Command("Go to anchor", Command.ITEM, 2);
  private Command openFolderCommand = new Command("Open folder...", Command.ITEM, 2);
  private Command levelUpCommand = new Command("Level up", Command.ITEM, 2);
  private Command utfNotepadCommand = new Command("UTF notepad", Command.ITEM, 2);
  private Command notebookCommand = new Command("Notebook", Command.ITEM, 2);
  private Command inBeginningCommand = new Command("In the beginning", Command.ITEM, 2);
  private Command inEndCommand = new Command("In the end", Command.ITEM, 2);
  private Command inMiddleCommand = new Command("In the middle", Command.ITEM, 2);
  private Command fileCommand = new Command("File", Command.ITEM, 2);
  private Command goToCommand = new Command("Go to...", Command.ITEM, 2);
  private Command navigationCommand = new Command("Navigation", Command.ITEM, 2);

  // Data
  public String[] entries = null;
  /**
   * Image paths in list order, rebuilt by each refresh and handed to ImageCanvas so the viewer can
   * page through them.
   */
  private Vector pictureFiles = new Vector();
  private Vector audioFiles = new Vector();
  // 1 = copy, 2 = cut
  private static int clipboardMode = 0;
  // 4 = rename, 5 = delete, 6 = open folder: kept apart, so these dialogs leave a copy or cut
  // ready to paste
  private int dialogMode = 0;
  /**
   * Holds full paths. Because it is static, entries marked in one folder can be pasted from a
   * browser on another folder.
   */
  private static Vector clipboard = new Vector();
  /**
   * Browser screens saved with Set anchor, which Go to anchor cycles through. instanceIndex stays
   * -1 until the first anchor is set.
   */
  public static Vector instances = new Vector();
  public static int instanceIndex = -1;

  // Thread
  private Thread worker = null;
  /**
   * Volatile so the thumbnail thread sees Back clear it. Nothing sets it back to true.
   */
  private volatile boolean running = true;
  
  // Settings
  public static boolean loadThumbnails = true;
  public static boolean openUnknownFiles = true;

  /**
   * loadEntries checks each of these against the paths it has already gathered, so a folder is
   * listed only once even if it appears here twice.
   */
  public static final String[] systemFolders = {
    "/a/mobile/audio/vavr/",
    "/a/mobile/certs/root/x509/kjava/",
    "/a/mobile/certs/root/x509/ssl/",
    "/a/mobile/email/",
    "/a/mobile/kjava/",
    "/a/mobile/licenses/",
    "/a/mobile/mib/cache/",
    "/a/mobile/mib/cookies/",
    "/a/mobile/mib/gen/",
    "/a/mobile/mib/offline/",
    "/a/mobile/mib/pcf/",
    "/a/mobile/mixedmedia/",
    "/a/mobile/mms/mmstemplate/",
    "/a/mobile/partial/",
    "/a/mobile/ringtone/",
    "/a/mobile/settings/",
    "/a/mobile/settings/",
    "/a/mobile/skins/",
    "/a/mobile/system/",
    "/a/mobile/wvim/"

  };

  /**
   * refresh runs only after path and fileList are set, because it lists path and fills fileList.
   * The list is on screen before it fills.
   */
  FileBrowser ( Display screen, Displayable back, String folder ) {
    display = screen;
    backScreen = back;
    path = folder;
    fileList = new List( folder, List.IMPLICIT );
    fileList.addCommand( backCommand );
    fileList.addCommand( openCommand );
    fileList.addCommand( propertiesCommand );
    fileList.addCommand( fileCommand );
    fileList.addCommand( goToCommand );
    fileList.addCommand( navigationCommand );
    fileList.addCommand( notebookCommand );
    fileList.addCommand( utfNotepadCommand );
    fileList.addCommand( helpCommand );
    fileList.addCommand( aboutCommand );
    fileList.addCommand( exitCommand );
    fileList.setSelectCommand(openCommand);
    fileList.setCommandListener( this );
    screen.setCurrent(fileList);
    refresh();
  }

  /**
   * Returns to this list and then handles the command as if it were picked there. A null command
   * only returns to the list.
   */
  public final void runDeferredCommand(Command c, Displayable d) {
    display.setCurrent(fileList);
    if(c != null) {
      commandAction(c, d);
    }
  }

  public final void commandAction ( Command c, Displayable d ) {
    // This is -1 when the list is empty, and each branch that uses entries[index] checks for that
    // first.
    int index = fileList.getSelectedIndex();

    if(c == copyToGifCommand) {
      if(index != -1) {
        try {
          // 43-byte GIF header, then the "XMFD" marker, then the file contents
          InputStream resourceStream = getClass().getResourceAsStream("/res/bt.gif");
          // If the resource gives fewer than 43 bytes, the exception ends the branch before any
          // target file is opened.
          byte[] header = new byte[43];
          if ( resourceStream.read(header) != 43 ) throw new Exception("Size of bt.gif is not 43 bytes.");
          try { resourceStream.close();} catch ( IOException e ) {}
          FileEntry source = new FileEntry(entries[index]);
          InputStream input = source.openInputStream();
          String name = Resources.getFileName(entries[index]);
          FileEntry target = null;
          // The container goes to Resources.gifFolder when one is set, and otherwise to a path
          // that Resources.formatName derives from the entry. ".gif" is added to the full name, so
          // "song.mp3" becomes "song.mp3.gif".
          if ( Resources.gifFolder != null && !Resources.gifFolder.equals( "" )) {
            target = new FileEntry( Resources.gifFolder + name + ".gif" );
          } else {
            target = new FileEntry( Resources.formatName(entries[index]) + name + ".gif" );
          }
          OutputStream output = target.openOutputStream();
          output.write(header);
          output.write(new byte[] {(byte)'X',(byte)'M',(byte)'F',(byte)'D'});
          byte[] data = new byte[MinoVex.bufferSize];
          int lengthRead;
          while ( ( lengthRead = input.read(data) ) != -1 ) output.write(data, 0, lengthRead);
          target.closeOutputStream(output);
          source.closeInputStream(input);
        } catch (Exception e) {}
      }
    } else if(c == fromGifCommand) {      
      if(index != -1) {
        try {
          FileEntry source = new FileEntry( entries[index] );
          InputStream input = source.openInputStream();
          // skip the GIF header and the marker
          input.read( new byte[47], 0, 47 );
          // Removes the last four characters, the ".gif" that the copy added, so "song.mp3.gif" is
          // written back as "song.mp3" in the same folder.
          FileEntry target = new FileEntry( entries[index].substring(0, entries[index].length()-4) );
          OutputStream output = target.openOutputStream();
          byte[] data = new byte[MinoVex.bufferSize];
          int lengthRead;
          while ( ( lengthRead = input.read(data) ) != -1 ) output.write(data, 0, lengthRead);
          target.closeOutputStream(output);
          source.closeInputStream(input);
        } catch (Exception e) {}
      }
      
    } else if ( c == navigationCommand ) {
      Vector commands = new Vector();
      commands.addElement (favouritesCommand);
      commands.addElement (addFavouriteCommand);
      commands.addElement (setAnchorCommand);
      commands.addElement (goToAnchorCommand);
      commands.addElement (openFolderCommand);
      new ChoiceList(display, this, "Navigation", commands);
    } else if ( c == goToCommand ) {
      Vector commands = new Vector();
      commands.addElement (levelUpCommand);
      commands.addElement (inBeginningCommand);
      commands.addElement (inMiddleCommand);
      commands.addElement (inEndCommand);
      new ChoiceList(display, this, "Go to...", commands);
    } else if ( c == fileCommand ) {
      Vector commands = new Vector();
      commands.addElement (markCommand);
      commands.addElement (copyCommand);
      commands.addElement (pasteCommand);
      commands.addElement (cutCommand);
      commands.addElement (renameCommand);
      commands.addElement (deleteCommand);
      commands.addElement (unmarkCommand);
      commands.addElement (createFolderCommand);
      commands.addElement (copyToGifCommand);
      commands.addElement (fromGifCommand);
      new ChoiceList(display, this, "File", commands);
    } else if ( c == inBeginningCommand ) {      
      if ( fileList.size() > 0 ) fileList.setSelectedIndex(0, true);
    } else if ( c == inMiddleCommand ) {
      // For 7 rows this selects index 3.
      if ( fileList.size() > 0 ) fileList.setSelectedIndex(fileList.size() / 2, true);
    } else if ( c == inEndCommand ) {
      if ( fileList.size() > 0 ) fileList.setSelectedIndex(fileList.size() - 1, true);
    } else if ( c == notebookCommand ) {
      // Action id 2 makes onDialogResult create path + the entered name and open it in FileEditor.
      new InputForm( 2, display, this, "Create?", "new file.txt", 2, true );
    } else if ( c == utfNotepadCommand ) {
      // The whole file is decoded as one writeUTF record with a two-byte length prefix, the format
      // that saveTextFile writes. If no .UTF entry is selected, an empty notepad opens under a
      // default name.
      if ( index != -1 && entries[index].toUpperCase().endsWith( ".UTF" )) {
        try {
          FileEntry fe = new FileEntry( entries[index] );
          byte[] data = fe.read();
          ByteArrayInputStream bytes = new ByteArrayInputStream(data);
          DataInputStream dataIn = new DataInputStream(bytes);
          String text = dataIn.readUTF();
          bytes.close();
          new NotepadForm( display, this, Resources.getFileName(entries[index]), text );
        } catch (Exception ex) {}
      } else {
        new NotepadForm( display, this, "myutf.utf", "<empty>" );
      }
    } else if ( c == levelUpCommand ) {
      // For "/a/mobile/audio/", the trailing "/" is cut, the last "/" is at 9, and the result is
      // "/a/mobile/". From "/a/" the result would be "/", which is shorter than 3, so nothing
      // opens.
      String temp = path.substring( 0, path.length()-1 );
      int index2 = temp.lastIndexOf('/')+1;
      temp = temp.substring( 0, index2 );
      if ( temp.length() >= 3 ) {
        new FileBrowser(display, fileList, temp);
      }
    } else if ( c == addFavouriteCommand ) {
      // Saves the current folder in MarkedList's static list, which the Favourites screen uses.
      MarkedList.marked.addElement( path );
    } else if ( c == favouritesCommand ) {
      new MarkedList( display, fileList );
    } else if ( c == exitCommand ) {
      MinoVex.exitApp();
    } else if ( c == setAnchorCommand ) {
      // Choosing this twice on the same screen adds it twice, and the newest anchor becomes the
      // current one.
      instances.addElement(this);
      instanceIndex = instances.size() - 1;
    } else if ( c == goToAnchorCommand ) {
      if ( instances.size() == 0 ) return;
      // Steps to the next anchor and wraps to 0 after the last. With two anchors and index 1, it
      // shows anchor 0.
      instanceIndex ++;
      if ( instanceIndex >= instances.size() ) instanceIndex = 0;
      FileBrowser f = (FileBrowser) instances.elementAt(instanceIndex);
      f.display.setCurrent( f.fileList );
    } else if ( c == helpCommand ) {
      new InfoForm( display, fileList );
    } else if ( c == backCommand ) {
      // Stops this screen's thumbnail thread. If the screen is anchored, it stays in instances.
      running = false;
      display.setCurrent(backScreen);
    } else if ( c == propertiesCommand ) {
      if ( index != -1 ) new PropertiesForm( display, fileList, entries[index] );
    } else if ( c == createFolderCommand ) {
      new InputForm( 3, display, this, "Create folder?", "new folder", 2, true );
    } else if ( c == deleteCommand ) {
      if ( index != -1 ) {
        // With nothing marked, the selected entry is deleted through dialog action 0 and
        // dialogMode 5. With marks, action 4 deletes every marked path, including marks made in
        // other folders.
        if ( clipboard.size() == 0 ) {
          dialogMode = 5;
          String name = Resources.getFileName(entries[index]);
          // If getFileName gives an empty string, the prompt shows the full path instead.
          if ( !name.equals("") && name != null ) new InputForm( 0, display, this, "Delete?\n", name, 2, false ); else new InputForm( 0, display, this, "Delete?\n", entries[index], 2, false);
        } else new InputForm( 4, display, this, "", "Delete marked files?\n", 2, false);
      }
    } else if ( c == renameCommand ) {
      if ( index != -1 ) {
        dialogMode = 4;
        new InputForm( 0, display, this, "New name:", Resources.getFileName(entries[index]), 2, true );
      }
    } else if ( c == openFolderCommand ) {
      // The prompt starts with the current path, and onDialogResult case 6 adjusts the slashes of
      // the answer.
      dialogMode = 6;
      new InputForm( 0, display, this, "Folder:", path, 2, true );
    } else if ( c == markCommand ) {
      if ( index != -1 ) {
        // Marking the same row twice stores its path twice. The icon change is only for show,
        // since the list of paths is the clipboard itself.
        clipboard.addElement(entries[index]);
        fileList.set( index, fileList.getString(index), Resources.markedIcon );
      }
    } else if ( c == copyCommand ) {
      // If nothing is marked, the selected entry becomes the only item. Otherwise the command
      // applies to all marked paths. The mode is set in both cases.
      if ( clipboard.size() == 0 && index != -1 ) {
        clipboard.addElement(entries[index]);
        fileList.set( index, fileList.getString(index), Resources.markedIcon );
      }
      clipboardMode = 1;
    } else if ( c == cutCommand ) {
      if ( clipboard.size() == 0 && index != -1 ) {
        clipboard.addElement(entries[index]);
        fileList.set( index, fileList.getString(index), Resources.cutIcon );
      }
      clipboardMode = 2;
    } else if ( c == unmarkCommand ) {
      // Restores each row's icon from its type, which also removes loaded thumbnails, and clears
      // marks from every folder.
      for ( int i = 0; i < fileList.size(); i++ ) {
        fileList.set( i, fileList.getString(i), Resources.getIcon(entries[i]) );
      }
      clipboard.removeAllElements();
    } else if ( c == pasteCommand ) {
      // Nothing happens until Copy or Cut has set the mode, even if paths are marked.
      if ( clipboard.size() == 0 || ( clipboardMode != 1 && clipboardMode != 2 ) ) return;
      for ( int i = 0; i < clipboard.size(); i ++ ) {
        FileEntry source = new FileEntry( "" + clipboard.elementAt(i) );
        InputStream input = source.openInputStream();
        String name = Resources.getFileName("" + clipboard.elementAt(i));
        // The target keeps the source's file name but goes into the folder this browser shows.
        FileEntry target = new FileEntry( path + name );
        // An entry that can't be read, such as a folder, is left as it is, and so is one pasted
        // into its own folder: writing it would empty the file being read.
        if ( input == null || clipboard.elementAt(i).equals( path + name ) ) { source.closeInputStream(input); continue; }
        OutputStream output = target.openOutputStream();
        byte[] data = new byte[MinoVex.bufferSize];
        int lengthRead;
        // Stays true only if the whole read/write loop ends without an IOException.
        boolean copied = true;
        try {
          while ( ( lengthRead = input.read(data) ) != -1 ) output.write(data, 0, lengthRead);
        } catch ( IOException e ) { copied = false; }
        target.closeOutputStream(output);
        source.closeInputStream(input);
        // A cut deletes each source only after its copy is written in full and both streams are
        // closed.
        if ( clipboardMode == 2 && copied ) {
          source = new FileEntry( "" + clipboard.elementAt(i) );
          source.delete();
        }
      }
      // Resetting the mode means a second Paste does nothing until Copy or Cut is chosen again.
      refresh();
      clipboard.removeAllElements();
      clipboardMode = 0;
    } else if ( c == aboutCommand ) {
      MinoVex.showAbout( display, fileList );
    } else if ( c == openCommand ) {
      System.gc();
      if ( index != -1 ) {
        String entryName = entries[index];
        
        // Audio
        if ( Resources.getFileType(entryName) == 3 ) {
          // The player gets the folder's audio list as its playlist, with its position found by
          // searching that list for the chosen path.
          PlayerCanvas pl = PlayerCanvas.open( display, fileList, entryName );
          pl.playlist = audioFiles;
          for ( int i = 0; i < audioFiles.size(); i++ ) {
            if ( ("" + audioFiles.elementAt(i)).equals(entryName) ) { pl.index = i; break; }
          }
        } else
        // Image
        if ( Resources.getFileType(entryName) == 2 ) {
          ImageCanvas imageCanvas = new ImageCanvas( display, fileList, entryName );
          imageCanvas.files = pictureFiles;
          for ( int i = 0; i < pictureFiles.size(); i++ ) {
            if ( ("" + pictureFiles.elementAt(i)).equals(entryName) ) {
              imageCanvas.fileIndex = i;
              break;
            }
          }
          imageCanvas.show();
        } else
        // Video
        if ( Resources.getFileType(entryName) == 4 ) {
          try {
            Player player = Manager.createPlayer( "file:/" + entryName );
            player.realize();
            GUIControl guiControl = (GUIControl)player.getControl("GUIControl");
            if ( guiControl != null ) {
              Form form = new Form( Resources.getFileName(entryName) );
              // A screen form appears only when the player offers a GUIControl. Without one,
              // playback starts with the list still shown.
              form.append( (Item) guiControl.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null ) );
              display.setCurrent(form);
            }
            player.start();
          } catch ( Exception e ) {
            InputForm.show( 1, display, this, "Error", "VideoControl fail: " + e.getMessage(), 0 );
          }
        } else if ( entryName.toUpperCase().endsWith( "UTF" ) ) {
          // This checks for "UTF" with no dot, before the type-5 check, so such files always open
          // in the notepad.
          commandAction(utfNotepadCommand,d);
        } else if ( Resources.getFileType(entryName) == 5 ) {
          openViewer(entryName);
        } else {
          // Entries that end in "/" are folders and open in a new browser. Other unknown files
          // open in FileEditor only when openUnknownFiles is set.
          if ( entryName.toUpperCase().endsWith( "/" )) {
            new FileBrowser( display, fileList, entryName );
            return;
          }
          if ( openUnknownFiles ) openViewer(entryName);
        }
      }
    }
  }

  private void openViewer(String entryName) {
    new FileEditor(display, fileList, entryName);
  }
  
  /**
   * Splits entries into folders, which end in "/", and files, sorts each group with
   * String.compareTo, and writes folders first. For ["b.txt","A/","a.txt"] the result is
   * ["A/","a.txt","b.txt"].
   */
  private void sortEntries() {
    if ( entries == null ) return;
    String[] folders = new String[entries.length];
    String[] files = new String[entries.length];
    int fl = 0;
    int ll = 0;
    for ( int i = 0; i < entries.length; i ++ ) {
      if ( entries[i].toUpperCase().endsWith( "/" )) {
        folders[fl] = entries[i];
        fl ++;
      } else {
        files[ll] = entries[i];
        ll ++;
      }
    }
    if ( fl > 0 ) quickSort(folders, 0, fl-1);
    for ( int i = 0; i < fl; i++ ) {
      entries[i] = folders[i];
    }
    if ( ll > 0 ) quickSort(files, 0, ll-1);
    for ( int i = 0; i < ll; i++ ) {
      entries[i+fl] = files[i];
    }
  }

  /**
   * Sorts a[low..high], both ends included, around the middle element. Callers pass high >= low.
   */
  private static void quickSort( String[] a, int low, int high ) {
    int i = low;
    int j = high;
    String x = a[(i + j) / 2];
    do {
      while (a[i].compareTo(x) < 0) i++;
      while (a[j].compareTo(x) > 0) j--;
      if (i <= j) {
        String temp = a[i];
        a[i] = a[j];
        a[j] = temp;
        i++;
        j--;
      }
    } while (i < j);
    if (j > low) quickSort(a, low, j);
    if (i < high) quickSort(a, i, high);
  }
  
  // Adds the known system folders below the current path that the listing may hide
  private void loadEntries() {
    // For path "/a/mobile/" and "/a/mobile/mib/cache/", the part after path is "mib/cache/", so
    // "/a/mobile/mib/" is added if it exists and is not already listed. The prefix test ignores
    // case, and a system folder equal to the path is skipped.
    Vector v = new Vector();
    if ( entries != null ) for ( int i = 0; i < entries.length; i ++ ) v.addElement(entries[i]);
    for ( int i = 0; i < systemFolders.length; i ++ ) {
      String st = systemFolders[i].toUpperCase().trim();
      String compareTo = path.toUpperCase().trim();
      if ( st.startsWith( compareTo ) && !compareTo.equals( st ) ) {
        String subPath = systemFolders[i].substring(path.length());
        if ( subPath == null || subPath == "" ) continue;
        subPath = path + subPath.substring( 0, subPath.indexOf('/') ) + "/";
        if ( v.indexOf(subPath) == -1 ) {
          FileEntry fe = new FileEntry( subPath );
          if ( fe.exists() ) v.addElement(subPath);
        }
      }
    }
    entries = new String[v.size()];
    for ( int i = 0; i < v.size(); i ++ ) entries[i] = "" + v.elementAt(i);
  }
  
  /**
   * The order matters: list the folder, add system folders, sort, then append rows in entries
   * order so row i matches entries[i].
   */
  private void refresh() {
    pictureFiles.setSize(0);
    audioFiles.setSize(0);
    entries = null;
    fileList.deleteAll();
    FileEntry fe = new FileEntry(path);
    entries = fe.list();
    loadEntries();
    sortEntries();

    if ( entries != null ) {
      for ( int i = 0; i < entries.length; i++ ) {
        String name = entries[i];
        int type = Resources.getFileType(name);
        // audioFiles becomes the player's playlist when a file is opened; the image viewer pages
        // through pictureFiles.
        if ( type == 3 ) audioFiles.addElement(name);
        else if ( type == 2 ) pictureFiles.addElement(name);

        if ( type != 0 ) {
          fileList.append( Resources.getFileName(name), Resources.getIcon(name) );
        } else {
          // An entry of type 0 is shown by its last path segment: "/a/mobile/audio/" becomes
          // "audio", which gets the audio folder icon.
          name = name.substring(0, name.length() -1);
          name = name.substring( name.lastIndexOf('/')+1 );
          Image image = Resources.folderIcon;
          String nameU = name.toUpperCase();
          if ( nameU.equals("AUDIO") ) image = Resources.audioFolderIcon;
          else if ( nameU.equals("PICTURE") ) image = Resources.pictureFolderIcon;
          else if ( nameU.equals("VIDEO") ) image = Resources.videoFolderIcon;
          fileList.append( Resources.formatName(name), image );
        }
      }
    }

    if(loadThumbnails) {
      // Every refresh starts a new worker while loadThumbnails is on.
      worker = new Thread(this);
      worker.setPriority(Thread.MIN_PRIORITY);
      worker.start();
    }
  }

  // action: 0 = rename/delete/open folder, 2 = create file, 3 = create folder, 4 = delete marked
  public final void onDialogResult(int action, int button, String newValue) {
    // Only button 1 makes any change. Any other button just returns to the list.
    display.setCurrent(fileList);

    switch (action) {
      case 0:
        if(button == 1) {
          switch(dialogMode) {
            case 4:
            newValue = newValue.trim();
              if ( newValue.length() != 0 ) {
                // The rename target is path + the typed name. The entry and row are updated in
                // place and then rebuilt by the refresh below.
                FileEntry fe = new FileEntry( entries[fileList.getSelectedIndex()] );
                fe.rename( path + newValue);
                entries[fileList.getSelectedIndex()] = path + newValue;
                fileList.set(
                fileList.getSelectedIndex(),
                newValue,
                Resources.getIcon(newValue));
              }
              break;
            case 5:
            FileEntry fe = new FileEntry( entries[fileList.getSelectedIndex()] );
            fe.delete();
              break;
            case 6:
              // This screen is anchored before the new one opens. "a/mobile" becomes "/a/mobile/".
              instances.addElement(this);
              instanceIndex = instances.size() - 1;
              newValue = newValue.trim();
              if ( !newValue.endsWith( "/" )) newValue = newValue + "/";
              if ( !newValue.startsWith( "/" )) newValue = "/" + newValue;
            new FileBrowser( display, fileList, newValue );
              break;
          }
          // Runs for every dialogMode, including 6, where a new browser already covers this list.
          refresh();
        }
        break;
      case 2:
          if(button == 1) {
            // The new empty file is opened in FileEditor straight away, and the list is refreshed
            // so it shows up.
            FileEntry fe = new FileEntry(path + newValue);
            fe.create();
            openViewer(path + newValue);
            refresh();
          }
          break;
      case 3:
          if(button == 1) {
            FileEntry fe = new FileEntry(path + newValue);
            fe.mkdir();
            refresh();
          }
          break;
      case 4:
          if(button == 1) {
            // Deletes every marked path, from any folder, then clears the marks.
            if (clipboard.size() > 0) for ( int i = 0; i < clipboard.size(); i ++ ) {
              FileEntry fe = new FileEntry( "" + clipboard.elementAt(i) );
              fe.delete();
            }
            clipboard.removeAllElements();
            refresh();
          }
          break;
    }
  }

  // Loads image thumbnails while the list is shown
  public final void run() {
    // Goes by index, so a thumbnail lands on the row that matches its entry. The loop stops when
    // running is cleared.
    if ( entries != null )
    for(int i = 0; i < entries.length; i ++) {
      // Loops until this list is on screen again or Back clears running, so thumbnails load only
      // while the list is visible.
      while( display.getCurrent() != fileList && running ) {; }
      if ( !running ) break;
      if ( Resources.getFileType(entries[i]) != 2 ) continue;
      LoadedImage loaded = Resources.loadImage(entries[i], 32, 32, false);
      if(loaded != null) {
        Image image = loaded.image;
        if(image != null)
          if(image.getWidth() <= 32 && image.getHeight() <= 32) {
            // The thumbnail replaces the type icon only when it fits within 32x32.
            fileList.set(i, fileList.getString(i), image);
          }
      }
    }
    worker = null;
  }

  public final void showList() {
    display.setCurrent(fileList);
  }

  public final void saveTextFile(NotepadForm form) {
    try {
      // Item 0 holds the file name and item 1 the text. writeUTF adds a two-byte length prefix, so
      // text longer than 65535 encoded bytes throws before any file is written.
      String body = ((TextField) form.get(1)).getString();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bytes);
      dataOut.writeUTF( body );
      byte[] toFile = bytes.toByteArray();
      
      FileEntry fe = new FileEntry( path + ((TextField) form.get(0)).getString() );
      fe.write(toFile);

      bytes.close();
    } catch ( IOException e ) {}
    display.setCurrent(fileList);
    // The refresh after saving shows a newly named file in the list.
    refresh();
  }

}
