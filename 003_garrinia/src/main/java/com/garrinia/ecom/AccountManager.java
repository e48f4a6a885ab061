package com.garrinia.ecom;

import com.garrinia.datastore.DataStoreException;

/**
 * <code>AccountManager</code> is used to manage <code>Account</code> objects. An 
 * <code>AccountManager</code> uses an internal <code>DataStore</code> to store
 * <code>Account</code> information by accountType. The real work is done
 * by a <code>DataManager</code> This class is merely a thin layer over
 * <code>DataManager</code>.
 */
public class AccountManager extends AbstractMultiDataManager
{
	public static final String ADMIN = "admin";

	private String adminID = ADMIN;

	public AccountManager()
	{

	}

	public void setAdminAccountID(String id)
	{
		adminID = id;
	}

	public boolean hasAccount(String type, String username)
		throws DataStoreException
	{
		return hasKey(type, username);
	}

	public boolean hasAdminAccount(String username)
		throws DataStoreException
	{
		return hasKey(adminID, username);
	}

	public synchronized void saveAccount(Account acc)
		throws DataStoreException
	{
		putObject(acc.getType(), acc.getUsername(), acc);
	}

	public synchronized Account getAccount(String type, String username)
		throws DataStoreException
	{
		return (Account)getObject(type, username);
	}

	public boolean hasAccountWithType(String username, String type)
		throws DataStoreException
	{
		return (getAccount(type, username)!=null);
	}
}
