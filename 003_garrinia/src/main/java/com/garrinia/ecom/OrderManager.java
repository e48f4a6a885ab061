package com.garrinia.ecom;

import com.garrinia.datastore.DataStoreException;
import com.garrinia.datastore.Searchable;
import com.garrinia.templates.TemplateManager;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Manages stored Orders, with an optional ACL per account; processing an order also reduces stock
 * through StockManager.
 */
public class OrderManager extends AbstractDataManager
{
    public static final String UPDATE = "orderUpdate";
    public static final String DELETE = "orderDelete";
    public static final String READ = "orderRead";

    /**
     * Contains the default 'Note' to add when the quantity of a stock
     * item has changed because of this order.
     */
    public static final String STOCK_QUANTITY_CHANGED_FROM_ORDER_DEFAULT_TEMPLATE_NAME =
                                                          "STOCK_QUANTITY_CHANGED_FROM_ORDER";
    
    /**
     * Contains the default 'Note' to add when order has changed
     * status.
     */
    public static final String ORDER_STATUS_CHANGED_DEFAULT_TEMPLATE_NAME
                                                          = "ORDER_STATUS_CHANGED";
    private Random random = new Random();
    
    private StockManager stockManager = null;
    private TemplateManager templateManager = null;
    private ACL acl = null;
    
    private String stockQuantityChangedTemplateName = 
                                    STOCK_QUANTITY_CHANGED_FROM_ORDER_DEFAULT_TEMPLATE_NAME;
    
    private String orderStatusChangedTemplateName = 
                                    ORDER_STATUS_CHANGED_DEFAULT_TEMPLATE_NAME;
    
    private String dateFormat = "dd/MMM/yy";
    
    /**
     * Both arguments are handed unchanged to AbstractDataManager.
     */
    public OrderManager(boolean cacheStock, int policy)
    {
        super(cacheStock,policy);
    }
    
    public void setDateFormat(String df)
    {
        this.dateFormat = df;
    }
    
    /**
     * Sets the name of the 'Note' that should be displayed
     * to signify the order status has changed from one status
     * to another.
     */
    public void setOrderStatusChangedTemplateName(String name)
    {
        this.orderStatusChangedTemplateName = name;
    }
    
    /**
     * Sets the name of the template to load to create a 
     * note that describes how a particular stock item changed
     * its quantity from the processing of an order.
     */
    public void setStockQuantityChangedTemplateName(String name)
    {
        this.stockQuantityChangedTemplateName = name;
    }
    
    /**
     * Until an ACL is set, every action is allowed, even with a null account.
     */
    public void setACL(ACL acl)
    {
        this.acl = acl;
    }
    
    /**
     * Sets the TemplateManager to use when creating Notes as a consequence
     * of processing Orders.
     */
    public void setTemplateManager(TemplateManager man)
    {
        this.templateManager = man;
    }
    
    /**
     * Sets the StockManager used when orders are set to be 
     * sent.  This allows the Stock values to be decreased as a consequence.
     */
    public void setStockManager(StockManager man)
    {
        this.stockManager = man;
    }
    
    /**
     * Create the given order by giving it a new ID and storing it.
     */    
    public synchronized void createOrder(Account acc,Order item) 
    throws DataStoreException
    {
        // ID generation and storage happen under the same lock, so two concurrent calls cannot
        // pick the same unused ID.
        checkAction(acc,UPDATE);
        item.setID(getNewOrderID());
        putObject(item.getID(),item);
    }
    
    /**
     * Save the given order for the order that already exists in the
     * datasource.
     */
    public synchronized void saveOrder(Account acc,Order item) 
    throws DataStoreException
    {
        checkAction(acc,UPDATE);
        if ( hasKey(item.getID()) && item.getID() != null )
            putObject(item.getID(),item);
        else
            throw new DataStoreException("Cannot save order for "+
                                         "key: "+item.getID()+
                                         " that does not exist, "+
                                         "use createOrder(Account,Order) "+
                                         "for creating a new Order.");
    }
    
