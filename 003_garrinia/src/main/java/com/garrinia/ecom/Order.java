package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * [#database:Order] A representation of an Order made by a customer.
 */
public class Order implements JDOMXmlOutputter
{
    /**
     * Used when setting the status.  The order has been created,
     * but no payment has been received for it.
     */
    public static final String CREATED = "created";
    /**
     * Used when setting the status.  The order has been paid for. 
     */
    public static final String PAID = "paid";
    /**
     * Used when setting the status.  The order has been cancelled.
     */
    public static final String CANCELLED = "cancelled";
    /**
     * Used when setting the status.  The order has been sent out.
     */
    public static final String SENT = "sent";
    
    /**
     * Used to identify place an Order was made from as a web browser.
     */
    public static final String WEB = "web";
  
    /**
     * Used to identify place an Order was made from as a web form.
     */
    public static final String FORM = "form";
    
    /**
     * Stores the XML constants used to load/save the 
     * Order to/from an XML JDOM Element.
     */
    public class XMLConstants
    {
        /**
         * Contains the root element's name.
         */
        public static final String root = "order";
        /**
         * Contains the address element that stores the shipping
         * address.
         */
        public static final String address = "address";
        /**
         * Contains all the items in the order.
         */
        public static final String items = "items";
        /**
         * Contains one of the order items.
         */
        public static final String item = "item";
        /**
         * Store the date the order was created.
         */
        public static final String date = "date";
        /**
         * Stores the id of the order.
         */
        public static final String id = "id";
        /**
         * Stores the shipping cost.
         */
        public static final String shipping = "shipping";
        /**
         * Stores the cost of the order item.
         */
        public static final String cost = "cost";
        /**
         * Stores the currency this order is in.
         */
        public static final String currency = "currency";
        /**
         * Stores the current status of the order.
         */
        public static final String status = "status";
        /**
         * Stores the date the order was sent.
         */
        public static final String dateSent = "dateSent";
        /**
         * Stores the quantity this order item is for.  This is
         * stored into the 'quantity' attribute.
         */
        public static final String quantity = "quantity";
        /**
         * Stores the size this order item is for.  This is
         * stored into the 'size' attribute.
         */
        public static final String size = "size";
        /**
         * Stores the colour this order item is for.  This is 
         * stored into the 'colour' attribute.
         */
        public static final String colour = "colour";
        /**
         * Stores the type of the order.  Things like 'web', 
         * and 'form'.
         */
        public static final String type = "type";
        /**
         * Stores the notes in this order, this should be a child if the
         * root element.
         */
        public static final String notes = "notes";
        /**
         * Stores an individual note.  These are child elements of the 
         * 'notes' element.
         */
        public static final String note = "note";
        /**
         * Contains the ID of the customer that placed the order.
         */
        public static final String customerID = "customerID";
    }
    /**
     * The ID and the Customer object are held separately; only the ID is written to XML, the
     * Customer object never is.
     */
    private String customerID = null;
    private Customer customer = null;
    private Address shippingAddress = null;
    private List items = new ArrayList();
    /**
     * A new order is stamped with the time of construction; loading from XML replaces this with
     * the stored date.
     */
    private Date orderDate = new Date();
    private Date dateSent = null;
    private String id = null;
    private float shipping = 0f;
    /**
     * New orders start as created and of type web until set otherwise.
     */
    private String status = CREATED;
    private String currency = null;
    private String type = WEB;
    private List notes = new ArrayList();
    
    public Order()
    {

    }
    
    /**
     * Reads the element written by getAsJDOMElement; checkName is told to insist that the root is
     * named order.
     */
    public Order(Element root)
    throws JDOMException
    {
        JDOMUtils.checkName(root,XMLConstants.root,true);
        // add the customer id
        if ( root.getChild(XMLConstants.customerID) != null )
        {
            this.customerID = JDOMUtils.getChildElementContent(root,
                                                       XMLConstants.customerID);
        }
        // add the shipping address
        if ( root.getChild(XMLConstants.address) != null )
        {
            this.shippingAddress = 
             new Address(JDOMUtils.getChildElement(root,
                                                   XMLConstants.address));
        }
        
        // Shipping is written only when non-zero, so a missing attribute leaves the 0 default and
        // the round trip agrees.
        if ( root.getAttribute(XMLConstants.shipping) != null )
        {
            this.shipping = JDOMUtils.getAttributeValueAsFloat(root,
                                        XMLConstants.shipping);
        }
        
        this.currency = JDOMUtils.getAttributeValue(root,
                                            XMLConstants.currency);
        this.type = JDOMUtils.getAttributeValue(root,
                                        XMLConstants.type);
                                        
        this.id = JDOMUtils.getAttributeValue(root,XMLConstants.id);
        this.orderDate = JDOMUtils.getAttributeValueAsDate(root,XMLConstants.date);
        this.status = JDOMUtils.getAttributeValue(root,XMLConstants.status);
        // dateSent is written only once the order has been sent, so it stays null when absent.
        if ( root.getAttribute(XMLConstants.dateSent) != null )
        {
            this.dateSent = JDOMUtils.getAttributeValueAsDate(root,XMLConstants.dateSent);
        }
        
        if ( root.getChild(XMLConstants.address) != null )
        {
            this.shippingAddress = 
             new Address(JDOMUtils.getChildElement(root,XMLConstants.address));
        }
        
        // get the items
        List itemEls = JDOMUtils.getChildElementSet(root,XMLConstants.items,
           XMLConstants.item,true);
        // Items are appended in document order, so their order survives a save and reload.
        for ( int i=0; i<itemEls.size(); i++ )
        {
            Element el = (Element)itemEls.get(i);
            OrderItem item = new OrderItem(el);
            this.items.add(item);
        }
        // get the notes
        List noteEls = JDOMUtils.getChildElementSet(root,XMLConstants.notes,
           XMLConstants.note,false);
        // Notes are appended in document order; the notes element is left out on save when there
        // are none.
        for ( int i=0; i<noteEls.size(); i++ )
        {
            Element el = (Element)noteEls.get(i);
            Note note = new Note(el);
            notes.add(note);
        }
    }
    
    /**
     * Sets the customer who placed this order.
     */
    public void setCustomer(Customer cust)
    {
        customer = cust;
    }
    
    /**
     * Returns the Customer who placed this order, or 
     * null.
     */
    public Customer getCustomer()
    {
        return customer;
    }
    
    /**
     * Returns the currency of this order.
     */
    public String getCurrency()
    {
        return currency;
    }
    /**
     * Sets the currency of this order.  This is the type of money
     * used to calculate all item totals.
     */
    public void setCurrency(String cur)
    {
        currency = cur;
    }
    
    /**
     * Sets the shipping address for this order.
     */
    public void setShippingAddress(Address addr)
    {
        shippingAddress = addr;
    }
    
    /**
     * Returns the shipping address for this order or 
     * null if none is set.
     */
    public Address getShippingAddress()
    {
        return shippingAddress;
    }
    
    /**
     * Returns the total number of items ordered in this order.
     */
    public int getItemsSize()
    {
        // Sums quantities, not lines: two items with quantities 2 and 3 give 5.
        int total = 0;
        for ( int i=0; i<items.size(); i++ )
        {
            OrderItem item = (OrderItem)this.items.get(i);
            total +=item.getQuantity();
        }
        return total;
    }
    
    /**
     * Adds all the given items to the items purchased in this order.
     */
    public void setItems(List items)
    {
        // Appends to the existing items rather than replacing them, so calling this twice adds the
        // items twice.
        for ( int i=0; i<items.size(); i++ )
        {
            OrderItem item = (OrderItem)items.get(i);
            this.items.add(item);
        }
    }
    
    /**
     * Sets the customer ID that made this order.
     */
    public void setCustomerID(String id)
    {
        this.customerID = id;
    }
    
    /**
     * Returns the Customer ID that made the order.
     */
    public String getCustomerID()
    {
        return customerID;
    }
    
    /**
     * Returns the type of this order, which signifies where this
     * order was made.
     */
    public String getType()
    {
        return type;
    }
    
    /**
     * Sets the type of this order, which signifies where this
     * order was made.  A list of standard types can be found
     * on #database:Order.
     */
    public void setType(String type)
    {
        this.type = type;
    }
    
    /**
     * Adds the given item to this order.
     */
    public void addItem(OrderItem item)
    {
        items.add(item);
    }
    
    /**
     * Returns all the order items in this order.
     */
    public List getItems()
    {
        // Returns the live list, so changes made by the caller change this order.
        return items;
    }
    
    /**
     * Returns the date this order was created.
     */
    public Date getDate()
    {
        return orderDate;
    }
    
    /**
     * Sets the date this order was sent to this date.
     */
    public void setDateSent(Date date)
    {
        this.dateSent = date;
    }
    
    /**
     * Returns the date this order was sent.
     */
    public Date getDateSent()
    {
        return dateSent;
    }
    
    /**
     * Package-private so that IDs are assigned through OrderManager.createOrder.
     */
    void setID(String id)
    {
        this.id = id;
    }
    
    /**
     * Returns the order number of this order.
     */
    public String getID()
    {
        return id;
    }
    
    /**
     * Sets the status of this order, which 
     * represents the current status of this order.
     */
    public void setStatus(String status)
    {
        this.status = status;        
    }
    
    /**
     * Returns the current status for the order.  Some examples
     * are, 'created', 'paid', 'sent', 'cancelled', etc.
     */
    public String getStatus()
    {
        return status;
    }
    
    /**
     * Sets the total shipping cost for this order, across all
     * items.
     */
    public void setShipping(float s)
    {
        this.shipping = s;
    }
    
    /**
     * Returns the total shipping cost for this order, across
     * all items.
     */
    public float getShipping()
    {
        return shipping;
    }
    
    /**
     * Gets the total cost for this order.  This total comes
     * from the sum of the cost of all the items added to 
     * the shipping cost previously set.
     */
    public float getTotalCost()
    {
        // Shipping is added once for the whole order, for example items 10.0 plus shipping 2.5
        // gives 12.5.
        float total = getTotalItemsCost();
        total +=shipping;
        return total;
    }
    
    /**
     * Gets the total cost of all the items in this order, ignoring
     * any shipping costs.
     */
    public float getTotalItemsCost()
    {
        // Adds each item's unit cost times its quantity.
        float total = 0f;
        for ( int i=0; i<items.size(); i++ )
        {
            OrderItem item = (OrderItem)this.items.get(i);
            total +=item.getCostOfItems();
        }
        return total;
    }
    
    /**
     * Adds the given Note object to this Order as a note.
     */
    public void addNote(Note note)
    {
        this.notes.add(note);
    }
    
    /**
     * Adds a note to this order for the account with the given
     * username.
     */
    public void addNote(String username,String text)
    {
        // The note is stamped with the current time.
        Note note = new Note(username,text,new Date());
        this.notes.add(note);
    }
    
    /**
     * Returns all the notes made with regards to this order.
     */
    public List getNotes()
    {
        // Returns the live list, so changes made by the caller change this order.
        return notes;
    }

    /**
     * Returns this order as a JDOM Element that can be used to 
     * store in an XML file or reloaded whenever needed.
     */
    public Element getAsJDOMElement()
    {
        Element root = new Element(XMLConstants.root);
        root.setAttribute(XMLConstants.id,
        id);
        root.setAttribute(XMLConstants.type,type);
        root.setAttribute(XMLConstants.date,
          String.valueOf(orderDate.getTime()));
        // A zero shipping cost is left out, and reloading restores the 0 default.
        if ( shipping != 0f )
        {
            root.setAttribute(XMLConstants.shipping,
              String.valueOf(shipping));
        }
        root.setAttribute(
          XMLConstants.currency,currency);
        root.setAttribute(XMLConstants.status,status);
        if ( dateSent != null )
        {
            root.setAttribute(XMLConstants.dateSent,
            String.valueOf(dateSent.getTime()));
        }
        // The customer ID is always written as a child element, even before one is set.
        root.addContent(new Element(XMLConstants.customerID)
            .addContent(new CDATA(customerID)));
        
        if ( shippingAddress != null )
        {
            root.addContent(shippingAddress.getAsJDOMElement());
        }
        // The items element is always written, even with no items, because the constructor reads
        // it with the flag set to true.
        Element items = new Element(XMLConstants.items);
        root.addContent(items);
        
        for ( int i=0; i<this.items.size(); i++ )
        {
            OrderItem item = (OrderItem)this.items.get(i);
            items.addContent(item.getAsJDOMElement());
        }
        
        // The notes element appears only when there are notes, matching the constructor's read
        // with the flag set to false.
        if ( notes.size() > 0 )
        {
            Element notes = new Element(XMLConstants.notes);
            root.addContent(notes);
            for ( int i=0; i<this.notes.size(); i++ )
            {
                Note note = (Note)this.notes.get(i);
                notes.addContent(note.getAsJDOMElement());
            }
        }
        return root;
    }
}
