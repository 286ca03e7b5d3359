/*
 * Entry point of the MIDlet. It shows a list of storage roots, and its commands route to the file
 * browser, properties, folder tree, favourites, settings, help, about, media player and memory
 * information screens. The constructor builds the list, loads the roots and reads the "setting"
 * store into FileBrowser's static flags and Resources.gifFolder. On first start, startApp loads
 * favourites, shows the about dialog and detects media support; on resume it restores the paused
 * screen. exitApp saves settings before destroyApp saves favourites. The class also serves as the
 * DialogCallback for the InputForm requests it opens.
 */
package minovex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import com.zalvafen.AboutDialog;
import com.zalvafen.DialogCallback;
import com.zalvafen.FileEntry;
import com.zalvafen.InputForm;
import com.zalvafen.SettingsStore;

public class MinoVex extends MIDlet implements CommandListener, DialogCallback
{
	private Display display;
	private List mainList;
	/**
	 * Null until pauseApp runs, which is how startApp tells a first start from a resume.
	 */
	private Displayable pausedScreen = null;

	private Command exitCommand = new Command("Exit", Command.CANCEL, 0);
	private Command openCommand = new Command("Open", Command.OK, 0);
	private Command propertiesCommand = new Command("Properties", Command.ITEM, 2);
	private Command mp3Command = new Command("MP3 Player", Command.ITEM, 2);
	private Command folderCommand = new Command("Go to folder...", Command.ITEM, 2);
	private Command favouritesCommand = new Command("Favourites", Command.ITEM, 2);
	private Command infoCommand = new Command("Information", Command.ITEM, 2);
    private Command helpCommand = new Command("Help", Command.ITEM, 2);
    private Command aboutCommand = new Command("About", Command.ITEM, 2);
    private Command treeCommand = new Command("Tree", Command.OK, 0);
    private Command settingsCommand = new Command("Settings", Command.ITEM, 2);
    
    private Command deleteDbCommand = new Command("Delete iTunesDB", Command.ITEM, 2);
    
    /**
     * Indexes match the main list positions. It is null when listing the roots failed.
     */
    private String[] rootEntries = null;

	/**
	 * Set by the constructor, so the static exitApp can reach the running MIDlet.
	 */
	private static MinoVex instance = null;
	
	/**
	 * Replaced on each showMp3Chooser run.
	 */
	private Vector mp3Files = new Vector();
	
	public static String buildDate = "26/03/2006";

	public static int bufferSize = 8*1024;
	
	/**
	 * Set by startApp: true when the media Manager reports any content type for the "file"
	 * protocol.
	 */
	public static boolean mp3Supported = false;

	public MinoVex()
	{
		instance = this;
		display = Display.getDisplay(this);
		
		mainList = new List("Phone manager", Choice.IMPLICIT);
		mainList.addCommand(exitCommand);
		mainList.addCommand(treeCommand);
		mainList.addCommand(propertiesCommand);
		mainList.addCommand(mp3Command);
		mainList.addCommand(favouritesCommand);
		mainList.addCommand(folderCommand);
		mainList.addCommand(infoCommand);
		mainList.addCommand(settingsCommand);
		mainList.addCommand(deleteDbCommand);
		mainList.addCommand(helpCommand);
		mainList.addCommand(aboutCommand);
		mainList.addCommand(exitCommand);
		// Selecting a list item fires openCommand, which is used through this call alone.
		mainList.setSelectCommand(openCommand);
		mainList.setCommandListener(this);
		
		// Created before loadRoots, which appends Resources.driveIcon and Resources.errorIcon.
		new Resources();
		
		loadRoots();
		
		try
		{
	    	SettingsStore ss = new SettingsStore("setting");
	    	Hashtable h = ss.loadSettings();
	    	// Only the exact string "true" turns the flag on, and any other stored value turns it
	    	// off. A missing key leaves the static default.
	    	if (h.containsKey("preview"))
	    	{
	        	String value = "" + h.get("preview");
	        	if (value.equals("true"))
	        	{
	        		FileBrowser.loadThumbnails = true;
	        	}
	        	else
	        	{
	        		FileBrowser.loadThumbnails = false;
	        	}
	    	}
	    	if (h.containsKey("astext"))
	    	{
	        	String value = "" + h.get("astext");
	        	if (value.equals("true"))
	        	{
	        		FileBrowser.openUnknownFiles = true;
	        	}
	        	else
	        	{
	        		FileBrowser.openUnknownFiles = false;
	        	}
	    	}
	    	
	    	if (h.containsKey("btpath"))
	    	{
	        	String value = "" + h.get("btpath");
	        	Resources.gifFolder = value;
	    	}
		}
		catch(Exception e)
		{
			// If the store fails, both flags are forced to true and gifFolder keeps its current
			// value.
			FileBrowser.loadThumbnails = true;
			FileBrowser.openUnknownFiles = true;
		}
	}
	