    /**
     * Returns the Order for the given ID.
     */
    public Order getOrder(Account acc,String id)
    throws DataStoreException
    {
        checkAction(acc,READ);
        return (Order)getObject(id);
    }
    
    /**
     * Does nothing when no ACL is set; otherwise a null account or a refused action throws before
     * the caller touches the store.
     */
    private void checkAction(Account acc,String act) throws DataStoreException
    {
        if ( acl != null )
        {
            if ( acc == null )
                throw new DataStoreException("No account passed.");
            else
            {
                if ( ! acl.actionAllowed(acc.getType(),acc.getUsername(),act) )
                    throw new DataStoreException("Account: "+acc.getType()+"/"+
                                                 acc.getUsername()+
                                                 " does not have the: "+act+
                                                 " action allowed.");
            }
        }
    }
    
    public boolean hasOrder(Account acc,Order item) throws DataStoreException
    {
        checkAction(acc,READ);
        return hasKey(item.getID());
    }
    
    public synchronized List getOrders(Account acc,String id) throws DataStoreException
    {
        checkAction(acc,READ);
        GeneralFilter f = new GeneralFilter(String.class);
        f.addField("toString",id,3);
        return getObjects(f);
    }
    
    public synchronized List getAllOrders(Account acc) throws DataStoreException
    {
        checkAction(acc,READ);
        return getAllObjects();
    }

    /**
     * Keys are checked one at a time and stored as they pass, so entries before a rejected one are
     * already saved.
     */
    public void addAll(Account acc,Map map)
        throws IllegalArgumentException, DataStoreException
    {
        checkAction(acc,UPDATE);
        Iterator iter = map.keySet().iterator();
        while ( iter.hasNext() )
        {
            Object key = iter.next();
            Object value = map.get(key);
            
            if ( ! (key instanceof String) )
                throw new IllegalArgumentException("Expected key to "+
                                                   "be of type: "+
                                                   String.class.getName()+
                                                   ", got: "+
                                                   key.getClass().getName());
            if ( ! Order.class.isAssignableFrom(value.getClass()) )
                throw new IllegalArgumentException("Expected value to "+
                                                   "be of type: "+
                                                   Order.class.getName()+
                                                   ", got: "+
                                                   value.getClass().getName());
            putObject(key,value);
        }    
    }
    
