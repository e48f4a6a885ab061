package com.garrinia.properties;

import com.garrinia.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Named text settings read from an XML file (gzip when its name ends with the zip extension):
 * <pre>
 * &lt;properties&gt;
 *   &lt;property name="element.color"&gt;#800000&lt;/property&gt;
 * &lt;/properties&gt;
 * </pre>
 */
public class Properties
{
	public class XMLConstants
	{
		public static final String root = "properties";
		public static final String property = "property";
		public static final String name = "name";
	}

	private final Map values = new HashMap();

	public Properties(File file, String zipExtension)
		throws PropertyException, IOException, JDOMException
	{
		Element root = JDOMUtils.getFileAsElement(file, zipExtension);
		JDOMUtils.checkName(root, XMLConstants.root, true);
		List els = JDOMUtils.getChildElements(root, XMLConstants.property, false);
		for (int i = 0; i < els.size(); i++)
		{
			Element el = (Element)els.get(i);
			String name = JDOMUtils.getAttributeValue(el, XMLConstants.name);
			if (name.length() == 0)
			{
				throw new PropertyException("Property without a name at: "
					+ JDOMUtils.getPath(el));
			}
			if (values.containsKey(name))
			{
				throw new PropertyException("Found repeated property: " + name + " in: " + file);
			}
			values.put(name, JDOMUtils.getChildContent(el));
		}
	}

	/** The value of name, or null. */
	public String getProperty(String name)
	{
		return (String)values.get(name);
	}

	/** The value of name, or def when the file does not set it. */
	public String getProperty(String name, String def)
	{
		String v = getProperty(name);
		return v == null ? def : v;
	}
}
