/*
 * Keeps Customer objects keyed by their ID in the inherited store and cache, and puts an optional
 * permission check in front of every public read or write. Each public method first calls
 * checkAction with READ or UPDATE. Only then does it use the inherited putObject, getObject,
 * hasKey, getObjects or getAllObjects, or the data store's searcher. All calls share the acl
 * field. Until setACL supplies a non-null ACL, no account is checked and a null account is
 * accepted.
 */
package com.garrinia.ecom;

import com.garrinia.datastore.DataStoreException;
import com.garrinia.datastore.Searchable;
import com.garrinia.utils.GeneralFilter;
import com.garrinia.utils.ObjectCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomerManager extends AbstractDataManager
{
    public static final String UPDATE = "customerUpdate";
    public static final String DELETE = "customerDelete";
    public static final String READ = "customerRead";

    /**
     * Stays null until setACL is called, and while it is null checkAction lets every call through.
     */
    private ACL acl = null;
    
    /**
     * The cache (when caching) uses the default policy and holds at most cacheSize customers.
     */
    public CustomerManager(boolean caching, int cacheSize)
    {
        super(caching, ObjectCache.LRU);
        setMaxSize(cacheSize);
    }
    
    public void setACL(ACL acl)
    {
        this.acl = acl;
    }
    
    public void saveCustomer(Account acc,Customer cust) throws DataStoreException
    {
        checkAction(acc,UPDATE);
        putObject(cust.getID(),cust);
    }
    
    /**
     * When an ACL is set, a null account fails here with DataStoreException before any data is
     * read or written. An account whose type and username the ACL does not allow for this action
     * fails the same way.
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
    
    public List findCustomers(Account acc,GeneralFilter filter) throws DataStoreException
    {
        checkAction(acc,READ);
        List retData = new ArrayList();
        // With no data store or no searcher, callers get an empty list rather than null.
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
    
    public Customer getCustomer(Account acc,String id) throws DataStoreException
    {
        checkAction(acc,READ);
        return (Customer)getObject(id);
    }
    
    public boolean hasCustomer(Account acc,Customer cust) throws DataStoreException
    {
        checkAction(acc,READ);
        return hasKey(cust.getID());
    }
    
    public synchronized List getCustomers(Account acc,String id) throws DataStoreException
    {
        checkAction(acc,READ);
        GeneralFilter f = new GeneralFilter(String.class);
        f.addField("toString",id,3);
        return getObjects(f);
    }
    
    public synchronized List getAllCustomers(Account acc) throws DataStoreException
    {
        checkAction(acc,READ);
        return getAllObjects();
    }

    public void addAll(Account acc,Map map)
        throws IllegalArgumentException, DataStoreException
    {
        checkAction(acc,UPDATE);
        // Entries are checked and stored one at a time. If a later entry has a non-String key or a
        // non-Customer value, the exception leaves the earlier entries already stored.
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
            if ( ! Customer.class.isAssignableFrom(value.getClass()) )
                throw new IllegalArgumentException("Expected value to "+
                                                   "be of type: "+
                                                   Customer.class.getName()+
                                                   ", got: "+
                                                   value.getClass().getName());
            putObject(key,value);
        }    
    }
}
