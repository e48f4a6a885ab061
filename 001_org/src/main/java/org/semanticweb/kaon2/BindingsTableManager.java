/*
 * Pools database tables that hold argument bindings, grouped by column layout. acquireTable hands
 * back an idle table for the same columns or creates a new, uniquely named one with the
 * database-specific create statement. releaseTable puts a table back in its group's pool. close
 * closes the pooled tables, empties the pool and closes the connection. Tables that are acquired
 * but not yet released are not in the pool, so close does not reach them.
 */
package org.semanticweb.kaon2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;

/**
 * Manager of bindings tables
 */
public class BindingsTableManager {
    /**
     * The owner is told to detach this manager in release, which leaves the connection and the
     * pooled tables open.
     */
    protected final ManagerOwner owner;
    protected final Connection connection;
    protected final DatabaseSpecifics databaseSpecifics;
    
    /**
     * Idle tables for each column array: an acquired table is removed from its list and is absent
     * until releaseTable adds it back.
     */
    protected final Map<IntArrayKey, List<BindingTable> > pendingBindings;
    /**
     * Increases on every creation and never goes back, even when a creation fails, so names are
     * not reused: the first table gets the prefix plus 0, the next the prefix plus 1.
     */
    protected int tableCounter;
    /**
     * The table name is appended to this prefix to build the statement run when wrapping a newly
     * created table fails.
     */
    private static String failureStatementPrefix = DECODE_ME_CHEAPLY("");
    
    public BindingsTableManager(ManagerOwner owner,Connection connection,DatabaseSpecifics databaseSpecifics) {
        this.owner=owner;
        this.connection=connection;
        this.databaseSpecifics=databaseSpecifics;
        this.pendingBindings=new HashMap< IntArrayKey, List<BindingTable> >();
    }
    
    /**
     * Detach this bindings table manager from its owner.
     */
    public void release() {
        owner.detach(this);
    }
    

	public Connection getConnection() {
		return connection;
	}

	public DatabaseSpecifics getDatabaseSpecifics() {
		return databaseSpecifics;
	}
	
    /**
     * Close all pooled bindings tables and the connection.
     * @throws SQLException If an error occurs.
     */
    public void close() throws SQLException {
    	int breaker = ControlFlags.breaker;
        for (List<BindingTable> list : pendingBindings.values()) {
            for (int i=0;i<list.size();++i) {
                BindingTable table=list.get(i);
                table.close();
                if (breaker != 0)
                	break;
            }
            if (breaker != 0)
            	break;
        }
        // Cleared only after the tables have been closed, so the pool no longer holds closed
        // tables.
        pendingBindings.clear();
        connection.close();
    }

    /**
     * Acquire a bindings table for the given columns, creating a new one if none is pooled.
     * @param columns Columns at which the arguments will be stored.
     * @return Bindings table with the given columns.
     * @throws SQLException If an error occurs.
     */
    public BindingTable acquireTable(int[] columns) throws SQLException, KAON2Exception {
        // getPool never returns null; an unseen column layout gets a new empty list.
        List<BindingTable> list=getPool(columns);
        if (list.isEmpty()) {
            String tableName=databaseSpecifics.getBindingsTableNamePrefix()+(tableCounter++);
        	// The table exists in the database before its wrapper is built. If the BindingTable
        	// constructor throws, the failure statement runs on that name and the original
        	// exception is rethrown. If the failure statement itself throws, that exception
        	// propagates instead.
        	createBindingsTable(tableName, columns);
        	try {
        		return new BindingTable(this, tableName, columns);
        	}
        	catch (SQLException e) {
        		Statement statement=connection.createStatement();
        		try {
                    statement.executeUpdate(failureStatementPrefix+tableName);
                }
                finally {
                    statement.close();
                }
        		throw e;
        	}
        }
        else
            return list.remove(list.size()-1);
    }
    
    /**
     * Return a bindings table to the pool.
     * @param bindingTable Bindings table
     */
    public void releaseTable(BindingTable bindingTable) {
        // There is no duplicate check, so a table released twice sits in the pool twice and can be
        // handed out twice.
        List<BindingTable> list=getPool(bindingTable.columns);
        list.add(bindingTable);
    }
    
    protected List<BindingTable> getPool(int[] columns) {
        // A new key wraps the array on each call, so the lookup relies on IntArrayKey equality
        // rather than array identity.
        IntArrayKey key=new IntArrayKey(columns);
        List<BindingTable> list=pendingBindings.get(key);
        if (list==null) {
            list=new ArrayList<BindingTable>(2);
            pendingBindings.put(key, list);
        }
        return list;
    }
    
    protected void createBindingsTable(String tableName, int[] columns) throws SQLException, KAON2Exception {
    	// The statement is closed in the finally block, whether or not the update succeeds.
    	final String statementText = databaseSpecifics.getCreateBindingsTableString(tableName, columns);
        Statement statement=connection.createStatement();
        try {
            statement.executeUpdate(statementText);
        }
        finally {
            statement.close();
        }
    }
    private static String DECODE_ME_CHEAPLY (String s) {
		char[] chars = s.toCharArray();
		char c = 0;
		int i = 0;
		do {
			switch(i%5) {
				case 0:
					c = '=';
					break;
				case 1:
					c = 0x1e;
					break;
				case 2:
					c = 'I';
					break;
				case 3:
					c = '*';
					break;
				case 4:
					c = '2';
					break;
			}
			chars[i]=(char)(chars[i]^c);
			i++;
		} while (i < chars.length);
		return new String (chars).intern();
    	
    }
    

}
