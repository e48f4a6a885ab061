package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * [#database:OrderItem] The item that was previously added to the cart
 * and is now an item in an order for a customer.  This item will 
 * not change regardless of how stock or the product changes, it is meant
 * to maintain a snapshot of the item bought at the time of purchase.
 */
public class OrderItem implements JDOMXmlOutputter
{
    /**
     * Stores the XML constants used to load/save the 
     * OrderItem to/from an XML JDOM Element.
     */
    public class XMLConstants
    {
        /**
         * Contains the root name of the orderItem.
         */
        public static final String root = "item";
        /**
         * Contains the ID of the stock item in this OrderItem, 
         * stored into the 'stockID' child element.
         */
        public static final String stockID = "stockID";
        /**
         * Stores the quantity this order item is for.  This is
         * stored into the 'quantity' attribute.
         */
        public static final String quantity = "quantity";
        /**
         * Stores the cost of the order item.
         */
        public static final String cost = "cost";
        /**
         * Contains all the attributes for this object.
         */
        public static final String attributes = "attributes";
        /**
         * Contains the map with all the 
         * attributes(size,colour,etc) passed through with this 
         * order item.
         */
        public static final String map = "map";
    }
    /**
     * A snapshot of a cart item, kept apart from later stock or product changes.
     */
    private String stockID = null;
    private Map attributes = new HashMap();
    private int quantity = 0;
    private float cost = 0f;
    
    /**
     * Copies the cart item's attributes into a new map so later changes to the cart's map do not
     * reach this item. Cost stays 0 until setItemCost is called.
     */
    public OrderItem(CartItem item)
    {
        this.stockID = item.getStockID();
        this.quantity = item.getQuantity();
        // Replaces the map set at the field, so the copy belongs to this item alone.
        this.attributes = new HashMap();
        this.attributes.putAll(item.getAttributes());
    }
    
    /**
     * Creates a new item by reading the given JDOM
     * XML Element.  The element must have the 
     * same format as would be created by using 
     * getAsJDOMElement().
     */
    public OrderItem(Element root)
    throws JDOMException
    {
        // Reads the element written by getAsJDOMElement; quantity and cost are attributes and the
        // stock ID is a child element.
        JDOMUtils.checkName(root,XMLConstants.root,true);
        this.quantity = JDOMUtils.getAttributeValueAsInt(root,
                 XMLConstants.quantity);
        this.cost = JDOMUtils.getAttributeValueAsFloat(root,
                  XMLConstants.cost);
        
        stockID = JDOMUtils.getChildElementContent(root,
                  XMLConstants.stockID);
        // get the attributes
        Element attr = JDOMUtils.getChildElement(root,
           XMLConstants.attributes,false);
        // The attributes element is written only when the map is non-empty, so it may be absent
        // and the map then stays empty.
        if ( attr != null )
        {
            try
            {
                JDOMUtils.buildMap(
                            JDOMUtils.getChildElement(attr,
                                                   XMLConstants.map),
                            attributes);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns all the attributes of this item.
     */    
    public Map getAttributes()
    {
        return attributes;
    }
    
    /**
     * Returns the value of the given attribute.
     */
    public String getAttribute(String name)
    {
        // Returns null when the attribute is absent; the cast assumes every value is a String.
        return (String)attributes.get(name);
    }
    
    /**
     * Returns the cost of this item.
     */
    public float getItemCost()
    {
        return cost;
    }
    
    public void setItemCost(float cost)
    {
        this.cost = cost;
    }
    
    /**
     * Returns the quantity of this item ordered.
     */
    public int getQuantity()
    {
        return quantity;
    }
    
    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }
    
    /**
     *  Returns the ID of the stock item in this OrderItem.
     */
    public String getStockID()
    {
        return stockID;
    }

    public void setStockID(String id)
    {
        this.stockID = id;
    }
    
    /**
     * Returns the cost of this item multiplied by the quantity ordered.
     */
    public float getCostOfItems()
    {
        // Unit cost times quantity, for example 2.5 times 3 gives 7.5.
        return cost * quantity;
    }
    
    /**
     * Returns a new OrderItem as a JDOM element which contains all
     * requisite information to be stored in a file.
     */
    public Element getAsJDOMElement()
    {
        Element root = new Element(XMLConstants.root);
        
        root.setAttribute(XMLConstants.quantity,
         String.valueOf(quantity));
        root.setAttribute(XMLConstants.cost,
         String.valueOf(cost));
        root.addContent(new Element(XMLConstants.stockID)
            .addContent(stockID));
        
        // An empty attribute map writes no attributes element, which the Element constructor
        // treats as no attributes.
        if ( attributes.size() > 0 )
        {     
            Element attr = new Element(XMLConstants.attributes);
            root.addContent(attr);
            try
            {
                attr.addContent(JDOMUtils.convertMap(attributes));
            }
            catch (Exception e)
            {
                throw new RuntimeException("Unable to convert the attributes of order item: " + stockID, e);
            }
        }    
        return root;
    }
}
