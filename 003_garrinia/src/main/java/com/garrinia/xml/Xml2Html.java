/*
 * Parses the XML, then renders the root element recursively: its start tag with attributes, each
 * child one depth deeper, then its end tag, each on its own br-terminated line. Only the root is
 * walked, so comments outside it are not shown.
 */
package com.garrinia.xml;

import com.garrinia.properties.Properties;

import java.io.StringReader;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

/**
 * Renders an XML text as HTML that shows the XML's markup: one line per element, indented by
 * depth, with element names, attribute names, attribute values, texts and comments each in a
 * span of their own colour. The colours and the indent come from the properties
 * element.color, attribute.name.color, attribute.value.color, text.color, comment.color and
 * indent (all optional).
 */
public class Xml2Html
{
	public static String htmlizeXML(String xml, Properties props) throws Exception
	{
		Document doc = new SAXBuilder().build(new StringReader(xml));
		StringBuilder b = new StringBuilder();
		// The slots are read by position in render and its helpers: 0 element, 1 attribute name, 2
		// attribute value, 3 text, 4 comment, 5 indent unit; reordering them mixes up the colours.
		String[] style = {
			prop(props, "element.color", "#800000"), prop(props, "attribute.name.color", "#ff0000"),
			prop(props, "attribute.value.color", "#0000ff"), prop(props, "text.color", "#000000"),
			prop(props, "comment.color", "#008000"), prop(props, "indent", "&#160;&#160;")};
		render(doc.getRootElement(), 0, style, b);
		return b.toString();
	}

	private static String prop(Properties props, String name, String def)
	{
		// A null props gives every default; otherwise a value set in the file replaces the
		// default.
		return props == null ? def : props.getProperty(name, def);
	}

	private static void render(Element el, int depth, String[] style, StringBuilder b)
	{
		indent(depth, style, b);
		b.append(span(style[0], "&lt;" + escape(el.getQualifiedName())));
		List attrs = el.getAttributes();
		for (int i = 0; i < attrs.size(); i++)
		{
			Attribute a = (Attribute)attrs.get(i);
			b.append(' ').append(span(style[1], escape(a.getQualifiedName())))
				.append('=').append(span(style[2], "&quot;" + escape(a.getValue()) + "&quot;"));
		}
		List content = el.getContent();
		// An element with no content closes itself; whitespace-only text still counts as content,
		// giving open and close tag lines with nothing between.
		if (content.isEmpty())
		{
			b.append(span(style[0], "/&gt;")).append("<br />\n");
			return;
		}
		b.append(span(style[0], "&gt;")).append("<br />\n");
		for (int i = 0; i < content.size(); i++)
		{
			Object c = content.get(i);
			if (c instanceof Element)
			{
				render((Element)c, depth + 1, style, b);
			}
			else if (c instanceof Text && ((Text)c).getTextTrim().length() > 0)
			{
				// Whitespace-only text was skipped by the condition, so formatting between tags
				// adds no lines; other content kinds match no branch and are left out.
				indent(depth + 1, style, b);
				b.append(span(style[3], escape(((Text)c).getTextTrim()))).append("<br />\n");
			}
			else if (c instanceof Comment)
			{
				indent(depth + 1, style, b);
				b.append(span(style[4], "&lt;!--" + escape(((Comment)c).getText()) + "--&gt;"))
					.append("<br />\n");
			}
		}
		indent(depth, style, b);
		b.append(span(style[0], "&lt;/" + escape(el.getQualifiedName()) + "&gt;"))
			.append("<br />\n");
	}

	private static void indent(int depth, String[] style, StringBuilder b)
	{
		for (int i = 0; i < depth; i++)
		{
			b.append(style[5]);
		}
	}

	private static String span(String color, String html)
	{
		return "<span style=\"color:" + color + "\">" + html + "</span>";
	}

	private static String escape(String s)
	{
		// The ampersand goes first, so the entities the later replacements add are not escaped
		// again: a<b gives a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
}
