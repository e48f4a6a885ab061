package com.garrinia.ecom;

import com.garrinia.datastore.DataStore;
import com.garrinia.datastore.DataStoreException;
import com.garrinia.utils.MultipleObjectCacheManager;
import com.garrinia.utils.ObjectCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Abstract class to manage data in a custom format
 * for multiple pieces of data.
 * Each object is associated with a top level key (the "type") in order
 * to be able to categorize different types of objects.
 *
 */
public class AbstractMultiDataManager implements
    MultipleObjectCacheManager {

  /**
   * Both maps are keyed by type. Each type has its own optional store and optional cache,
   * independent of the others.
   */
  private Map dataStores;
  private Map caches;

  private int defaultPolicy;

  /**
   * Creates a new <code>AbstractMultiDataManager</code> instance with
   * no data stores and no caches.
   */
  public AbstractMultiDataManager() {
    dataStores = new HashMap();
    caches = new HashMap();

    defaultPolicy = 1;
  }

    /**
     * Sets the <code>DataStore</code> to use for the given type.
     * @param dataStore a <code>DataStore</code> value
     * @param key the type the data store is used for
     */
  public void setDataStore(DataStore dataStore, Object key) {
    // Replaces any store already set for this type.
    dataStores.put(key, dataStore);
  }


  /**
   * Method setDefaultCachingPolicy
   *
   * @param policy an <code>int</code> value
   */
  public void setDefaultCachingPolicy(int policy){
    this.defaultPolicy = policy;
  }

  /**
   * Turns caching off.  If caching was already off, nothing
   * happens
   */
  public synchronized void setCachingOff(Object type){
    // Removing the entry makes reads and hasKey for this type skip caching until setCachingOn is
    // called again.
    ObjectCache oc = (ObjectCache)caches.get(type);
    if(oc != null){
      oc.flush();
      caches.remove(type);
    }
  }


  /**
   * Method setCachingOn
   *
   * @param type an <code>Object</code> value
   * @param maxSize an <code>int</code> value
   * @param policy an <code>int</code> value
   */
  public synchronized void setCachingOn(Object type, int maxSize, int policy){
    // Only creates a cache. If the type already has one, maxSize and policy are ignored, unlike
    // the single-type manager's setCachingOn.
    ObjectCache oc = (ObjectCache)caches.get(type);
    if(oc == null){
      oc = new ObjectCache(policy);
      oc.setMaxSize(maxSize);
      caches.put(type, oc);
    }
  }




  /**
   * Method initCache
   *
   * @param type an <code>Object</code> value
   * @exception java.lang.IllegalStateException if an error occurs
   * @exception DataStoreException if an error occurs
   */
  public synchronized void initCache(Object type) throws DataStoreException,IllegalStateException{
    // Both a cache and a store must be registered for the type. Every store key is then loaded
    // with one get() per key.
    if(!caches.containsKey(type)){
      throw new IllegalStateException("Cannot init cache when caching is not on for type: " + type.toString());
    } else if (!this.dataStores.containsKey(type)) {
       throw new IllegalStateException("No DataStore available for type: " + type.toString());
    }

    ObjectCache oc = (ObjectCache)this.caches.get(type);
    DataStore ds = (DataStore)this.dataStores.get(type);

    List keys = ds.keys();

    Object key;
    Object value;

    for(int i=0; i < keys.size(); i++){
      key = keys.get(i);
      value = ds.get(key);
      oc.put(key ,value);
    }
  }


  /**
   * Updates (or adds) the key->value pair to the map that
   * represents the contents of the Object user directory.
   *
   * @param type The type of the object.
   * @param key The name of the object to put.
   * @param obj The <code>Object</code> to put.
   * @exception DataStoreException if an error occurs
   */
  protected void putObject(Object type, Object key, Object obj) throws DataStoreException
  {
    DataStore ds = (DataStore)dataStores.get(type);
    if(ds != null ){
      try{
        ds.put(key,obj);
      }catch(DataStoreException e){
        // Evicts the cache entry before rethrowing so the cache does not keep a value the failed
        // store write may not match. The cache is updated only after a successful put.
        ObjectCache oc = (ObjectCache)caches.get(type);
        if(oc != null){
          oc.remove(key);
        }
        throw new DataStoreException(e.getMessage(), e.getException());
      }
    }
    updateCache(type, key, obj);
  }

  protected synchronized Object getObjectFromCache(Object type, Object key)
  {
    ObjectCache cache = (ObjectCache)caches.get(type);
    if(cache != null){
      return cache.get(key);
    }
    return null;
  }


  /**
   * Method getObjectFromDataStore
   *
   * @param type an <code>Object</code> value
   * @param key an <code>Object</code> value
   * @return an <code>Object</code> value
   * @exception DataStoreException if an error occurs
   */
  protected synchronized Object getObjectFromDataStore(Object type, Object key) throws DataStoreException
  {
    DataStore ds = (DataStore)dataStores.get(type);
    if(ds == null){
      return null;
    }
    return ds.get(key);
  }

  protected synchronized void updateCache(Object type, Object key, Object obj)
  {
    ObjectCache cache = (ObjectCache)caches.get(type);
    if(cache != null){
      cache.put(key,obj);
    }
  }


  /**
   * Method getObject
   *
   * @param type an <code>Object</code> value
   * @param key an <code>Object</code> value
   * @return an <code>Object</code> value
   * @exception DataStoreException if an error occurs
   */
  public synchronized Object getObject(Object type, Object key)
      throws DataStoreException
  {
    // Cache first, then the store. Only non-null store results are cached, so a missing key goes
    // to the store on every call.
    Object ret = getObjectFromCache(type,key);

    if( ret != null ){
      return ret;
    }

    ret = getObjectFromDataStore(type, key);
    if(ret != null){
      updateCache(type, key , ret);
    }

    return ret;
  }

  /**
   * Method resize
   *
   * @param type an <code>Object</code> value
   * @param size an <code>int</code> value
   */
  public void resize(Object type, int size){
    // Unlike the single-type resize, the size is passed on without a positive check.
    ObjectCache c = (ObjectCache)caches.get(type);
    if(c != null){
      c.resize(size);
    }
  }

  /**
   * Method capacity
   *
   * @param type an <code>Object</code> value
   * @return an <code>int</code> value
   */
  public int capacity(Object type){
    ObjectCache  c = (ObjectCache)caches.get(type);
    if(c != null){
      return c.capacity();
    }
    // -1 means the type has no cache.
    return -1;
  }

  /**
   * Method isEmpty
   *
   * @param type an <code>Object</code> value
   * @return a <code>boolean</code> value
   */
  public boolean isEmpty(Object type){
    ObjectCache c = (ObjectCache)caches.get(type);
    if(c != null){
      return c.isEmpty();
    }
    return true;
  }

  /**
   * Method setMaxSize
   *
   * @param type an <code>Object</code> value
   * @param size an <code>int</code> value
   */
  public void setMaxSize(Object type, int size){
    ObjectCache c = (ObjectCache)caches.get(type);
    if(c != null){
      c.setMaxSize(size);
    }
  }

  /**
   * Method toMap
   *
   * @param key an <code>Object</code> value
   * @param map a <code>Map</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public void toMap(Object key, Map map) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }


  /**
   * Method merge
   *
   * @param type an <code>Object</code> value
   * @param cache an <code>ObjectCache</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public void merge(Object type, ObjectCache cache) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }

  /**
   * Method setPolicy
   *
   * @param type an <code>Object</code> value
   * @param policy an <code>int</code> value
   */
  public synchronized void setPolicy(Object type, int policy){
    ObjectCache oc= (ObjectCache)caches.get(type);
    if(oc != null){
      oc.setPolicy(policy);
    }
  }

  /**
   * Method putAll
   *
   * @param type an <code>Object</code> value
   * @param map a <code>Map</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public synchronized void putAll(Object type, Map map) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }

  /**
   * Method hasKey
   *
   * @param type an <code>Object</code> value
   * @param key an <code>Object</code> value
   * @return a <code>boolean</code> value
   * @exception DataStoreException if an error occurs
   */
  public boolean hasKey(Object type, Object key) throws DataStoreException{
    ObjectCache c = (ObjectCache)caches.get(type);
    if(c != null){
      // Uses containsKey, so a key cached with a null value counts as present here, unlike the
      // single-type hasKey.
      if(c.containsKey(key)){
        return true;
      }
    }

    DataStore ds = (DataStore)dataStores.get(type);
    if(ds != null){
      return ds.containsKey(key);
    }

    return false;
  }

  /**
   * Method flush
   *
   * @param type an <code>Object</code> value
   */
    public synchronized void flush(Object type)
    {
	ObjectCache oc = (ObjectCache)caches.get(type);
	if(oc != null){
	    oc.flush();
	}
    }



    public synchronized void flush()
    {
	ObjectCache cache;
	// Every value in caches is non-null, since only setCachingOn adds entries, so no null check is
	// needed before flush.
	Iterator iter = caches.keySet().iterator();
	while(iter.hasNext()){
	    cache = (ObjectCache)caches.get(iter.next());
	    cache.flush();
	}
    }

}