    /**
     * Returns an empty list, not null, when there is no data store or it offers no searcher.
     */
    public List findOrders(Account acc,GeneralFilter filter) throws DataStoreException
    {
        checkAction(acc,READ);
        List retData = new ArrayList();
        if ( dataStore != null )
        {
            Searchable searcher = dataStore.getSearcher();
            if ( searcher != null )
            {
                retData = searcher.getValues(filter);
            }
        }
        return retData;
    }
    
    
    /**
     * Read-only: compares the quantity ordered for each stock item, summed over all lines, with
     * its current quantity without changing either. A missing stock item throws rather than
     * returning false.
     */
    public synchronized boolean canOrderBeProcessed(Account acc,Order order) throws DataStoreException
    {
        checkAction(acc,READ);
        Map totals = new HashMap();
        if ( stockManager == null )
            throw new DataStoreException("Unable to check to see if order: "+
                                         order.getID()+" can be processed since "+
                                         "there is no StockManager set.");
        
        List items = order.getItems();
        for ( int i=0; i<items.size(); i++ )
        {
            OrderItem item = (OrderItem)items.get(i);
            String id = item.getStockID();
            StockItem t = stockManager.getStockItem(acc,id);
            if ( t == null )
                throw new DataStoreException("Cannot find stock item "+
                                             "for id: "+id+" for item: "+
                                             i+" from order: "+order.getID());
            else
            {
                // Lines for the same stock item are summed. For example stock 5 and an ordered
                // quantity of 6 gives -1, so the order cannot be processed.
                int total = item.getQuantity();
                if ( totals.containsKey(id) )
                    total += ((Integer)totals.get(id)).intValue();
                totals.put(id,Integer.valueOf(total));
                if ( t.getQuantity()-total < 0 )
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Sets the given order as being sent.  This will also cause the stock quantity
     * values to be reduced.  If the status of the order is already sent, then the
     * previous date will be returned.
     */
    public synchronized Date setOrderSent(Account acc,Order order) throws DataStoreException
    {
        if ( order.getStatus().equals(Order.SENT) )
            return order.getDateSent();
        checkAction(acc,OrderManager.UPDATE);
        checkAction(acc,"stockUpdate");
        checkAction(acc,"stockRead");
        
        // Every item is checked before any stock is changed, so a shortfall throws with all stock
        // quantities untouched.
        if ( ! canOrderBeProcessed(acc,order) )
        {
            throw new DataStoreException("Order: "+order.getID()+" cannot be "+
                                          "processed since it would bring stock "+
                                          "totals below zero.");
        }
        // Stands in as the note author when no account is given.
        String u = "--NO USERNAME--";
        if ( acc != null )
            u = acc.getUsername();
        
        List items = order.getItems();
        for ( int i=0; i<items.size(); i++ )
        {
            OrderItem item = (OrderItem)items.get(i);
            String id = item.getStockID();
            StockItem t = stockManager.getStockItem(acc,id);
            if ( t == null )
                throw new DataStoreException("Cannot find stock item "+
                                             "for id: "+id+" for item: "+
                                             i+" from order: "+order.getID());
            // make note of the quantity change
            if ( templateManager != null )
            {
                String template = templateManager.getTemplate(this.stockQuantityChangedTemplateName);
                if ( template != null )
                {
                    // The old quantity is read before the decrement below, so the note records the
                    // change; for example 10 and an ordered 3 give old 10 and new 7.
                    int o = t.getQuantity();
                    int n = o-item.getQuantity();
                    new String(template);
                    Map map = new HashMap();
                    map.put("[[OLD]]",String.valueOf(o));
                    map.put("[[NEW]]",String.valueOf(n));
                    map.put("[[ID]]",order.getID());
                    t.addNote(u,StringUtils.replaceAllStrings(template,map));
                }
            }
            // Each stock item is saved as soon as it is reduced, so a failure on a later item
            // leaves earlier reductions in place.
            t.setQuantity(t.getQuantity()-item.getQuantity());
            stockManager.saveStockItem(acc,t);
        }
        // The status note is added before setStatus so that [[OLD]] still holds the previous
        // status.
        if ( templateManager != null )
        {
            // make note of order status change
            String template = templateManager.getTemplate(orderStatusChangedTemplateName);
            if ( template != null )
            {
                Map map = new HashMap();
                map.put("[[NEW]]",Order.SENT);
                map.put("[[OLD]]",order.getStatus());
                order.addNote(u,StringUtils.replaceAllStrings(template,map));
            }
        }
        order.setStatus(Order.SENT);
        Date dateSent = new Date();
        order.setDateSent(dateSent);
        // saveOrder requires the order to be stored already, so an order that was never created
        // fails here after stock has been reduced.
        saveOrder(acc,order);        
        return order.getDateSent();
    }
    
    /**
     * Returns a new, unique order ID.  This
     * does not save this object anywhere.
     */
    public synchronized String getNewOrderID() throws DataStoreException
    {
        // nextInt(999999) gives 0 to 999998, written without padding, for example "42".
        String data = String.valueOf(random.nextInt(999999));
        // Draws again until the ID is unused; it is only reserved once it is stored, as
        // createOrder does under the same lock.
        while ( hasKey(data) )
        {
            data = String.valueOf(random.nextInt(999999));
        }
        return data;
    }  
}
