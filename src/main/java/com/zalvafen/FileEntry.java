/*
 * Wraps one phone path in JSR-75 calls: each query or change opens a fresh FileConnection from the
 * path and closes it in a finally block, so that connection ends with the call. Streams work
 * differently: openInputStream and openOutputStream keep their connection in streamConnection
 * until closeInputStream or closeOutputStream runs, and read and write use exactly that pairing.
 * Every caught failure becomes a false, null or -1 return.
 */
package com.zalvafen;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or folder of the phone, named by its path ("/a/dir/", "/a/dir/x.txt"; folders end in
 * "/"), over a JSR-75 FileConnection. No method throws a checked exception: a failure gives
 * false, null, 0 or -1.
 */
public final class FileEntry
{
	private String path;
	// The connection behind the stream that openInputStream or openOutputStream handed out.
	private FileConnection streamConnection = null;

	public FileEntry(String path)
	{
		this.path = path;
	}

	/**
	 * Each registered root gets a leading "/", so a root "root1/" becomes "/root1/", a path the
	 * constructor accepts directly.
	 */
	public static String[] listRoots()
	{
		Vector v = new Vector();
		Enumeration e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements())
		{
			v.addElement("/" + e.nextElement());
		}
		String[] roots = new String[v.size()];
		v.copyInto(roots);
		return roots;
	}

	private FileConnection open() throws Exception
	{
		return (FileConnection) Connector.open("file://" + path);
	}

	private static void close(FileConnection fc)
	{
		try
		{
			if (fc != null) fc.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The names from the connection are appended to this path, so the path must end in "/" to
	 * yield full paths: "/a/" with "b.txt" gives "/a/b.txt". An empty folder gives an empty array;
	 * a failure gives null.
	 */
	public String[] list()
	{
		FileConnection fc = null;
		try
		{
			fc = open();
			Vector v = new Vector();
			Enumeration e = fc.list();
			while (e.hasMoreElements())
			{
				v.addElement(path + e.nextElement());
			}
			String[] names = new String[v.size()];
			v.copyInto(names);
			return names;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(fc);
		}
	}

	// what: 0 exists, 1 isDirectory, 2 canRead, 3 canWrite, 4 isHidden
	private boolean test(int what)
	{
		// Any exception, including an unreachable root, yields false, so exists() cannot tell a
		// missing file from one that could not be opened.
		FileConnection fc = null;
		try
		{
			fc = open();
			switch (what)
			{
			case 0: return fc.exists();
			case 1: return fc.isDirectory();
			case 2: return fc.canRead();
			case 3: return fc.canWrite();
			default: return fc.isHidden();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	public boolean exists()
	{
		return test(0);
	}

	public boolean isDirectory()
	{
		return test(1);
	}

	public boolean canRead()
	{
		return test(2);
	}

	public boolean canWrite()
	{
		return test(3);
	}

	public boolean isHidden()
	{
		return test(4);
	}

	// what: 0 readable, 1 writable, 2 hidden
	private boolean set(int what, boolean value)
	{
		FileConnection fc = null;
		try
		{
			fc = open();
			if (what == 0) fc.setReadable(value);
			else if (what == 1) fc.setWritable(value);
			else fc.setHidden(value);
			// True means only that the setter threw nothing.
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	public boolean setReadable(boolean value)
	{
		return set(0, value);
	}

	public boolean setWritable(boolean value)
	{
		return set(1, value);
	}

	public boolean setHidden(boolean value)
	{
		return set(2, value);
	}

	public boolean delete()
	{
		FileConnection fc = null;
		try
		{
			fc = open();
			// A missing entry returns false before delete is tried.
			if (!fc.exists()) return false;
			fc.delete();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	public byte[] read()
	{
		InputStream in = openInputStream();
		if (in == null) return null;
		try
		{
			// The buffer is sized from the file length; the loop below keeps reading into the
			// unfilled tail until it is full or the stream reports its end.
			byte[] data = new byte[(int) streamConnection.fileSize()];
			int done = 0;
			while (done < data.length)
			{
				int n = in.read(data, done, data.length - done);
				if (n == -1) break;
				done += n;
			}
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// Closing in finally also closes and clears streamConnection, even when reading
			// failed.
			closeInputStream(in);
		}
	}

	public boolean write(byte[] data)
	{
		OutputStream out = openOutputStream();
		if (out == null) return false;
		try
		{
			out.write(data);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			closeOutputStream(out);
		}
	}

	public InputStream openInputStream()
	{
		try
		{
			streamConnection = open();
			return streamConnection.openInputStream();
		}
		catch (Exception e)
		{
			// A failed open closes and clears the connection, so no half-opened one stays in the
			// field.
			close(streamConnection);
			streamConnection = null;
			return null;
		}
	}

	/**
	 * Creates the file when it is missing and empties it when it is there.
	 */
	public OutputStream openOutputStream()
	{
		try
		{
			streamConnection = open();
			// Truncating to 0 first means shorter new content leaves none of the old bytes at the
			// end; a missing file is created instead.
			if (streamConnection.exists()) streamConnection.truncate(0);
			else streamConnection.create();
			return streamConnection.openOutputStream();
		}
		catch (Exception e)
		{
			close(streamConnection);
			streamConnection = null;
			return null;
		}
	}

	public void closeInputStream(InputStream in)
	{
		try
		{
			if (in != null) in.close();
		}
		catch (Exception e)
		{
		}
		// The connection is closed after its stream, and the field is cleared, even when closing
		// the stream threw.
		close(streamConnection);
		streamConnection = null;
	}

	public void closeOutputStream(OutputStream out)
	{
		try
		{
			if (out != null) out.close();
		}
		catch (Exception e)
		{
		}
		close(streamConnection);
		streamConnection = null;
	}

	/**
	 * newPath is a full path in the same folder; only its last part is the new name.
	 */
	public boolean rename(String newPath)
	{
		// FileConnection.rename takes a bare name, so the last path part is cut out: "/a/dir/new/"
		// gives "new" and "/a/x.txt" gives "x.txt".
		String name = newPath;
		if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
		name = name.substring(name.lastIndexOf('/') + 1);
		FileConnection fc = null;
		try
		{
			fc = open();
			fc.rename(name);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	public boolean create()
	{
		FileConnection fc = null;
		try
		{
			fc = open();
			fc.create();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	public boolean mkdir()
	{
		FileConnection fc = null;
		try
		{
			// A folder's URL ends in "/".
			fc = (FileConnection) Connector.open("file://" + (path.endsWith("/") ? path : path + "/"));
			fc.mkdir();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close(fc);
		}
	}

	// what: 0 fileSize, 1 lastModified, 2 totalSize, 3 usedSize, 4 availableSize, 5 directorySize
	// without, 6 with subfolders
	private long size(int what)
	{
		FileConnection fc = null;
		try
		{
			fc = open();
			switch (what)
			{
			case 0: return fc.fileSize();
			case 1: return fc.lastModified();
			case 2: return fc.totalSize();
			case 3: return fc.usedSize();
			case 4: return fc.availableSize();
			default: return fc.directorySize(what == 6);
			}
		}
		catch (Exception e)
		{
			// -1 stands apart from a real size or time of 0.
			return -1;
		}
		finally
		{
			close(fc);
		}
	}

	public long directorySize(boolean includeSubDirs)
	{
		// Codes 6 and 5 both reach directorySize, with true only for 6.
		return size(includeSubDirs ? 6 : 5);
	}

	public long fileSize()
	{
		return size(0);
	}

	public long lastModified()
	{
		return size(1);
	}

	public long totalSize()
	{
		return size(2);
	}

	public long usedSize()
	{
		return size(3);
	}

	public long availableSize()
	{
		return size(4);
	}
}
