/*
 * Holds free-form address text with a zip and a country, and converts it to and from a JDOM
 * address element. The text becomes the element's content and the zip and country become
 * attributes, the same layout the Element constructor reads back.
 */
package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <code>Address</code> holds an address text together with its zip and country.
 */
public class Address implements JDOMXmlOutputter
{
	public class XMLConstants
	{
		public static final String root = "address";
		public static final String zip = "zip";
		public static final String country = "country";
	}

	private String address = "";
	private String zip = "";
	private String country = "";

	public Address()
	{

	}

	public Address(Element root)
		throws JDOMException
	{
		JDOMUtils.checkName(root, XMLConstants.root, true);

		address = JDOMUtils.getChildContent(root);

		zip = JDOMUtils.getAttributeValue(root, XMLConstants.zip);

		country =
			JDOMUtils.getAttributeValue(root, XMLConstants.country);
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String addr)
	{
		address = addr;
	}

	public void setZip(String zip)
	{
		this.zip = zip;
	}

	public String getZip()
	{
		return zip;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCountry()
	{
		return country;
	}

	public Element getAsJDOMElement()
	{
		Element root = new Element(XMLConstants.root);

		// Wrapped in CDATA so markup characters in the address text are written as a CDATA section
		// rather than as escaped text.
		root.addContent(new CDATA(address));

		root.setAttribute(XMLConstants.zip, zip);

		root.setAttribute(XMLConstants.country, country);

		return root;
	}
}
