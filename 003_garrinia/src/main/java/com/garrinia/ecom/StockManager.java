package com.garrinia.ecom;

import com.garrinia.datastore.DataStoreException;
import com.garrinia.templates.TemplateManager;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a stock management class built on the AbstractDataManager.
 *
 * This class provides a minimal, although flexible approach to storing
 * and retrieving StockItem instances.
 *
 */
public class StockManager extends AbstractDataManager
{
    /**
     * The name of an acl action needed to save a StockItem instance, 
     * acl is:stockUpdate.
     */
    public static final String UPDATE = "stockUpdate";

    /**
     * The name of an acl action needed to delete a StockItem instance, 
     * acl is:stockDelete. */
    public static final String DELETE = "stockDelete";

    /**
     * The name of an acl action needed to read information about a
     * stock item, acl is stockRead. */
    public static final String READ = "stockRead";

    /**
     * The default name of the template used for the note added when the
     * stock quantity changes. */
    public static final String STOCK_QUANTITY_CHANGED_DEFAULT_TEMPLATE_NAME = "STOCK_QUANTITY_CHANGED";
    
    /**
     * The ACLs against this stock manager.  The AccountType+Account name
     * combination used.
     */
    private ACL acl = null;

    /**
     * The TemplateManager that provides templates for this stock manager.
     */
    private TemplateManager templateManager = null;

    /**
     * The name of the template that will be used to place a note on a stock item
     * if the stock quantity has changed.  The following variables are passed in,
     * [[OLD]] - The old quantity.
     * [[NEW]] - The new quantity.
     */
    private String stockQuantityChangedTemplateName = STOCK_QUANTITY_CHANGED_DEFAULT_TEMPLATE_NAME;

    /**
     * Constructs an instance of the StockManager.
     * 
     * @param cache Passed on to the AbstractDataManager.
     * @param policy Passed on to the AbstractDataManager.
     */
    public StockManager(boolean cache, int policy)
    {
        // The cache flag and policy are passed through unchanged.
        super(cache, policy);
    }

    /**
     * Sets the ACL that can be applied against this StockManager, if no
     * acl is specified then no acl will be used in the store.
     * The acl is used with the Account passed in to determine
     * if an action is allowed.
     *
     * @param acl The ACL instance to use.
     */
    public void setACL(ACL acl)
    {
        // A null ACL turns off all permission checks, so every action is then allowed for any
        // account, including a null one.
        this.acl = acl;
    }

    /**
     * Used to set the TemplateManager that this StockManager should use
     * for the generation of automated messages.
     *
     * @param man The TemplateManager instance to use.
     */
    public void setTemplateManager(TemplateManager man)
    {
        templateManager = man;
    }

    /**
     * Used to check if the supplied Account is allowed to perform
     * an action.
     *
     * @param acc The account to check the actions against.
     * @param act The name of the action to check against, these
     * should be from the acl set UPDATE, DELETE or READ.
     * @exception DataStoreException if the specified account is not
     * allowed the requested action.
     */
    private void checkAction(Account acc, String act) throws DataStoreException
    {
        // See if there is a valid ACL specified.
        if (acl != null)
        {
            // When an ACL is set, a null account is refused for every action. Without an ACL this
            // check never runs.
            if (acc == null)
            {
                throw new DataStoreException("No Account passed.");
            }
        
            // Permission is looked up by the account's type and username together, for the named
            // action.
            if (!acl.actionAllowed(acc.getType(), acc.getUsername(), act))
            {
                throw new DataStoreException("Account: " + acc.getType() + "/" + acc.getUsername() + " "
                                             + "does not have the: " + act + " action allowed.");
            }
        }
    }

