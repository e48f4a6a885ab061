package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.util.Date;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * [#database:Note] Stores a note associated with either a Product,
 * Stock, or Order.  
 */
public class Note implements JDOMXmlOutputter
{
    /**
     * Stores the XML constants used to load/save the 
     * Note to/from an XML JDOM Element.
     */
    public class XMLConstants
    {
        /**
         * The root of the note element.
         */
        public static final String root = "note";
        /**
         * Contains the name of the user that wrote the note.
         */
        public static final String username = "username";
        /**
         * The date the note was recorded.
         */
        public static final String date = "date";
    }
    /**
     * Start empty rather than null, but the Element constructor overwrites them with whatever
     * JDOMUtils returns.
     */
    private String username = "";
    private String text = "";
    private Date date = null;
    
    /**
     * Reads the element written by getAsJDOMElement: username and date come from attributes, text
     * from the element's content.
     */
    public Note(Element root)
    throws JDOMException
    {
        this.username = JDOMUtils.getAttributeValue(root,
                                            XMLConstants.username);
        this.date = JDOMUtils.getAttributeValueAsDate(root,
                                              XMLConstants.date);
        this.text = JDOMUtils.getChildContent(root);
    }
    /**
     * Constructor to create a new Note with the given 
     * parameters.
     */
    public Note(String username,String text,Date date)
    {
        this.username = username;
        this.text = text;
        this.date = date;
    }
    
    /**
     * Returns the text for this Note.
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * Returns the date this note was created.
     */
    public Date getDate()
    {
        return date;
    }
    
    /**
     * Returns the username of the account that set the note.
     */
    public String getUsername()
    {
        return username;
    }
    
    /**
     * Returns this note as a JDOM Element that has all the note
     * information.
     */
    public Element getAsJDOMElement()
    {
        Element root = new Element(XMLConstants.root);
        root.setAttribute(XMLConstants.username,
        username);
        // The date is written as milliseconds since the epoch, for example 1000 for one second
        // past it; a note without a date cannot be written.
        root.setAttribute(XMLConstants.date,
        String.valueOf(date.getTime()));
        // The text goes in a CDATA section, so markup characters in a note survive the round trip
        // unescaped.
        root.addContent(new CDATA(text));
        return root;           
    }
}