	public final void startApp()
	{
		if (pausedScreen == null)
		{
			loadFavourites();
			showAbout(display, mainList);
						
			// Any non-empty list of content types counts as support.
			String[] ct = Manager.getSupportedContentTypes("file");
			if ((ct != null) && (ct.length > 0))
			{
				mp3Supported = true;
			}
			else
			{
				mp3Supported = false;
			}
		}
		else
		{
			display.setCurrent(pausedScreen);
		}
	}
	
	public final void pauseApp()
	{
		// The saved screen is shown again by startApp on resume.
		pausedScreen = display.getCurrent();
	}
	
	public final void destroyApp(boolean unconditional)
	{
		saveFavourites();
		
		display.setCurrent((Displayable)null);
	}

	private void loadRoots()
    {
		rootEntries = null;
		try
		{
			// List positions match rootEntries indexes, and open and properties rely on that. On
			// failure the list holds only the "Access denied." entry, and rootEntries stays null.
			rootEntries = FileEntry.listRoots();
			for (int i = 0;	i < rootEntries.length; i++)
				mainList.append(rootEntries[i], Resources.driveIcon);
		} 
		catch (Exception e)
		{
	    	mainList.append("Access denied.", Resources.errorIcon);
		}
	} 
	
	/**
	 * Writes the three keys back as "true"/"false" strings plus the folder path. It then calls
	 * destroyApp, which also saves favourites, and ends the MIDlet.
	 */
	public static void exitApp()
	{
    	SettingsStore ss = new SettingsStore("setting");
    	Hashtable h = new Hashtable();

    	if (FileBrowser.loadThumbnails == true)
    	{
        	h.put("preview", "true");
    	}
    	else
    	{
        	h.put("preview", "false");
    	}
    	
    	if (FileBrowser.openUnknownFiles == true)
    	{
        	h.put("astext", "true");
    	}
    	else
    	{
        	h.put("astext", "false");
    	}
    	
    	h.put("btpath", Resources.gifFolder);
    	
    	ss.saveSettings(h);
    	
		if (instance != null)
		{
			instance.destroyApp(false);
			instance.notifyDestroyed();
		}
	}
	
    public final void commandAction(Command c, Displayable s) 
    {
		if (c == deleteDbCommand) 
		{
			// The path is fixed. Only a successful delete shows a message; a failure returns
			// silently.
			FileEntry itunes = new FileEntry("/b/iTunes/iTunes_Control/iTunes/iTunesDB");
			if (itunes.delete())
			{
				InputForm.show(0, display, this, "Information", "iTunes Database deleted. Please restart the phone", 0);	
			}
			return;
		}
		else if (c == treeCommand)
		{
			new FolderTreeForm(display, mainList);
			return;
		}
		else if (c == infoCommand)
		{
			
			// Collecting first makes the free figure reflect memory that can actually be
			// reclaimed.
			System.gc();
			
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();

			String str = "";
			str += "Memory:\n";
			str += "Total: " + total + " bytes\n";
			str += "Free: " + free + " bytes\n";
			
			// Request ids 0 and 1 need no handling, since onDialogResult only acts on request 2.
			InputForm.show(1, display, this, "Information", str, 0);
			return;
		}
		else if (c == exitCommand) 
		{
			exitApp();
    		return;
		}
        else if (c == helpCommand)
        {
			new InfoForm(display, mainList);
    		return;
        }
		else  if (c == openCommand) 
		{
			int item = mainList.getSelectedIndex();
			// When rootEntries is null, the only item is "Access denied.", and selecting it opens
			// nothing.
			if (item != -1 && rootEntries != null)
			{
				new FileBrowser(display, mainList, rootEntries[item]);
	    		return;
			}
		} 
		else if (c == propertiesCommand) 
		{
			int item = mainList.getSelectedIndex();
			if (item != -1 && rootEntries != null)
			{
				new PropertiesForm(display, mainList, rootEntries[item]);
	    		return;
			}
		} 
		else if (c == mp3Command) 
		{
			showMp3Chooser();
    		return;
		} 
		else if (c == folderCommand) 
		{
			// Request 2 with buttons value 2 gives Cancel and Ok over an editable field with no
			// constraints.
			new InputForm(2, display, this, "Folder:", "", 2, true);
    		return;
		} 
		else if (c == favouritesCommand) 
		{
			new MarkedList(display, mainList);
    		return;
		} 
		else if (c == aboutCommand) 
		{
			MinoVex.showAbout(display, mainList);
    		return;
		}
		else if (c == settingsCommand) 
		{
			new SettingsForm(display, mainList);
    		return;
		}
    }
	