    /**
     * Used to save a StockItem instance, if a StockItem instance
     * with the same id already exists then it will be
     * overwritten.  The id of the StockItem is used as the key.
     *
     * @param acc The account used to save the object.
     * @param item The item to save.
     * @exception DataStoreException Thrown in the event that the specified
     * account doesn't have permissions to update an item.
     */
    public void saveStockItem(Account acc, StockItem item)
        throws DataStoreException
    {
        checkAction(acc, UPDATE);
        // The item's id is the store key. Saving a second item with the same id replaces the
        // first.
        putObject(item.getID(), item);
    }
    
    /**
     * Used to get a StockItem instance out of this StockManager.
     * 
     * @param acc The account to search against.
     * @param id The stock item id to search for.
     * @return The StockItem for the specified id or null if that item
     * doesn't exist.
     * @exception DataStoreException Thrown in the event that the specified
     * account isn't allowed to read the stock item.
     */
    public StockItem getStockItem(Account acc, String id)
        throws DataStoreException
    {
        checkAction(acc, READ);
        // The cast holds because addAll and saveStockItem only store StockItem values.
        return (StockItem)getObject(id);
    }

    /**
     * Allows for the checking if a StockItem exists for the
     * supplied stock item id.
     *
     * @param acc The Account instance to check against.
     * @param id The id of the stock item to check for.
     * @return True if the item exists, false if not.
     * @exception DataStoreException Thrown in the event that reading
     * of the specified stock item is denied.
     */
    public boolean hasStockItem(Account acc, String id)
        throws DataStoreException
    {
        checkAction(acc, READ);
        // Only READ permission is needed to test whether an id exists.
        return hasKey(id);
    }

    /**
     * Used to get a list of StockItem instances, based of matching the id of
     * the stock to a string representation.
     *
     * @param acc The account to use to check permissions against.
     * @param id The id to search against.
     * @return The list of StockItem instances that match the
     * specified parameters.
     * @exception DataStoreException Thrown in the event that reading
     * of the specified stock item is denied.
     */
    public synchronized List getStockItems(Account acc, String id)
        throws DataStoreException
    {
        checkAction(acc, READ);
        
        GeneralFilter f = new GeneralFilter(String.class);
        // Matching is done by the filter against the string form of each stored object, using id
        // as the value to compare.
        f.addField("toString", id, 3);
        
        return getObjects(f);
    }

    /**
     * Used to get a collection of all the stock items currently known about.
     *
     * @param acc The account to search against, used to check for permissions.
     * @return A list of the StockItem instances for all the items
     * known about in this StockManager.
     * @exception DataStoreException Thrown in the event that reading
     * of the stock items is denied.
     */
    public synchronized List getAllStockItems(Account acc)
        throws DataStoreException
    {
        checkAction(acc, READ);
        // READ is checked once for the whole list, not per item.
        return getAllObjects();
    }

    /**
     * Used to set a whole load of stock items at once, this method performs
     * a successive call to putObject for each entry.
     *
     * @param acc The account to search against.
     * @param map The Map that holds this stock items
     * @exception IllegalArgumentException Thrown if one of the keys in the
     * Map isn't a String or one of the values isn't a StockItem.
     * @exception DataStoreException Thrown in the event of inability to store the data in this object instance.
     */
    public void addAll(Account acc, Map map) throws IllegalArgumentException, DataStoreException
    {
        // UPDATE is checked once, before any entry is stored.
        checkAction(acc,UPDATE);
        
        Iterator iter = map.keySet().iterator();
        
        while(iter.hasNext())
        {
            Object key = iter.next();
            Object value = map.get(key);
            
            // Entries are stored as they are checked. An invalid entry stops the loop, and entries
            // stored before it stay saved.
            if (!(key instanceof String))
            {
                throw(new IllegalArgumentException("Expected key to be of type: "+ String.class.getName() + ", got: "+ key.getClass().getName()));
            }
            
            if (!StockItem.class.isAssignableFrom(value.getClass()))
            {
                throw(new IllegalArgumentException("Expected value to be of type: "+ StockItem.class.getName() + ", got: "+ value.getClass().getName()));
            }
            
           // The map key, not the item's getID(), becomes the store key, so the two can differ for
           // items added this way.
           putObject(key,value);
        }
    }

