package com.garrinia.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A key -&gt; object cache holding at most maxSize entries (unbounded until setMaxSize is
 * called). The policy says what happens when a new key arrives at a full cache:
 * {@link #REJECT} leaves the new key out, {@link #LRU} drops the least recently used entry,
 * {@link #FIFO} drops the entry put first.
 */
public class ObjectCache
{
	public static final int REJECT = 0;
	public static final int LRU = 1;
	public static final int FIFO = 2;

	private final LinkedHashMap map = new LinkedHashMap();
	private int policy;
	private int maxSize = Integer.MAX_VALUE;

	public ObjectCache(int policy)
	{
		setPolicy(policy);
	}

	public synchronized void setPolicy(int policy)
	{
		if (policy < REJECT || policy > FIFO)
		{
			throw new IllegalArgumentException("Unknown cache policy: " + policy);
		}
		this.policy = policy;
	}

	/**
	 * Sets the bound; entries past it are dropped at once in the policy's order (REJECT drops
	 * the newest).
	 */
	public synchronized void setMaxSize(int max)
	{
		maxSize = max;
		while (map.size() > maxSize)
		{
			Iterator iter = map.keySet().iterator();
			Object victim = iter.next();
			if (policy == REJECT)
			{
				while (iter.hasNext())
				{
					victim = iter.next();
				}
			}
			map.remove(victim);
		}
	}

	public void resize(int size)
	{
		setMaxSize(size);
	}

	public synchronized int capacity()
	{
		return maxSize;
	}

	public synchronized Object get(Object key)
	{
		Object v = map.get(key);
		if (v != null && policy == LRU)
		{
			map.remove(key);
			map.put(key, v);
		}
		return v;
	}

	public synchronized void put(Object key, Object value)
	{
		if (map.containsKey(key))
		{
			map.remove(key);
		}
		else if (map.size() >= maxSize)
		{
			if (policy == REJECT || maxSize <= 0)
			{
				return;
			}
			map.remove(map.keySet().iterator().next());
		}
		map.put(key, value);
	}

	public synchronized Object remove(Object key)
	{
		return map.remove(key);
	}

	public synchronized boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}

	public synchronized List keys()
	{
		return new ArrayList(map.keySet());
	}

	public synchronized void flush()
	{
		map.clear();
	}

	public synchronized boolean isEmpty()
	{
		return map.isEmpty();
	}
}
