package com.garrinia.utils;

import com.garrinia.datastore.DataStoreException;

/**
 * Something that keeps one {@link ObjectCache} in front of its store and lets the caller
 * steer it.
 */
public interface ObjectCacheManager
{
	void setCachingOn(int maxSize, int policy);

	void setCachingOff();

	void setPolicy(int policy);

	void setMaxSize(int max);

	void resize(int size);

	int capacity();

	boolean isEmpty();

	void flush();

	void initCache() throws DataStoreException;

	void refreshCacheForKey(Object key) throws DataStoreException;
}
