package com.garrinia.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers to read and write the library's XML with JDOM.
 * <p>
 * Readers come in a required form (two arguments, or the flag true), which throws a
 * JDOMException naming the element's path when the attribute or child is missing, and an
 * optional form (flag false), which gives "" for a missing text, null for a missing element or
 * date, 0 for a missing number and false for a missing boolean. Text that cannot be turned into
 * the wanted type throws {@link XmlConversionException}. Dates are milliseconds since the epoch.
 * <p>
 * Maps are written as <code>&lt;map&gt;&lt;entry key="k"&gt;value&lt;/entry&gt;...&lt;/map&gt;</code>
 * and lists as <code>&lt;list&gt;&lt;value&gt;v&lt;/value&gt;...&lt;/list&gt;</code>; with a
 * converter, the entry or value holds the converter's element instead of text.
 */
public class JDOMUtils
{
	public static final String MAP = "map";
	public static final String ENTRY = "entry";
	public static final String KEY = "key";
	public static final String LIST = "list";
	public static final String VALUE = "value";

	/**
	 * Parses a file and returns its root element. A file whose name ends with zipExtension is
	 * read as gzip.
	 */
	public static Element getFileAsElement(File file, String zipExtension)
		throws JDOMException, IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			if (zipExtension != null && zipExtension.length() > 0
				&& file.getName().endsWith(zipExtension))
			{
				in = new GZIPInputStream(in);
			}
			return new SAXBuilder().build(in).getRootElement();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Throws when the element is not named name; caseSensitive false lets the case differ.
	 */
	public static void checkName(Element el, String name, boolean caseSensitive)
		throws JDOMException
	{
		boolean same = caseSensitive ? el.getName().equals(name)
			: el.getName().equalsIgnoreCase(name);
		if (!same)
		{
			throw new JDOMException("Expected element: " + name + " but found: "
				+ getPath(el));
		}
	}

	public static String getAttributeValue(Element el, String name) throws JDOMException
	{
		return getAttributeValue(el, name, true);
	}

	public static String getAttributeValue(Element el, String name, boolean required)
		throws JDOMException
	{
		String v = el.getAttributeValue(name);
		if (v == null)
		{
			if (required)
			{
				throw new JDOMException("Missing attribute: " + name + " of: " + getPath(el));
			}
			return "";
		}
		return v;
	}

	public static boolean getAttributeValueAsBoolean(Element el, String name)
		throws JDOMException
	{
		return getAttributeValueAsBoolean(el, name, true);
	}

	public static boolean getAttributeValueAsBoolean(Element el, String name, boolean required)
		throws JDOMException
	{
		String v = getAttributeValue(el, name, required).trim();
		if (v.length() == 0 && !required)
		{
			return false;
		}
		if (v.equalsIgnoreCase("true"))
		{
			return true;
		}
		if (v.equalsIgnoreCase("false"))
		{
			return false;
		}
		throw new XmlConversionException("Not a boolean: " + v + " in attribute: " + name
			+ " of: " + getPath(el));
	}

	public static int getAttributeValueAsInt(Element el, String name) throws JDOMException
	{
		return getAttributeValueAsInt(el, name, true);
	}

