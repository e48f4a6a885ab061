package com.garrinia.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks objects of one type out of a list by comparing the results of their no-argument
 * methods with given values. Each field names a method (e.g. "toString" or "getName"), the
 * value to compare its result with and how to compare: {@link #STARTS_WITH}, {@link #ENDS_WITH},
 * {@link #CONTAINS} or {@link #EQUALS} on the string forms. An object passes when it is of the
 * filter's type and every field matches; a filter with no fields passes every object of its type.
 */
public class GeneralFilter
{
	public static final int STARTS_WITH = 0;
	public static final int ENDS_WITH = 1;
	public static final int CONTAINS = 2;
	public static final int EQUALS = 3;

	private final Class type;
	private final List fields = new ArrayList();

	public GeneralFilter(Class type)
	{
		this.type = type;
	}

	public void addField(String methodName, Object value, int matchType)
	{
		if (matchType < STARTS_WITH || matchType > EQUALS)
		{
			throw new IllegalArgumentException("Unknown match type: " + matchType);
		}
		fields.add(new Object[]{methodName, value, Integer.valueOf(matchType)});
	}

	/**
	 * Returns a new list with the objects that pass, in their order. A method the type lacks
	 * throws NoSuchMethodException.
	 */
	public List filter(List objects) throws Exception
	{
		List ret = new ArrayList();
		for (int i = 0; i < objects.size(); i++)
		{
			Object o = objects.get(i);
			if (type.isInstance(o) && matches(o))
			{
				ret.add(o);
			}
		}
		return ret;
	}

	private boolean matches(Object o) throws Exception
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Object[] f = (Object[])fields.get(i);
			Method m = type.getMethod((String)f[0]);
			Object got = m.invoke(o);
			if (got == null || f[1] == null)
			{
				if (got != f[1])
				{
					return false;
				}
				continue;
			}
			String s = got.toString();
			String v = f[1].toString();
			boolean ok;
			switch (((Integer)f[2]).intValue())
			{
				case STARTS_WITH: ok = s.startsWith(v); break;
				case ENDS_WITH: ok = s.endsWith(v); break;
				case CONTAINS: ok = s.indexOf(v) != -1; break;
				default: ok = s.equals(v);
			}
			if (!ok)
			{
				return false;
			}
		}
		return true;
	}
}
