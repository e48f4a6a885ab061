package com.garrinia.datastore;

import com.garrinia.utils.FileChangeEvent;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Keeps one XML file per key in a directory: key K is the file K.xml, or K.xml plus the zip
 * extension (gzip) when such a file is there. Values are {@link JDOMXmlOutputter}s.
 * <p>
 * The type selector says which class reads a file back: "/root/@attr" takes the type name from
 * the attribute attr of the root element root, "/root" takes the root element's name. The
 * mappings give the class for each type name; it is built through its constructor taking the
 * root Element. When a value is written and its element lacks the type attribute, the store
 * sets it to the type name mapped to the value's class, so what it writes it can read again.
 * <p>
 * {@link #watchAllFiles()} starts a watcher that looks at the directory twice a second and
 * tells the listeners of each file created, changed or deleted by others (a DataStoreEvent
 * holding a FileChangeEvent). Listeners added with ownChanges true also hear of the store's
 * own writes and removals.
 */
public class XMLFileDataStore implements DataStore, Searchable
{
	public static final String EXTENSION = ".xml";
	private static final long WATCH_MILLIS = 500;

	private final File dir;
	private final String rootName;
	private final String attrName;
	private final Map types;
	private String zipExtension = null;
	private final List listeners = new ArrayList();
	private final Map seen = new HashMap();
	private Timer watcher = null;

	public XMLFileDataStore(File dir, String typeSelector, Map types) throws DataStoreException
	{
		this.dir = dir;
		this.types = types;
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new DataStoreException("Not a directory: " + dir);
		}
		if (typeSelector == null || !typeSelector.startsWith("/"))
		{
			throw new DataStoreException("Unsupported type selector: " + typeSelector);
		}
		int at = typeSelector.indexOf("/@");
		rootName = at < 0 ? typeSelector.substring(1) : typeSelector.substring(1, at);
		attrName = at < 0 ? null : typeSelector.substring(at + 2);
		if (rootName.length() == 0 || rootName.indexOf('/') != -1 || "".equals(attrName))
		{
			throw new DataStoreException("Unsupported type selector: " + typeSelector);
		}
	}

	public void setZipExtension(String zipExtension)
	{
		this.zipExtension = zipExtension;
	}

	public synchronized void addDataStoreListener(DataStoreListener l, boolean ownChanges)
	{
		listeners.add(new Object[]{l, Boolean.valueOf(ownChanges)});
	}

	private boolean zipped()
	{
		return zipExtension != null && zipExtension.length() > 0;
	}

	private File file(Object key)
	{
		File plain = new File(dir, key + EXTENSION);
		if (zipped())
		{
			File z = new File(dir, key + EXTENSION + zipExtension);
			if (z.isFile() && !plain.isFile())
			{
				return z;
			}
		}
		return plain;
	}

	/** The key of a store file, or null for other files. */
	private String keyOf(String name)
	{
		if (zipped() && name.endsWith(EXTENSION + zipExtension))
		{
			return name.substring(0, name.length() - EXTENSION.length() - zipExtension.length());
		}
		return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length())
			: null;
	}

	public List keys() throws DataStoreException
	{
		List ret = new ArrayList();
		String[] names = dir.list();
		if (names == null)
		{
			throw new DataStoreException("Unable to list: " + dir);
		}
		for (int i = 0; i < names.length; i++)
		{
			String k = keyOf(names[i]);
			if (k != null && !ret.contains(k))
			{
				ret.add(k);
			}
		}
		Collections.sort(ret);
		return ret;
	}

	public boolean containsKey(Object key)
	{
		return file(key).isFile();
	}

	public Object get(Object key) throws DataStoreException
	{
		File f = file(key);
		if (!f.isFile())
		{
			return null;
		}
		String type = null;
		try
		{
			Element root = JDOMUtils.getFileAsElement(f, zipExtension);
			type = attrName == null ? root.getName()
				: JDOMUtils.getAttributeValue(root, attrName, false);
			Class c = (Class)types.get(type);
			if (c == null || !root.getName().equals(rootName))
			{
				throw new DataStoreException("No class for type: " + type + " of: " + f);
			}
			return c.getConstructor(Element.class).newInstance(root);
		}
		catch (DataStoreException e)
		{
			throw e;
		}
		catch (InvocationTargetException e)
		{
			throw new DataStoreException("Unable to read: " + f, (Exception)e.getCause());
		}
		catch (Exception e)
		{
			throw new DataStoreException("Unable to read: " + f, e);
		}
	}

	public void put(Object key, Object value) throws DataStoreException
	{
		File f = file(key);
		boolean existed = f.isFile();
		try
		{
			Element el = ((JDOMXmlOutputter)value).getAsJDOMElement();
			if (attrName != null && el.getName().equals(rootName)
				&& el.getAttribute(attrName) == null)
			{
				el.setAttribute(attrName, typeOf(value));
			}
			OutputStream out = new FileOutputStream(f);
			try
			{
				if (zipped() && f.getName().endsWith(zipExtension))
				{
					out = new GZIPOutputStream(out);
				}
				new XMLOutputter(Format.getPrettyFormat()).output(el, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			throw new DataStoreException("Unable to write key: " + key + " to: " + f, e);
		}
		fire(own(f, existed ? FileChangeEvent.MODIFIED : FileChangeEvent.CREATED), true);
	}

	private String typeOf(Object value) throws DataStoreException
	{
		Iterator iter = types.keySet().iterator();
		while (iter.hasNext())
		{
			Object t = iter.next();
			if (types.get(t) == value.getClass())
			{
				return t.toString();
			}
		}
		throw new DataStoreException("No type mapped to: " + value.getClass().getName());
	}

	public Object remove(Object key) throws DataStoreException
	{
		Object old = get(key);
		File f = file(key);
		if (f.isFile())
		{
			if (!f.delete())
			{
				throw new DataStoreException("Unable to delete: " + f);
			}
			fire(own(f, FileChangeEvent.DELETED), true);
		}
		return old;
	}

	public Searchable getSearcher()
	{
		return this;
	}

	public List getKeys(GeneralFilter filter) throws DataStoreException
	{
		try
		{
			return filter.filter(keys());
		}
		catch (DataStoreException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DataStoreException("Unable to filter keys.", e);
		}
	}

	public List getValues(GeneralFilter filter) throws DataStoreException
	{
		List keys = keys();
		List values = new ArrayList(keys.size());
		for (int i = 0; i < keys.size(); i++)
		{
			values.add(get(keys.get(i)));
		}
		try
		{
			return filter.filter(values);
		}
		catch (Exception e)
		{
			throw new DataStoreException("Unable to filter values.", e);
		}
	}

	/** Records the store's own change so the watcher does not report it again. */
	private synchronized List own(File f, int kind)
	{
		if (f.isFile())
		{
			seen.put(f, stamp(f));
		}
		else
		{
			seen.remove(f);
		}
		List events = new ArrayList();
		events.add(new DataStoreEvent(this, keyOf(f.getName()), new FileChangeEvent(f, kind)));
		return events;
	}

	private static String stamp(File f)
	{
		return f.lastModified() + ":" + f.length();
	}

	private void fire(List events, boolean own)
	{
		List ls;
		synchronized (this)
		{
			ls = new ArrayList(listeners);
		}
		for (int i = 0; i < events.size(); i++)
		{
			for (int j = 0; j < ls.size(); j++)
			{
				Object[] l = (Object[])ls.get(j);
				if (!own || ((Boolean)l[1]).booleanValue())
				{
					((DataStoreListener)l[0]).handleEvent((DataStoreEvent)events.get(i));
				}
			}
		}
	}

	/**
	 * Starts the watcher (once); files present now count as seen.
	 */
	public synchronized void watchAllFiles()
	{
		if (watcher != null)
		{
			return;
		}
		scan();
		watcher = new Timer("XMLFileDataStore watcher " + dir, true);
		watcher.schedule(new TimerTask()
		{
			public void run()
			{
				fire(scan(), false);
			}
		}, WATCH_MILLIS, WATCH_MILLIS);
	}

	/** Compares the directory with what was seen; returns the events and updates the record. */
	private synchronized List scan()
	{
		List events = new ArrayList();
		Map now = new HashMap();
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isFile() && keyOf(files[i].getName()) != null)
			{
				now.put(files[i], stamp(files[i]));
			}
		}
		Iterator iter = now.keySet().iterator();
		while (iter.hasNext())
		{
			File f = (File)iter.next();
			Object before = seen.get(f);
			if (before == null || !before.equals(now.get(f)))
			{
				int kind = before == null ? FileChangeEvent.CREATED : FileChangeEvent.MODIFIED;
				events.add(new DataStoreEvent(this, keyOf(f.getName()), new FileChangeEvent(f, kind)));
			}
		}
		iter = seen.keySet().iterator();
		while (iter.hasNext())
		{
			File f = (File)iter.next();
			if (!now.containsKey(f))
			{
				events.add(new DataStoreEvent(this, keyOf(f.getName()),
					new FileChangeEvent(f, FileChangeEvent.DELETED)));
			}
		}
		seen.clear();
		seen.putAll(now);
		return events;
	}
}
