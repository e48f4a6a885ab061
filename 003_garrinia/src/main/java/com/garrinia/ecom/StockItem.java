package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;
import com.garrinia.xml.XmlConversionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Represents a generic product that can be serialised to and from XML.
 * Holds a name, id, description, quantity, status, type, costs per
 * currency, a map of attributes and a list of notes.
 */
public class StockItem implements JDOMXmlOutputter
{
    /** 
     * Indicates a status of available, used for tracking state. */
    public static final String AVAILABLE = "available";
    
    /** Indicates a status for not available. */
    public static final String NOT_AVAILABLE = "notAvailable";

    /**
     * The element and attribute names used in the XML form of a StockItem.
     */
    public class XMLConstants
    {
        /** The Root element. */
        public static final String root = "stockItem";
        
        /** The name element. */
        public static final String name = "name";
        
        /** The description element. */
        public static final String description = "description";
        
        /** The id element. */
        public static final String id = "id";
        
        /** The attributes element. */
        public static final String attributes = "attributes";
        
        /** The notes element. */
        public static final String notes = "notes";
        
        /** The note element. */
        public static final String note = "note";
        
        /** The quantity attribute. */
        public static final String quantity = "quantity";
        
        /** The map element name.  This will be found inside an attributes element. */
        public static final String map = "map";
        
        /** The type attribute of the stock item. */
        public static final String type = "type";
        
        /** The status value, giving the status of the item. */
        public static final String status = "status";
        
        /** The costs element which holds the costs for a stock item in various currencies. */
        public static final String costs = "costs";
        
        /** The cost element. */
        public static final String cost = "cost";
        
        /** The value attribute of a cost. */
        public static final String value = "value";
        
        /** The currency value used to specify the currency of the item. */
        public static final String currency = "currency";
        
        /** A constant to give Australian Dollars. */
        public static final String AUD = "AUD";
        
        /** A constant to give US Dollars. */
        public static final String USD = "USD";
        
        /** A constant to give UK Pounds. */
        public static final String GBP = "GBP";
    }

    /**
     * A HashMap containing the cost for this item in a specified currency.
     * The keys are the lower case currency names.
     */
    private Map costs = new HashMap();
    
    /**
     * The name of this product. */
    private String name = "";
    
    /**
     * The id of this product.
     */
    private String id = "";
    
    /**
     * The description for this product. */
    private String description = "";
    
    /**
     * The quantity of product.
     */
    private int quantity = 0;
    
    /**
     * The attached attributes.
     */
    private Map attributes = new HashMap();
    
    /**
     * The notes that are valid for this product.
     */
    private List notes = new ArrayList();
    
    /** The type of this stock item. */
    private String type = "";
    
    /**
     * The status of the stock item. */
    private String status = AVAILABLE;

