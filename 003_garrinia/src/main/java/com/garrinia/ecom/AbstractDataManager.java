package com.garrinia.ecom;

import com.garrinia.datastore.DataStore;
import com.garrinia.datastore.DataStoreException;
import com.garrinia.datastore.Searchable;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.utils.ObjectCache;
import com.garrinia.utils.ObjectCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Abstract class to manage data in a custom format.
 * Each object is stored under a unique key.
 *
 */
public abstract class AbstractDataManager implements
    ObjectCacheManager {

  /**
   * Either field may be null at any time, and every method checks before using it. With neither
   * set, reads return null or empty results.
   */
  protected DataStore dataStore;
  protected ObjectCache cache;

  /**
   * Creates a new <code>AbstractDataManager</code> instance.
   *
   * @param useCache a <code>boolean</code> value
   * @param cachePolicy an <code>int</code> value
   */
  public AbstractDataManager(boolean useCache, int cachePolicy) {
    // No store until setDataStore is called. The cache exists only when useCache is true.
    dataStore = null;
    cache = null;
    if (useCache) {
      cache = new ObjectCache(cachePolicy);
    }
  }

    /**
     * Sets the <code>DataStore</code> that this DataUser should use.
     * @param dataStore a <code>DataStore</code> value
     */
  public void setDataStore(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  /**
   * Removes an object with the given key.
   *
   * @param key
   * @return The object removed (if any).
   * @exception DataStoreException if an error occurs
   */
  public Object removeObject(Object key) throws DataStoreException{
    // Returns null when there is no store, even if the cache held the key.
    Object ret = null;
    try{
      if(dataStore != null){
        try{
          ret = dataStore.remove(key);
        }catch(DataStoreException e){
          throw new DataStoreException(e.getMessage(),
              e.getException());
        }
      }
    }finally{
      if(cache != null){
        cache.remove(key);
      }
    }
    return ret;
  }

  /**
   * Updates (or adds) the key->value pair to the map that
   * represents the contents of the Object user directory.
   *
   * @param key The name of the object to put.
   * @param obj The <code>Object</code> to put.
   * @exception DataStoreException if an error occurs
   */
  public void putObject(Object key, Object obj) throws DataStoreException{
    if (dataStore != null){
      try{
        dataStore.put(key,obj);
      }catch(DataStoreException e){
        // Evicted before rethrowing so the cache does not keep a value the failed store write may
        // not match. updateCache is reached only on success.
        if(cache != null){
          cache.remove(key);
        }
        throw new DataStoreException(e.getMessage(),
            e.getException());
      }
    }
    // With no store, the object lives only in the cache, or nowhere when caching is off.
    updateCache(key, obj);
  }


  /**
   * Gets, from the object store, the object with the given name
   *
   * @param key an <code>Object</code> value
   * @return The <code>Object</code> loaded (if any.)
   * @exception DataStoreException if an error occurs
   */
  public Object getObject(Object key) throws DataStoreException{
    Object item = null;
    if(this.cache != null){
      item = this.cache.get(key);
      // A null from the store is never cached, so a missing key goes to the store on every call.
      if(item == null){
        if(dataStore != null){
          item = dataStore.get(key);
          if(item == null){
            //didn't find anything, return null
            return null;
          } else {
            //found item, update the cache
            cache.put(key,item);
          }
        }
      }
    } else {//just look in the dataStore
      if(dataStore != null){
          item = dataStore.get(key);
      }
    }
    return item;
  }

  /**
   * Comes from the store only; without a store this is empty even if the cache has entries.
   */
  public List keys() throws DataStoreException{
    if(dataStore == null){
      return new ArrayList();
    } else {
      return dataStore.keys();
    }
  }

  /**
   * Returns a list of all cached object keys.
   *
   * @return a <code>List</code> value
   */
  public List cacheKeys(){
    List retData = new ArrayList();
    if(this.cache != null){
      return this.cache.keys();
    } else {
      return retData;
    }
  }

  /**
   * Turns caching off.  If caching was already off, nothing
   * happens
   */
  public void setCachingOff(){
    if(this.cache != null){
      this.cache.flush();
      // Dropping the cache means setCachingOn later starts with an empty cache.
      this.cache = null;
    }
  }

  /**
   * Initializes the cache to the given maxSize and using
   * the given policy (see the ObjectCache for policy types.)
   * If caching was already on, this merely reinitializes the
   * size and policy.
   *
   * @param maxSize The max size of the cache.
   * @param policy What to do when the cache is full.
   * @see ObjectCache
   */
  public void setCachingOn(int maxSize,int policy){
    // An existing cache keeps its entries and takes the new policy and size.
    if(this.cache == null){
      this.cache = new ObjectCache(policy);
    } else {
      cache.setPolicy(policy);
    }
    cache.setMaxSize(maxSize);
  }

  /**
   * Sets the cache policy for this map
   *
   * @param policy The cache policy
   */
  public void setPolicy(int policy){
    if(this.cache != null){
      this.cache.setPolicy(policy);
    }
  }

  /**
   * Returns whether or not the map has the given key.
   *
   * @param key a key to check
   * @return a <code>boolean</code> value indicating whether
   * or not the key is present
   */
  public boolean hasKey(Object key) throws DataStoreException{
    if(cache != null){
      // A key cached with a null value counts as absent here and falls through to the store.
      if(cache.get(key) != null){
        return true;
      }
    }
    if(dataStore != null){
      return dataStore.containsKey(key);
    }

    return false;
  }

  /*
   * Whenever something gets updated in the map,
   * this method is called so that the cache can be updated.
   *
   * @param key the key of the object to put in the cache
   * @param item the object to put in the cache
   */
  private void updateCache(Object key, Object item){
    if(cache != null){
      cache.put(key,item);
    }
  }

  /**
   * Initializes the cache for use.  This should be called
   * after a DataStore is set and after caching is turned on;
   * if those pieces aren't in place, an IllegalStateException
   * is thrown.
   *
   * @exception java.lang.IllegalStateException if an error occurs
   */
  public synchronized void initCache() throws IllegalStateException,DataStoreException{
    // Requires both a cache and a store. Loads every store key, so N keys cost one keys() call
    // plus N get() calls.
    if(cache == null){
      throw new IllegalStateException("Cannot init cache when caching is not on.");
    } else if (dataStore == null) {
      throw new IllegalStateException("No DataStore available.");
    }

    List keys = dataStore.keys();

    Object key;
    Object value;

    for(int i=0;i<keys.size();i++){
      key = keys.get(i);
      value = dataStore.get(key);
      cache.put(key,value);
    }
      
  }

  /**
   * Method getObjects
   *
   * @param filter a <code>GeneralFilter</code> value
   * @return a <code>List</code> value
   * @exception DataStoreException if an error occurs
   */
  public synchronized List getObjects(GeneralFilter filter)
      throws DataStoreException{
    // With neither a store nor a cache the result is an empty list.
    List keys = new ArrayList();

    if(dataStore != null){
      // The store's searcher is preferred. Otherwise every key is listed and filtered here, and
      // any filter exception is wrapped in DataStoreException.
      Searchable searcher = dataStore.getSearcher();
      if(searcher != null){
        keys = searcher.getKeys(filter);
      } else {
        try{
          keys = filter.filter(dataStore.keys());
        }catch(Exception e){
          throw new DataStoreException("Unable to filter object keys.",
                                       e);
        }
      }
    } else if (cache != null){
      keys = cache.keys();
    }
    int size = keys.size();
    List retData = new ArrayList(size);
    Object key;
    for(int i=0;i<size;i++){
      key = keys.get(i);
      // Goes through getObject, so results also fill the cache. An entry is null when the key has
      // no object in cache or store.
      retData.add(getObject(key));
    }
    return retData;
  }

  /**
   * Method getAllObjects
   *
   * @return a <code>List</code> value
   * @exception DataStoreException if an error occurs
   */
  public synchronized List getAllObjects() throws DataStoreException{
    List keys = new ArrayList();
    if(dataStore != null){
      keys = dataStore.keys();
    } else if (cache != null){
      keys = cache.keys();
    }
    int size = keys.size();
    List retData = new ArrayList(size);
    for(int i=0;i<size;i++){
      retData.add(getObject(keys.get(i)));
    }
    return retData;
  }


  /**
   * Method capacity
   *
   * @return an <code>int</code> value
   */
  public int capacity(){
    if(cache != null){
      return cache.capacity();
    }
    // -1 means caching is off.
    return -1;
  }

  /**
   * Method isEmpty
   *
   * @return a <code>boolean</code> value
   */
  public boolean isEmpty(){
    if(cache != null){
      return cache.isEmpty();
    }
    // Reports only on the cache: true when caching is off, whatever the store holds.
    return true;
  }

  /**
   * Method putAll
   *
   * @param map a <code>Map</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public synchronized void putAll(Map map) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }

  /**
   * Method toMap
   *
   * @param map a <code>Map</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public void toMap(Map map) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }


  /**
   * Method resize
   *
   * @param size an <code>int</code> value
   */
  public synchronized void resize(int size){
    // Sizes of zero or less are ignored, as in setMaxSize.
    if(cache != null && size > 0 ){
      cache.resize(size);
    }
  }

  /**
   * Sets the max size of the cache.
   *
   * @param max The maximum number of things in the cache.
   */
  public void setMaxSize(int max){
    if(cache != null && max > 0){
      cache.setMaxSize(max);
    }
  }




  /**
   * Method merge
   *
   * @param cache an <code>ObjectCache</code> value
   * @exception UnsupportedOperationException if an error occurs
   */
  public void merge(ObjectCache cache) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This method is not supported.");
  }

  /**
   * Flushes the cache so ALL the data is lost, but the settings remain.
   * Note that this flushes ALL the items in the cache, which may or
   * may not be synonymous with the number of items in the object you implement
   * the cache into.
   *
   */
  public synchronized void flush(){
    if(cache != null){
      cache.flush();
    }
  }

  /**
   * Forcibly updates (or adds) the given cache key using the
   * value that also exists for that key in the
   * <code>DataStore</code>.  This method is useful
   * for somehow notifying the <code>ObjectCacheManager</code>
   * that the DataStore has updated the specified key's value.
   *
   * @param key an <code>Object</code> value
   * @exception DataStoreException if an error occurs
   */
  public void refreshCacheForKey(Object key) throws DataStoreException{
    Object item = null;
    if(this.cache != null && dataStore != null){
      item = dataStore.get(key);
      // When the store no longer has the key, the cached entry is left as it is.
      if(item == null){
        return;
      } else {
        cache.put(key,item);
      }
    }
  }

}