    /**
     * Used to set the name of the template that this stock manager uses when
     * generating a note for StockItem instances where a quantity adjustment
     * has taken place.
     *
     * @param template The name of the template to use for quantity notifications.
     */
    public void setStockQuantityChangedTemplateName(String template)
    {
        // A name that the TemplateManager cannot find means no quantity-change note is added.
        stockQuantityChangedTemplateName = template;
    }
        
    /**
     * Used to add a note to a stock item.
     *
     * @param acc The account adding the note, for permissions and to
     * set the name of the username performing the transaction.
     * @param id The id of the item to add the note to.
     * @param text The text of the note to add.
     * @exception DataStoreException Thrown in the event that adding
     * the note is denied.
     */
    public synchronized void addStockNote(Account acc, String id, String text)
        throws DataStoreException
    {
        // getStockItem below also checks READ, so the account needs both UPDATE and READ.
        checkAction(acc, UPDATE);
        
        // Now see if the item exists or not.
        StockItem t = getStockItem(acc, id);

        // Notes can only be added to an existing item. The item is never created here.
        if (t == null)
        {
            throw new DataStoreException("Cannot find stock item for id: " + id);
        }

        // This placeholder is only used when the account is null, which checkAction allows only
        // when no ACL is set.
        String u = "--NO USERNAME--";

        if (acc != null)
        {
            u = acc.getUsername();
        }

        // The note is only kept if the save below succeeds.
        t.addNote(u, text);
        
        // Now save the item.
        saveStockItem(acc, t);
    }

    /**
     * Used to increment the stock item quantity by the specified amount,
     * and also set a note on the stock item that quantity has changed.
     *
     * @param acc The account used to authenticate operations, the
     * authentication happens against the UPDATE action, the
     * username of the Account is used as that who updated the stock item.
     * @param id The stock item to change the quantity for.
     * @param quantity The amount to add to the current quantity.
     * @param text The text of the note applied, may be null.
     * @exception DataStoreException Thrown in the event that updating
     * the stock quantity value is denied or the item cannot be found.
     */
    public synchronized void incrementStockQuantity(Account acc, String id, int quantity, String text)
        throws DataStoreException
    {
        // As in addStockNote, getStockItem below also needs READ.
        checkAction(acc, UPDATE);
        
        StockItem t = getStockItem(acc, id);

        if (t == null)
        {
            throw new DataStoreException("Cannot find stock item for id: " + id);
        }

        String u = "--NO USERNAME--";
        
        if (acc != null)
        {
            u = acc.getUsername();
        }

        int o = t.getQuantity();
        // o is the old quantity and n the new one. For example, o=5 with quantity=-2 gives n=3. A
        // negative amount lowers the stock, no lower bound is applied, and int overflow wraps.
        int n = quantity + o;
        
        // Check for template variables.
        if (templateManager != null)
        {
            // The template note is only added when both a TemplateManager is set and the template
            // is found.
            String note = templateManager.getTemplate(stockQuantityChangedTemplateName);
            
            if (note != null)
            {
                // Construct the vars map.
                Map map = new HashMap();
                // A template "Was [[OLD]], now [[NEW]]" becomes "Was 5, now 3" for the example
                // above.
                map.put("[[OLD]]", String.valueOf(o));
                map.put("[[NEW]]", String.valueOf(n));
                
                // The template note is added before the caller's text note, so it always comes
                // first in the notes list.
                t.addNote(u, StringUtils.replaceAllStrings(note, map));
            }
        }
        
        // First adjust the quantity.
        t.setQuantity(t.getQuantity() + quantity);

        // The text is optional. A null text adds no second note.
        if (text != null)
        {
            t.addNote(u, text);
        }
        
        // Now save the item.
        saveStockItem(acc, t);
    }
}