	public static int getAttributeValueAsInt(Element el, String name, boolean required)
		throws JDOMException
	{
		String v = getAttributeValue(el, name, required).trim();
		if (v.length() == 0 && !required)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(v);
		}
		catch (NumberFormatException e)
		{
			throw new XmlConversionException("Not an int: " + v + " in attribute: " + name
				+ " of: " + getPath(el));
		}
	}

	public static float getAttributeValueAsFloat(Element el, String name) throws JDOMException
	{
		String v = getAttributeValue(el, name, true).trim();
		try
		{
			return Float.parseFloat(v);
		}
		catch (NumberFormatException e)
		{
			throw new XmlConversionException("Not a float: " + v + " in attribute: " + name
				+ " of: " + getPath(el));
		}
	}

	public static Date getAttributeValueAsDate(Element el, String name) throws JDOMException
	{
		return getAttributeValueAsDate(el, name, true);
	}

	public static Date getAttributeValueAsDate(Element el, String name, boolean required)
		throws JDOMException
	{
		String v = getAttributeValue(el, name, required).trim();
		if (v.length() == 0 && !required)
		{
			return null;
		}
		try
		{
			return new Date(Long.parseLong(v));
		}
		catch (NumberFormatException e)
		{
			throw new XmlConversionException("Not a date (milliseconds): " + v
				+ " in attribute: " + name + " of: " + getPath(el));
		}
	}

	public static Element getChildElement(Element el, String name) throws JDOMException
	{
		return getChildElement(el, name, true);
	}

	public static Element getChildElement(Element el, String name, boolean required)
		throws JDOMException
	{
		Element c = el.getChild(name);
		if (c == null && required)
		{
			throw new JDOMException("Missing element: " + name + " in: " + getPath(el));
		}
		return c;
	}

	public static String getChildElementContent(Element el, String name) throws JDOMException
	{
		return getChildElementContent(el, name, true);
	}

	public static String getChildElementContent(Element el, String name, boolean required)
		throws JDOMException
	{
		Element c = getChildElement(el, name, required);
		return c == null ? "" : c.getText();
	}

	/**
	 * The children named name; required asks for at least one.
	 */
	public static List getChildElements(Element el, String name, boolean required)
		throws JDOMException
	{
		List ret = new ArrayList(el.getChildren(name));
		if (ret.isEmpty() && required)
		{
			throw new JDOMException("Expected at least one element: " + name + " in: "
				+ getPath(el));
		}
		return ret;
	}

	/**
	 * The elements named child inside the element named wrapper; required asks for the wrapper
	 * (which may be empty).
	 */
	public static List getChildElementSet(Element el, String wrapper, String child,
		boolean required) throws JDOMException
	{
		Element w = getChildElement(el, wrapper, required);
		return w == null ? new ArrayList() : new ArrayList(w.getChildren(child));
	}

	/**
	 * The texts of getChildElementSet, in a list the caller may change.
	 */
	public static List getChildElementContentSet(Element el, String wrapper, String child,
		boolean required) throws JDOMException
	{
		List els = getChildElementSet(el, wrapper, child, required);
		List ret = new ArrayList(els.size());
		for (int i = 0; i < els.size(); i++)
		{
			ret.add(((Element)els.get(i)).getText());
		}
		return ret;
	}

	/**
	 * The element's own text (its text and CDATA content).
	 */
	public static String getChildContent(Element el)
	{
		return el.getText();
	}

	/**
	 * The element's place in its document, e.g. /order/items/item.
	 */
	public static String getPath(Element el)
	{
		StringBuilder b = new StringBuilder();
		for (Element e = el; e != null; e = e.getParentElement())
		{
			b.insert(0, "/" + e.getName());
		}
		return b.toString();
	}

	/**
	 * The map element: el itself when it is named map, else its map child.
	 */
	private static Element mapOrChild(Element el, String name) throws JDOMException
	{
		return el.getName().equals(name) ? el : getChildElement(el, name, true);
	}

	public static void buildMap(Element el, Map map) throws JDOMException
	{
		try
		{
			buildMap(el, map, null);
		}
		catch (JDOMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JDOMException("Unable to build map from: " + getPath(el), e);
		}
	}

	/**
	 * Puts the entries of el (a map element, or an element holding one) into map.
	 */
	public static void buildMap(Element el, Map map, XmlMapConverter conv) throws Exception
	{
		Element m = mapOrChild(el, MAP);
		List entries = m.getChildren(ENTRY);
		for (int i = 0; i < entries.size(); i++)
		{
			Element e = (Element)entries.get(i);
			String key = getAttributeValue(e, KEY);
			if (conv == null)
			{
				map.put(key, e.getText());
			}
			else
			{
				map.put(key, conv.getValue((Element)e.getChildren().get(0)));
			}
		}
	}

	/**
	 * Adds the values of el (a list element, or an element holding one) to list.
	 */
	public static void buildList(Element el, List list, XmlListConverter conv) throws Exception
	{
		Element l = mapOrChild(el, LIST);
		List values = l.getChildren(VALUE);
		for (int i = 0; i < values.size(); i++)
		{
			Element v = (Element)values.get(i);
			if (conv == null)
			{
				list.add(v.getText());
			}
			else
			{
				list.add(conv.getValue((Element)v.getChildren().get(0)));
			}
		}
	}

	public static Element convertMap(Map map) throws Exception
	{
		return convertMap(map, null);
	}

	/**
	 * Writes map as a map element; without a converter the values are written as text.
	 */
	public static Element convertMap(Map map, XmlMapConverter conv) throws Exception
	{
		Element m = new Element(MAP);
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			Object value = map.get(key);
			Element e = new Element(ENTRY);
			e.setAttribute(KEY, String.valueOf(key));
			if (conv != null)
			{
				e.addContent(conv.getElement(value));
			}
			else if (value != null)
			{
				e.setText(value.toString());
			}
			m.addContent(e);
		}
		return m;
	}

	/**
	 * Writes list as a list element; without a converter the values are written as text.
	 */
	public static Element convertList(List list, XmlListConverter conv) throws Exception
	{
		Element l = new Element(LIST);
		for (int i = 0; i < list.size(); i++)
		{
			Object value = list.get(i);
			Element v = new Element(VALUE);
			if (conv != null)
			{
				v.addContent(conv.getElement(value));
			}
			else if (value != null)
			{
				v.setText(value.toString());
			}
			l.addContent(v);
		}
		return l;
	}

	/**
	 * The XML with the whitespace between elements dropped and texts trimmed.
	 */
	public static String compressXML(String xml) throws JDOMException, IOException
	{
		return output(xml, Format.getCompactFormat());
	}

	/**
	 * The XML indented, one element a line.
	 */
	public static String prettifyXML(String xml) throws JDOMException, IOException
	{
		return output(xml, Format.getPrettyFormat());
	}

	private static String output(String xml, Format f) throws JDOMException, IOException
	{
		Document doc = new SAXBuilder().build(new StringReader(xml));
		// A page without a declaration gets none.
		f.setOmitDeclaration(!xml.trim().startsWith("<?xml"));
		return new XMLOutputter(f).outputString(doc);
	}
}