    /**
     * Constructs an instance of this class from the specified 
     * XML.  The XML structure looks like:<BR>
     * <PRE><CODE>
     * &lt;stockItem type="..." status="..." quantity="..."&gt;
     *    &lt;name&gt;Stockitem name&lt;/name&gt;
     *    &lt;id&gt;Stockitem id&lt;/id&gt;
     *    &lt;description&gt;Stockitem description&lt;/description&gt;
     *    &lt;attributes&gt;
     *       &lt;map&gt;...&lt;/map&gt;
     *    &lt;/attributes&gt;
     *    &lt;costs&gt;
     *       &lt;cost currency="AUD" value="10.00"/&gt;
     *       &lt;cost currency="USD" value="5.00"/&gt;
     *    &lt;/costs&gt;
     *    &lt;notes&gt;
     *       &lt;note...&gt;
     *    &lt;/notes&gt;
     * &lt;/stockItem&gt;
     * </CODE></PRE>
     *
     * @param root The XML element that represents the serialised StockItem.
     * @exception JDOMException Thrown in the event of a problem with the 
     * XML formatting of the root element.
     * @exception XmlConversionException Thrown in the event of a problem
     * with the conversion of the text content of an element to a required
     * datatype.
     */
    public StockItem(Element root)
             throws JDOMException, XmlConversionException 
    {                                                                                                      
        // The root element must be named stockItem. The name is checked before any field is read,
        // so an element with another name yields no partly filled item.
        JDOMUtils.checkName(root, XMLConstants.root, true);

        type = JDOMUtils.getAttributeValue(root, XMLConstants.type);
        name = JDOMUtils.getChildElementContent(root, XMLConstants.name);
        // This replaces the AVAILABLE default with whatever status the XML holds.
        status  = JDOMUtils.getAttributeValue(root, XMLConstants.status);
        id = JDOMUtils.getChildElementContent(root, XMLConstants.id);
        description  = JDOMUtils.getChildElementContent(root, XMLConstants.description);
        // Quantity is an attribute, not a child element, which matches where getAsJDOMElement
        // writes it.
        quantity = JDOMUtils.getAttributeValueAsInt(root, XMLConstants.quantity);

        // The attributes element is optional here. getAsJDOMElement only writes it when the map is
        // non-empty, so an item with no attributes round-trips without one.
        if (root.getChild(XMLConstants.attributes) != null)
        {
            Element attr = JDOMUtils.getChildElement(root, XMLConstants.attributes);
            Element map = JDOMUtils.getChildElement(attr, XMLConstants.map);
            // This fills the existing attributes map in place rather than replacing it.
            JDOMUtils.buildMap(map, attributes); 
        }

        // Build up the costs.
        List costs = JDOMUtils.getChildElementSet(root, XMLConstants.costs, XMLConstants.cost, true);

        for (int i = 0; i < costs.size(); i++)
        {
            Element e = (Element)costs.get(i);
            // Currency is matched without regard to case. Every lookup and store below lowercases
            // it.
            String cur = JDOMUtils.getAttributeValue(e, XMLConstants.currency);
            float value = JDOMUtils.getAttributeValueAsFloat(e, XMLConstants.value);

            // Two cost elements for the same currency in different case, such as "AUD" and "aud",
            // count as a repeat, and the whole item is rejected.
            if (this.costs.containsKey(cur.toLowerCase()))
            {
                throw new JDOMException("Found repeated currency: " + cur
                                        + " at: " + JDOMUtils.getPath(e));
            }

            // The key is stored in lower case. A cost read as currency="AUD" is therefore written
            // back by getAsJDOMElement as currency="aud", and it reads in again to the same key.
            this.costs.put(cur.toLowerCase(), new Float(value));
        }

        // Now build up the notes.
        List noteEls = JDOMUtils.getChildElementSet(root, XMLConstants.notes, XMLConstants.note, false);

        for (int i = 0; i < noteEls.size(); i++)
        {
            Element e = (Element)noteEls.get(i);
            // Notes keep the order of their elements in the XML.
            notes.add(new Note(e));
        }
    }

    /**
     * Constructs an instance of this class with default data.  The
     * required fields still have to be set via the various setter methods.
     */
    public StockItem()
    {
        
    }

    /**
     * Used to set the cost for a particular currency.
     *
     * @param currency The currency being set.
     * @param cost The cost to assign to that currency.
     */
    public void setCostForCurrency(String currency, float cost)
    {
        // Lowercasing the key makes "USD" and "usd" the same entry, so a later call overwrites the
        // earlier cost. A null currency throws NullPointerException.
        costs.put(currency.toLowerCase(), new Float(cost));
    }
    
    /**
     * Used to get the cost for a particular currency.
     *
     * @param currency The currency to get a value for.
     * @return The value of the currency for the stock item, returns -1
     * if that currency is unknown.
     */
    public float getCostForCurrency(String currency)
    {
        // The lookup lowercases the currency just as setCostForCurrency does, so lookups are not
        // case sensitive.
        Float i = (Float)costs.get(currency.toLowerCase());
        
        if (i == null)
        {
            // A stored cost of -1 cannot be told apart from a missing currency this way.
            // isCurrencyValid separates the two.
            return -1F;
        }

        return i.floatValue();
    }

    /**
     * Used to check if a cost for a currency is available for this item.
     *
     * @param cur The currency to check for.  This isn't case sensitive.
     * @return true if there is a cost available, false if not.
     */
    public boolean isCurrencyValid(String cur)
    {
        // A null currency throws NullPointerException.
        return costs.containsKey(cur.toLowerCase());
    }

    /**
     * Used to add a note to the stock item.
     *
     * @param username The name of the user adding the note.
     * @param text The text of the note.
     */
    public void addNote(String username, String text)
    {
        // The note is stamped with the current time when it is added.
        notes.add(new Note(username, text, new Date()));
    }
    
    /**
     * Returns a list of the notes for this item which if
     * modified will be reflected in this object.
     *
     * @return A list that can be modified, it is Note 
     * instances.
     */
    public List getNotes()
    {
        // The field itself is returned, so changes made by the caller change this item's notes.
        return notes;
    }

    /**
     * Used to add a Note 
     * @param note The Note instance to add
     */
    public void addNote(Note note)
    {
        notes.add(note);
    }

    /**
     * Used to set the attributes Map for this StockItem.
     * @param attrs The attribute map.
     */ 
    public void setAttributes(Map attrs)
    {
        // The given map is kept as is. Later setAttribute calls write into the caller's map, and
        // changes the caller makes show up here.
        attributes = attrs;
    }