	public final void onDialogResult(int requestId, int valueId, String value)
	{
		// Every result returns to the main list first; only Ok on request 2 goes further.
		display.setCurrent(mainList);
		
		// Request 2 is the "Go to folder..." input, result 1 is Ok
		if (valueId == 1 && requestId == 2)
		{
			// The path is normalised to start and end with a slash. For example, " a/b " becomes
			// "a/b/", then "/a/b/", and blank input becomes "/".
			String dirpath = value.trim();
			if (!dirpath.endsWith("/"))
			{
				dirpath = dirpath + "/";
			}

			if (!dirpath.startsWith("/"))
			{
				dirpath = "/" + dirpath;
			}
			
			FileBrowser browser = new FileBrowser(display, mainList, dirpath);
			// Registers the browser in FileBrowser.instances and makes it the current index.
			FileBrowser.instances.addElement(browser);
			FileBrowser.instanceIndex = FileBrowser.instances.size()-1;
		}
	}
	
	public static void showAbout(Display display, Displayable next)
	{
		AboutDialog dialog = new AboutDialog(display, next);
		dialog.animated = true;
		dialog.delay = 30 * 1000;
		dialog.logoPath = "/res/logo.png";
		dialog.alpha = 255;
		
		dialog.titleLines = new String[]{
				"Phone Manager",
				"Version from " + MinoVex.buildDate,
			};

		dialog.authorLines = new String[]{
				"Jane Roe",
				"ENG by John Doe, 2006",
			};
		
		dialog.show();
	}
	
	/**
	 * Walks depth-first and treats each name returned by list() as a full path. It collects files
	 * ending in ".MP3" in any letter case, and skips a folder whose list is null.
	 */
	private void scanFolder(String path)
	{
		FileEntry folder = new FileEntry(path);
		String[] files = folder.list();
		
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				FileEntry fe = new FileEntry(files[i]);
				if (fe.isDirectory())
				{
					scanFolder(files[i]);
				}
				else
				{
					if (files[i].toUpperCase().endsWith(".MP3"))
					{
						mp3Files.addElement(files[i]);
					}
				}
			}
		}
	}
	
	private void showMp3Chooser()
	{
		// Each run collects the files anew, so a second run doesn't list them twice.
		mp3Files = new Vector();
		String[] roots = FileEntry.listRoots();
		for (int i = 0; i < roots.length; i++)
		{
			scanFolder(roots[i]);
		}
		
		// With no MP3 files, nothing opens and the main list stays shown.
		if (mp3Files.size() == 0)
		{
			return;
		}
		
		// The player opens on the first file and only then receives the whole list, starting at
		// position 0.
		PlayerCanvas player = PlayerCanvas.open(display, mainList, "" + mp3Files.elementAt(0));
		player.playlist = mp3Files;
		player.index = 0;
	}
	
	/**
	 * Writes the favourites one per line to "FAVORITES" and the thumbnail flag as a single line to
	 * "SETTINGS". Any exception is ignored.
	 */
	private static void saveFavourites()
	{
		try
		{
			SettingsStore store = new SettingsStore("FAVORITES");
			String[] strs = new String[MarkedList.marked.size()];
			for (int i = 0; i < MarkedList.marked.size(); i++)
			{
				strs[i] = "" + MarkedList.marked.elementAt(i);
			}
			store.saveLines(strs);
			
			store = new SettingsStore("SETTINGS");
			String str = "";
			if (FileBrowser.loadThumbnails) str = "true";
			else str = "false";
			store.saveLines(new String[]{str});
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Runs after the constructor has read "preview", so a line in "SETTINGS" overrides that value.
	 * Favourites are appended to MarkedList.marked without clearing it first.
	 */
	private static void loadFavourites()
	{
		try
		{
			SettingsStore store = new SettingsStore("FAVORITES");
			String[] strs = store.loadLines();
			for (int i = 0; i < strs.length; i++)
			{
				// If loadLines returns null, the loop throws inside the try, so the "SETTINGS"
				// store is not read either.
				MarkedList.marked.addElement(strs[i]);
			}
			store = new SettingsStore("SETTINGS");
			strs = store.loadLines();
			
			if ((strs != null) && (strs.length != 0))
			{
				if (strs[0].equals("true"))
				{
					FileBrowser.loadThumbnails = true;
				}
				else FileBrowser.loadThumbnails = false;
			}
		}
		catch (Exception e)
		{
			
		}
	}
}
