package com.garrinia.datastore;

import com.garrinia.utils.GeneralFilter;

import java.util.List;

/**
 * Finds the keys, or the objects, of a store that pass a filter.
 */
public interface Searchable
{
	List getKeys(GeneralFilter filter) throws DataStoreException;

	List getValues(GeneralFilter filter) throws DataStoreException;
}