    /**
     * Returns the current mapping of parameter names to their
     * string values.
     *
     * @return The map between String attribute names and String
     * attribute values.
     */
    public Map getAttributes()
    {
        return attributes;
    }
    
    /**
     * Used to get an attribute by name, returns null if that
     * attribute isn't set.
     *
     * @param name The attribute name.
     * @return The value or null if that attribute isn't set.
     */
    public String getAttribute(String name)
    {
        // Values are cast to String. A map given to setAttributes that holds other value types
        // throws ClassCastException here.
        return (String)attributes.get(name);
    }

    /**
     * Allows for the setting of an attribute.
     *
     * @param name The name of the attribute.
     * @param value The value for that attribute.
     */
    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    /**
     * Returns the current quantity of this StockItem.
     *
     * @return The quantity.
     */
    public int getQuantity()
    {
        return quantity;
    }

    /**
     * Used to set the quantity of this StockItem.
     *
     * @param quantity The quantity of stock items available.
     */
    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    /**
     * Returns the description of this item.
     *
     * @return The description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Used to set the description for this StockItem.
     *
     * @param desc The new description.
     */
    public void setDescription(String desc)
    {
        description = desc;
    }

    /**
     * Used to get the human name of this StockItem.
     *
     * @return The name of the StockItem.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Used to set the name of this stock item.
     *
     * @param name The new name of the stock item.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Used to get the type of this stock item.
     *
     * @return The type constant.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Used to set the current status of the stock item.
     *
     * @param status The status of the stock item, such as
     * AVAILABLE or NOT_AVAILABLE.
     */
    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Used to get the current status of this stock item.
     *
     * @return The current status, such as AVAILABLE or NOT_AVAILABLE.
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Used to get the id of this stock item.
     *
     * @return The id of the stock item.
     */
    public String getID()
    {
        return id;
    }

    /**
     * Used to set the id of this stock item.
     *
     * @param id The new id of the stock.
     */
    public void setID(String id)
    {
        this.id = id;
    }

    /**
     * Get a representation of this StockItem suitable for storage,
     * this Element representation can be converted back to a StockItem
     * via the StockItem(Element) constructor.
     *
     * @return The serialised form of this stock item instance.
     */
    public Element getAsJDOMElement()
    {
        Element root = new Element(XMLConstants.root);
        root.setAttribute(XMLConstants.type, type);
        root.setAttribute(XMLConstants.status, status);
        // Name, id and description are wrapped in CDATA so their text is written as given inside
        // the element.
        root.addContent((new Element(XMLConstants.name)).addContent(new CDATA(name)));
        root.addContent((new Element(XMLConstants.id)).addContent(new CDATA(id)));
        root.addContent((new Element(XMLConstants.description)).addContent(new CDATA(description)));
        // XML attribute order has no meaning, so quantity can be set after the child elements are
        // added.
        root.setAttribute(XMLConstants.quantity, String.valueOf(quantity));
        
        // The attributes element is only written when there is at least one attribute. The
        // constructor accepts its absence.
        if (attributes.size() > 0)
        {
            Element attributes = new Element(XMLConstants.attributes);
            root.addContent(attributes);
            try
            {
                // The map element goes inside attributes, which is where the constructor looks for
                // it.
                attributes.addContent(JDOMUtils.convertMap(this.attributes));
            }
            catch (Exception e)
            {
                throw new RuntimeException("Unable to convert the attributes of stock item: " + id, e);
            }
        }

        // The costs element is always written, even with no costs, while notes are only written
        // when present.
        Element costsEl = new Element(XMLConstants.costs);
        root.addContent(costsEl);
                
        Iterator iter = costs.keySet().iterator();

        while (iter.hasNext())
        {
            String cur = (String)iter.next();
            // Keys here are already in lower case, so the currency attribute is written in lower
            // case.
            float val = ((Float)costs.get(cur)).floatValue();

            Element el = new Element(XMLConstants.cost);
            el.setAttribute(XMLConstants.currency, cur);
            // String.valueOf gives the float's shortest form, for example 10.0f becomes "10.0" and
            // not "10.00".
            el.setAttribute(XMLConstants.value, String.valueOf(val));
            costsEl.addContent(el);
        }

        // If there are Note instances, then add those as well.
        if (notes.size() > 0)
        {
            // Notes are only written when there is at least one. The constructor reads them with
            // the flag false.
            Element notes = new Element(XMLConstants.notes);
            root.addContent(notes);
            
            for (int i = 0; i < this.notes.size(); i++)
            {
                Note n = (Note)this.notes.get(i);
                // Each Note serialises itself, in list order.
                notes.addContent(n.getAsJDOMElement());
            }
        }
        
        return root;
    }
}
