package com.garrinia.ecom;

import com.garrinia.datastore.DataStoreEvent;
import com.garrinia.datastore.DataStoreException;
import com.garrinia.datastore.DataStoreListener;
import com.garrinia.datastore.XMLFileDataStore;
import com.garrinia.utils.FileChangeEvent;

import java.io.File;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>ConfigDataManager</code> is a <code>DataManager</code> used 
 * to manage <i>List</i> and <i>Map</i> type config data. Two operations
 * are supported: adding <code>List</code> objects and adding 
 * <code>Map</code> objects.
 */
public class ConfigDataManager extends AbstractDataManager 
	implements DataStoreListener
{
	/**
	 * Constructor for a ConfigDataManager object.
	 *
	 * @param dir the directory in which data can be found and saved
	 * @param init If false we will not init the cache
	 */
	public ConfigDataManager(File dir, String zipExtension, boolean init)
		throws DataStoreException
	{
		super(true, 1);

		Map mappings = new HashMap();
		mappings.put("list", ConfigList.class);
		mappings.put("map", ConfigMap.class);

		XMLFileDataStore xds =
			new XMLFileDataStore(dir, "/configData/@type", mappings);

		setDataStore(xds);

		xds.addDataStoreListener(this, false);

		xds.setZipExtension(zipExtension);

		if(init)
		{
			initCache();
		}

		xds.watchAllFiles();
	}

	/**
	 * Gets the <code>List</code> data for the given id.
	 *
	 * @param id the unique id representing the list.
	 *
	 * @return the list, null if none exist.
	 */
	public List getList(String id)
		throws ConfigDataException, DataStoreException
	{
		ConfigList cl = (ConfigList)getObject(id);

		if(cl==null) return null;

		return cl.getList();
	}

	/**
	 * Gets the <code>Map</code> data for the given id.
	 *
	 * @param id the unique id representing the map.
	 *
	 * @return the map, null if none exist.
	 */
	public Map getMap(String id)
		throws ConfigDataException, DataStoreException
	{
		ConfigMap cm = (ConfigMap)getObject(id);

		if(cm==null)
		{
			return null;
		}

		return cm.getMap();
	}

	/**
	 * Adds a new Map configuration property with the specified  id.
	 *
	 * @param m the Map data to save.
	 * @param id the unique id representing the Map.
	 */
	public void addMap(Map m, String id)
		throws ConfigDataException, DataStoreException
	{
		ConfigMap cm = new ConfigMap(id, m);

		addMap(cm);
	}

	/**
	 * Adds a new Map configuration property to the manager.
	 *
	 * @param cm the config map.
	 */
	public void addMap(ConfigMap cm)
		throws ConfigDataException, DataStoreException
	{
		if(hasKey(cm.getID()))
		{
			throw new ConfigDataException("Already have id: "+cm.getID());
		}

		putObject(cm.getID(), cm);
	}

	/**
	 * Adds a new List configuration property with the specified  id.
	 *
	 * @param l the List data to save.
	 * @param id the unique id representing the List.
	 */
	public void addList(List l, String id)
		throws ConfigDataException, DataStoreException
	{
		ConfigList cl = new ConfigList(id, l);

		addList(cl);
	}

	/**
	 * Adds a new list configuration property to the manager.
	 * If the id already exists, a <code>ConfigDataException</code> is thrown.
	 *
	 * @param cl the config list
	 */
	public void addList(ConfigList cl)
		throws ConfigDataException, DataStoreException
	{
		if(hasKey(cl.getID()))
		{
			throw new ConfigDataException("Already have id: "+cl.getID());
		}

		putObject(cl.getID(), cl);
	}
	
	/**
	 * Handles any events given from the <code>DataStore</code> that this
	 * object is listening on.
	 *
	 * @param event a <code>DataStoreEvent</code> that has been fired off by
	 *              a <code>DataStore</code>.
	 */
	public void handleEvent(DataStoreEvent event)
	{
		EventObject eo = event.getExternalEvent();

		if(eo!=null)
		{
			FileChangeEvent fe = (FileChangeEvent)eo;

			if(fe.hasEvent(4))
			{
				try
				{
					refreshCacheForKey(event.getKey());
				}
				catch(Exception e)
				{
					cache.remove(event.getKey());
				}
			}
		}
	}
}
