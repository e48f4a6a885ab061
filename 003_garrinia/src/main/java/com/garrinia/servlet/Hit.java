/*
 * Records one page request (the client address, the request path and a timestamp) and converts it
 * to and from a JDOM element. One constructor builds it from a request URI, keeping only the path.
 * The other reads back an element in the layout getAsJDOMElement writes, so both must use the
 * names in XMLConstants.
 */
package com.garrinia.servlet;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.net.URI;
import java.util.Date;

import org.jdom.CDATA;
import org.jdom.Element;

public class Hit implements JDOMXmlOutputter
{
    /**
     * Names shared by the element constructor and getAsJDOMElement. Renaming one changes the
     * format both sides rely on.
     */
    public class XMLConstants
    {
        public static final String root = "hit";
        public static final String addr = "addr";
        public static final String dateTime = "dateTime";
        public static final String page = "page";

    }

    /**
     * Holds the construction time unless the element constructor replaces it with the stored
     * value.
     */
    private Date date = new Date();

    private String addr = "";

    private String requestPage = "";

    public Hit( final URI requestpage, final String ipAddr )
    {
        requestPage = requestpage.getPath();
        addr = ipAddr;
    }

    public Hit( final Element root ) throws Exception
    {
        JDOMUtils.checkName( root, XMLConstants.root, true );

        addr = JDOMUtils.getAttributeValue( root, XMLConstants.addr );
        date = JDOMUtils.getAttributeValueAsDate( root, XMLConstants.dateTime );

        requestPage = JDOMUtils.getChildElementContent( root, XMLConstants.page );
    }

    public Date getDate()
    {
        return date;
    }

    public synchronized Element getAsJDOMElement()
    {
        final Element root = new Element( XMLConstants.root );

        root.setAttribute( XMLConstants.addr, addr );
        // Written as a millisecond count rather than a formatted date string.
        root.setAttribute( XMLConstants.dateTime, String.valueOf( date.getTime() ) );

        final Element page = new Element( XMLConstants.page );

        // CDATA lets characters such as & or < in the path pass through without being escaped as
        // entities.
        page.addContent( new CDATA( requestPage ) );

        root.addContent( page );

        return root;
    }
}
