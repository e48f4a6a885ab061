package com.garrinia.utils;

import com.garrinia.datastore.DataStoreException;

/**
 * Something that keeps one {@link ObjectCache} per type of object and lets the caller steer
 * each.
 */
public interface MultipleObjectCacheManager
{
	void setCachingOn(Object type, int maxSize, int policy);

	void setCachingOff(Object type);

	void setPolicy(Object type, int policy);

	void setMaxSize(Object type, int size);

	void resize(Object type, int size);

	int capacity(Object type);

	boolean isEmpty(Object type);

	void flush(Object type);

	void flush();

	void initCache(Object type) throws DataStoreException;
}
