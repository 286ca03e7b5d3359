/*
 * Builds a form holding every storage root and, recursively, every subfolder as indented ListEntry
 * items. The whole tree is loaded once, in the constructor. indent and itemCounter are shared
 * state that the recursion raises and restores. A ListEntry reports back through onResult: code 0
 * records its path as the current one and shows it in a ticker, and code -20 opens it. Open and
 * that code both start a FileBrowser at the current path, and Back returns to the parent screen.
 */
package minovex;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

import com.zalvafen.FileEntry;

public final class FolderTreeForm extends Form implements CommandListener 
{
	private Display display;
	private Displayable parent;
	
	private Command backCommand = new Command("Back", Command.CANCEL, 0);
	private Command openCommand = new Command("Open", Command.OK, 0);
	
	/**
	 * Stays empty until an entry reports code 0, so Open before any selection passes "" to
	 * FileBrowser.
	 */
	private String currentPath = "";

	private int indent;
	private int itemCounter;
	
	/**
	 * Amount added to indent for each tree level, so an item two levels below a root gets 32.
	 */
	public static int indentStep = 16;
	
	public FolderTreeForm(Display display, Displayable parent)
	{
		super(null);
		
		this.display = display;
		this.parent = parent;
		
		this.addCommand(backCommand);
		this.addCommand(openCommand);
		this.setCommandListener(this);

		this.loadRoots();
		
		ListEntry.screenWidth = this.getWidth();
		ListEntry.lineHeight = Font.getDefaultFont().getHeight();
		
		this.display.setCurrent(this);
	}

    public final void commandAction(Command c, Displayable s)
    {
        if (c == backCommand)
        {
            display.setCurrent(parent);
            return;
        }
        else if (c == openCommand)
        {
        	openSelected();
        	return;
        }
    }

    /**
     * Any code other than 0 and -20 is ignored.
     */
    public final void onResult(ListEntry entry, int code)
    {
    	if (code == 0)
    	{
    		currentPath = entry.path;
    		setTicker(new Ticker(currentPath));
    	}
    	else if (code == -20)
    	{
    		openSelected();
    	}
    }
    
    private void openSelected()
    {
    	System.gc();
    	new FileBrowser(display, this, currentPath);
    }

    /**
     * Merges basefolders with each FileBrowser.systemFolders entry that lies below path, keeping
     * only the next path segment. The prefix check ignores case and surrounding spaces. For
     * example, path "/a/" and system folder "/a/b/c/" give the remainder "b/c/" and the result
     * "/a/b/". A segment is added only when it is not already in the Vector and FileEntry reports
     * that it exists.
     */
    private static String[] listSubfolders(String path, String[] basefolders)
    {
    	Vector vec = new Vector();
    	
    	if (basefolders != null)
		{
			for (int i = 0; i < basefolders.length; i++)
			{
				vec.addElement("" + basefolders[i]);
			}
		}
		for (int i = 0; i < FileBrowser.systemFolders.length; i++)
		{
			String temp = FileBrowser.systemFolders[i].toUpperCase().trim();
			String tpath = path.toUpperCase().trim();
			if (temp.startsWith(tpath) && (!tpath.equals(temp)))
			{
				String tempstr = FileBrowser.systemFolders[i].substring(path.length());
				if ((tempstr != null) && (tempstr != ""))
				{
					// The remainder must contain a '/', as folder paths ending in '/' do.
					tempstr = path + tempstr.substring(0, tempstr.indexOf('/')) + '/';
					if (vec.indexOf(tempstr) == -1)
					{
						FileEntry tfe = new FileEntry(tempstr);
						if (tfe.exists())
						{
			    			vec.addElement("" + tempstr);
						}
					}
				}
			}
		}
		
    	String[] result = new String[vec.size()];
    	for (int i = 0; i < vec.size(); i++)
    	{
    		result[i] = "" + vec.elementAt(i);
    	}
    	return result;
    }
    
    private void addTreeItems(String parent, String path)
    {
    	String str = path;
    	// The label drops the parent's text but keeps one slash. For example, parent "/a/" and
    	// path "/a/b/" give substring(2), which is "/b/".
    	if (!parent.equals("")) str = str.substring(parent.length()-1);
    	
    	ListEntry last = new ListEntry(this, 
    			itemCounter, path, str, 
    			Resources.folderIcon, indent);
    	append(last);
    	itemCounter++;
    	
    	FileEntry root = new FileEntry(path);
    	String[] subfolders = listSubfolders(path, root.list());
		// indent is raised before the children are added and lowered again afterwards, so siblings
		// share one depth. Only entries that report isDirectory are descended into.
		indent += indentStep;
    	if (subfolders != null)
    	{
    	    for (int i = 0; i < subfolders.length; i++)
    	    {
    	    	FileEntry fe = new FileEntry(subfolders[i]);
	    	    if (fe.isDirectory()) addTreeItems(path, subfolders[i]);
    	    }
    	}
		indent -= indentStep;
    }
    
    private void loadRoots()
    {
    	// Items are numbered from 1 in the order they are appended, across all roots.
    	itemCounter = 1;

	    String[] roots = FileEntry.listRoots();
	    for (int i = 0; i < roots.length; i++)
	    {
	    	// Each root starts at the left margin, whatever depth the previous root's subtree
	    	// reached.
	    	indent = 0;
	    	addTreeItems("", roots[i]);
    	}
	    
    }
}
