package com.zalvafen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * An RMS record store of the given name. Settings are kept as key and value records in turn,
 * lines as one record each in order. Saving replaces what the store held.
 */
public final class SettingsStore
{
	private String name;

	public SettingsStore(String name)
	{
		this.name = name;
	}

	public void saveSettings(Hashtable settings)
	{
		Vector v = new Vector();
		Enumeration keys = settings.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			v.addElement("" + key);
			v.addElement("" + settings.get(key));
		}
		String[] strs = new String[v.size()];
		v.copyInto(strs);
		saveLines(strs);
	}

	public Hashtable loadSettings()
	{
		Hashtable h = new Hashtable();
		String[] strs = loadLines();
		for (int i = 0; i + 1 < strs.length; i += 2)
		{
			h.put(strs[i], strs[i + 1]);
		}
		return h;
	}

	public void saveLines(String[] lines)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < lines.length; i++)
			{
				byte[] data = lines[i].getBytes("UTF-8");
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public String[] loadLines()
	{
		Vector v = new Vector();
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Record ids start at 1 and grow in the order the records were added.
			int next = rs.getNextRecordID();
			for (int id = 1; id < next; id++)
			{
				try
				{
					byte[] data = rs.getRecord(id);
					v.addElement(data == null ? "" : new String(data, "UTF-8"));
				}
				catch (Exception e)
				{
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		String[] strs = new String[v.size()];
		v.copyInto(strs);
		return strs;
	}
}
