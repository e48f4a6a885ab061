package com.garrinia.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain text helpers: literal (not regular expression) replacement and splitting.
 */
public class StringUtils
{
	/**
	 * Replaces every occurrence of find in text with repl. A null text gives null, an empty or
	 * null find leaves text as it is, and a null repl counts as the empty string.
	 */
	public static String replaceString(String text, String find, String repl)
	{
		if (text == null || find == null || find.length() == 0)
		{
			return text;
		}
		if (repl == null)
		{
			repl = "";
		}
		StringBuilder b = new StringBuilder(text.length());
		int from = 0;
		int at;
		while ((at = text.indexOf(find, from)) != -1)
		{
			b.append(text, from, at).append(repl);
			from = at + find.length();
		}
		return b.append(text.substring(from)).toString();
	}

	/**
	 * Applies replaceString for every find -&gt; replacement pair of the map (values through
	 * toString).
	 */
	public static String replaceAllStrings(String text, Map replacements)
	{
		Iterator iter = replacements.keySet().iterator();
		while (iter.hasNext())
		{
			Object find = iter.next();
			Object repl = replacements.get(find);
			text = replaceString(text, String.valueOf(find), repl == null ? null : repl.toString());
		}
		return text;
	}

	/**
	 * Splits s at each occurrence of the whole delimiter string. Empty pieces are left out, so
	 * "a&amp;&amp;b" split at "&amp;" gives a and b.
	 */
	public static List tokenizeString(String s, String delim)
	{
		List ret = new ArrayList();
		if (s == null)
		{
			return ret;
		}
		int from = 0;
		int at;
		while (delim.length() > 0 && (at = s.indexOf(delim, from)) != -1)
		{
			if (at > from)
			{
				ret.add(s.substring(from, at));
			}
			from = at + delim.length();
		}
		if (from < s.length())
		{
			ret.add(s.substring(from));
		}
		return ret;
	}
}
