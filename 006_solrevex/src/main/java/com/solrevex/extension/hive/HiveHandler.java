/*
 * Opens JDBC connections to a Hive server and runs metadata and user queries over them.
 * Connections come from DriverManager once the Hive driver is available, and connect attempts and
 * timed queries run on a shared cached thread pool so the caller can stop waiting after a timeout.
 * getDatabases, getTables and getAttributes share one pattern: checkConnection reconnects if
 * needed, a per-instance cache is checked, and on a miss a double-checked block under the instance
 * monitor runs a query through runQuery while holding queryLock, then stores a copy of the rows.
 * SQL errors are mapped to message keys and shortened messages for UserError and
 * OperatorException.
 */
package com.solrevex.extension.hive;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.solrevex.ProcessStateListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.hive.HiveConnection;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hive.jdbc.HiveDriver;

/**
 * Class encapsulating operations to a Hive warehouse.
 *
 */
public class HiveHandler {
	/**
	 * Loaded by name in getHiveConnection and reported in the driver-not-found error.
	 */
	public static final String HIVE_JDBC_DRIVER_CLASS = "org.apache.hive.jdbc.HiveDriver";
	/**
	 * Used only to ask DriverManager whether some driver accepts Hive URLs, not to build
	 * connection URLs.
	 */
	public static final String HIVE_JDBC_URL_PREFIX = "jdbc:hive2://";
	public static final String DEFAULT_HIVE_USER = "hive";
    public static final String DEFAULT_DATABASE = "default";
    /**
     * Same key as the integer setting registered by the plugin initializer; read by
     * getMetadataTimeout.
     */
    public static final String PROPERTY_METADATA_TIMEOUT = "solrevex.hive.connection.timeout";
    /**
     * Fallback when the timeout setting is missing, not a number or not positive.
     */
    public static final int DEFAULT_METADATA_TIMEOUT = 20;
    
    /**
     * Used when a result column's type name cannot be read from the metadata.
     */
    public static final int DEFAULT_ATTRIBUTE_TYPE = Ontology.NUMERICAL;
    public static final int DEFAULT_MAX_FETCH_SIZE = 1000000;
    /**
     * SQL state checked after getDriver to decide whether to register the driver by hand.
     */
    private static final String SQL_STATE_NO_SUITABLE_DRIVER_FOUND = "08001";
    
    
	private static Logger log = LogService.getRoot();
	/**
	 * Held around the statements run by the metadata and query-attribute methods so that they do
	 * not use the shared connection concurrently.
	 */
	private final Object queryLock = new Object();
    /**
     * Static pool shared by every handler; it runs connect attempts and timed queries so the
     * waiting thread can give up after the timeout.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
	
	/**
	 * Set by getConnectedHiveHandler or checkConnection and set to null by a successful
	 * closeConnection, which makes the next checkConnection reconnect.
	 */
	private Connection connection;
	private HiveConnection hiveConnection;
	
	// Client Caches
    private volatile List<String> databaseCache = null;
    /**
     * Database name to table names, and below, table name to attributes; entries are added only on
     * a miss and dropped all together by clearCache.
     */
    private volatile Map<String, List<String>> tableNameCache = Maps.newHashMap();
    private volatile Map<TableName, List<Attribute>> attributeCache = Maps.newHashMap();
   
    
    // HIVE SQL Error key mapping
    private static final String SQL_ERROR_MESSAGE_KEY_PREFIX = "hive.sql_error";
    /**
     * Substrings of Hive error messages mapped to message-key suffixes; both lookup methods match
     * them case-insensitively.
     */
    private static final Map<String,String> SqlErrorMessageKeyMap = ImmutableMap.of(
    		"Table not found", "table_not_found",
    		"Query was cancelled", "statement_cancel",
    		"Database does not exists", "database_not_found");
    
    /**
     * Longer error messages are cut to this length and given a trailing " . . . ".
     */
    public static final int MAX_MESSAGE_LENGTH = 300;
    
	/**
	 * Stores the settings only; checkConnection opens the connection on first use.
	 */
	public HiveHandler(HiveConnection hiveConnection) {
		this.hiveConnection = hiveConnection;
	}
	
	/**
	 * Returns null after closeConnection until some method reconnects.
	 */
	public Connection getConnection() {
		return connection;
	}
	
	/**
	 * Builds a handler and connects it at once, turning a missing driver or failed connect into a
	 * UserError for the operator; a timeout comes out as the UserError thrown by
	 * getHiveConnection.
	 */
	public static HiveHandler getConnectedHiveHandler(Operator operator, HiveConnection hiveConnection) throws UserError {
		HiveHandler hive = new HiveHandler(hiveConnection);
		try {
			hive.connection = getHiveConnection(hiveConnection);
			return hive;
		} catch (ClassNotFoundException e) {
			log.warning("Could not load Hive JDBC driver: " + HIVE_JDBC_DRIVER_CLASS);
			throw new UserError(operator, e, "hive.hive_error_drivernotfound", HIVE_JDBC_DRIVER_CLASS, e.getLocalizedMessage());
		} catch (SQLException e) {
			log.warning("Could not connect to hive: " + e.getLocalizedMessage());
			throw new UserError(operator, e, "hive.hive_error_connection", hiveConnection.getName());
		}
		
	}
	
	/**
	 * This method connects to database using hive
	 * driver and return connection.
	 */
	public static Connection getHiveConnection(HiveConnection hiveConnection) throws ClassNotFoundException,
			SQLException, UserError {
		Objects.requireNonNull(hiveConnection);
		return getHiveConnection(hiveConnection.getUrl(), hiveConnection.getUsername(), hiveConnection.getPassword());
	}
	
	/**
	 * This method connects to database using hive driver
	 * and return connection, waiting at most the metadata timeout.
	 * @param url url
	 * @param user username
	 * @param password password
	 */
	public static Connection getHiveConnection(final String url, final String user, final String password)
			throws ClassNotFoundException, SQLException, UserError {
		try {
			// Loading the class lets the driver register itself; getDriver then checks that
			// DriverManager accepts a Hive URL.
			Class.forName(HIVE_JDBC_DRIVER_CLASS);
			DriverManager.getDriver(HIVE_JDBC_URL_PREFIX);
			log.fine("Hive JDBC Driver loaded.");
		} catch (SQLException e) {
			// If no registered driver accepts the URL (state 08001), the driver is registered by
			// hand and probed again; any other SQL failure is passed on.
			if (SQL_STATE_NO_SUITABLE_DRIVER_FOUND.equals(e.getSQLState())) {
				log.fine("Hive JDBC Driver registering..");
				DriverManager.registerDriver(new HiveDriver());
				log.fine("Hive JDBC Driver registered.");
				DriverManager.getDriver(HIVE_JDBC_URL_PREFIX);
				log.fine("Hive JDBC Driver loaded.");
			} else {
				throw e;
			}
		}
		
		Connection connection = null;
		int timeOutInSeconds = getMetadataTimeout();
		if (timeOutInSeconds > 0) {
			// The connect runs on the pool so the caller waits at most timeOutInSeconds; on
			// timeout the task keeps running in the background while a UserError with key
			// hive.hive_error_timeout is thrown.
			Future<Connection> connectionFuture = executorService.submit(new Callable<Connection>() {
				@Override
				public Connection call() throws SQLException, OperatorException {
					return DriverManager.getConnection(url, user, password);
				}
			});

			try {
				connection = connectionFuture.get(timeOutInSeconds, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				// An SQLException from the connect attempt is rethrown unchanged, so callers
				// handle it like a direct failure; other causes are wrapped unchecked.
				Throwable cause = e.getCause();
				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				} else {
					throw new RuntimeException(cause);
				}
			} catch (TimeoutException e) {
				throw new UserError(null, e, "hive.hive_error_timeout");
			}
		} else {
			connection = DriverManager.getConnection(url, user, password);
		}
		log.fine("Connected");
		return connection;
	}
	

	/**
	 * Checks Hive connection and reconnects if necessary
	 * @return true if connection established
	 */
	private boolean checkConnection() throws UserError {
		try {
			// Reconnects only when a HiveConnection is known and the connection is missing or
			// closed; without a HiveConnection the result depends on whether a connection is
			// already set.
			if (hiveConnection != null && (connection == null || connection.isClosed())) {
				log.fine("connection was null or closed, reconnecting");
				connection = getHiveConnection(hiveConnection);
			}
		} catch (ClassNotFoundException | SQLException e) {
			log.severe("Could not reconnect to Hive: " + e.getLocalizedMessage());
			throw new UserError(null, e, "hive.hive_error_connection");
		}
		// Callers take false as no connection: the getters return empty lists and runQuery throws.
		return connection != null;
	}
	
	/**
	 * Get databases
	 * @return list of databases
	 */
	public List<String> getDatabases() throws OperatorException {
		log.fine("Retrieving databases for " + hiveConnection);
		// First read without locking; databaseCache is volatile and is read again inside the
		// synchronized block, so two threads that both miss run the query once.
		List<String> databases = databaseCache;
		if (checkConnection()) {
			if (databases == null) {
				synchronized (this) {
					databases = databaseCache;
					if (databases == null) {
						ResultSet rs = null;
						try {
							databases = Lists.newArrayList();
							synchronized (queryLock) {
								rs = runQuery("show databases", getMetadataTimeout());
							}
							while (rs.next()) {
								databases.add(rs.getString(1));
							}
							log.fine(Arrays.deepToString(databases.toArray()));
							// Stored sorted with the default database first, e.g. [sales, default,
							// archive] becomes [default, archive, sales]; on this call the caller
							// gets the rows in the order read.
							databaseCache = Lists.newArrayList(sortListWithDefaultFirst(databases,
									HiveHandler.DEFAULT_DATABASE));
						} catch (SQLException e) {
							log.severe(e.getLocalizedMessage());
						} finally {
							close(rs);
							// The connection is closed after each metadata query; checkConnection
							// opens a new one on the next call.
							closeConnection();
						}
					}
				}
			}
		} else {
			databases = Lists.newArrayList();
		}
		return databases;
	}
	
	/**
	 * Get tables
	 * @param database name
	 * @return list of tables
	 */
	public List<String> getTables(String database) throws OperatorException {
		log.fine("Retrieving tables for: " + database + "(" + hiveConnection + ")");
		// Read without the lock; on a miss the lookup is repeated under the instance monitor
		// before querying.
		List<String> tables = tableNameCache.get(database);
		if (checkConnection()) {
			if (tables == null) {
				synchronized (this) {
					tables = tableNameCache.get(database);
					if (tables == null) {
						tables = Lists.newArrayList();
						String query = "SHOW TABLES IN " + database;
						ResultSet rs = null;
						try {
							synchronized (queryLock) {
								rs = runQuery(query, getMetadataTimeout());
							}
							while (rs.next()) {
								tables.add(rs.getString(1));
							}
							log.fine(Arrays.deepToString(tables.toArray()));
							tableNameCache.put(database, Lists.newArrayList(tables));
						} catch (UserError e) {
							throw e;
						} catch (OperatorException e) {
							throw new OperatorException("Error retrieving Hive tables list for database: " + database,
									e);
						} catch (SQLException e) {
							throw new OperatorException(getMessageKeyForSqlError(e), e,
									extractMessageFromSqlError(e));
						} finally {
							close(rs);
							closeConnection();
						}
					}
				}
			}
		} else {
			tables = Lists.newArrayList();
		}
		return tables;
	}
	
	/**
	 * Reads column names and types from DESCRIBE and maps each type with
	 * convertHiveAttributeToSolreVexAttribute; unlike the other metadata getters this one leaves
	 * the connection open afterwards.
	 */
	public List<Attribute> getAttributes(TableName tableName) throws OperatorException, SQLException {
		log.fine("Retrieving attributes for: " + tableName);
		List<Attribute> attributes = attributeCache.get(tableName);
		if (checkConnection()) {
			if (attributes == null) {
				synchronized (this) {
					attributes = attributeCache.get(tableName);
					if (attributes == null) {
						attributes = Lists.newArrayList();

						ResultSet rs = null;
						String query = "DESCRIBE " + tableName;
						try {
							synchronized (queryLock) {
								rs = runQuery(query, getMetadataTimeout());
							}
							while (rs.next()) {
								String nameStr = rs.getString(1);
								String typeStr = rs.getString(2);
								// Reading stops at the first row with a null or empty name; rows
								// after it are not turned into attributes.
								if (Strings.isNullOrEmpty(nameStr)) {
									// '#' for comment found
									break;
								}
								nameStr = nameStr.trim();
								typeStr = typeStr.trim();

								// A name cell containing "does not exist" is treated as an error
								// row; the OperatorException is wrapped with the table name by the
								// catch below.
								if (nameStr.contains("does not exist")) {
									rs.close();
									throw new OperatorException("Attribute: " + nameStr);
								}

								int type = convertHiveAttributeToSolreVexAttribute(typeStr);
								Attribute attr = AttributeFactory.createAttribute(nameStr, type);

								attributes.add(attr);
							}
							log.fine(Arrays.deepToString(attributes.toArray()));
							attributeCache.put(tableName, Lists.newArrayList(attributes));
						} catch (UserError e) {
							throw e;
						} catch (OperatorException e) {
							// A ProcessStoppedException from runQuery after an interrupt gives an
							// empty, uncached list instead of an error.
							if (!(e instanceof ProcessStoppedException)) {
								throw new OperatorException("Error retrieving attributes for table: " + tableName, e);
							} else {
								attributes = Lists.newArrayList();
							}
						} finally {
							close(rs);
						}
					}
				}
			}
		} else {
			attributes = Lists.newArrayList();
		}
		return attributes;
	}
	
	@SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION",
	  	    justification = "objects are closed properly in finally block")
	public List<Attribute> getQueryAttributes(String query) throws OperatorException {
		List<Attribute> attributes = Lists.newArrayList();
		if (checkConnection()) {
			synchronized (queryLock) {
				ResultSet rs = null;
				Statement st = null;
				try {
					// The wrapped query needs an alias as a derived table; LIMIT 0 lets Hive
					// return column metadata without rows.
					String subselect = "c64gwdu7g8d";
					st = connection.createStatement();
					rs = st.executeQuery("select * from (" + query + ") " + subselect + " limit 0");
					// The ResultSet overload calls checkConnection and takes queryLock again; both
					// succeed because the connection is open and Java monitors are reentrant.
					return getQueryAttributes(rs);
				} catch (SQLException e) {
					throw new UserError(null, e, getMessageKeyForSqlError(e), extractMessageFromSqlError(e));
				} finally {
					close(rs, st);
					closeConnection();
				}
			}
		}
		// Reached when checkConnection reports no connection, giving an empty list.
		return attributes;
	}

	public List<Attribute> getQueryAttributes(ResultSet resultSet) throws OperatorException {
		List<Attribute> attributes = Lists.newArrayList();
		if (checkConnection()) {
			synchronized (queryLock) {
				ResultSetMetaData metadata;
				try {
					metadata = resultSet.getMetaData();
					// JDBC columns are numbered from 1, so the loop runs from 1 to the column
					// count.
					for (int i = 1; i < metadata.getColumnCount() + 1; i++) {
						String name = metadata.getColumnLabel(i);
						// Remove tablename from column
						if (name.indexOf(".") > -1) {
							name = name.split("[.]")[1];
						}
						int type = DEFAULT_ATTRIBUTE_TYPE;
						try {
							type = convertHiveAttributeToSolreVexAttribute(metadata.getColumnTypeName(i));
						} catch (SQLException e) {
							log.warning("Error determining type for column: " + name + ", using default. "
									+ e.getMessage());
						}
						Attribute attribute = AttributeFactory.createAttribute(name, type);
						attributes.add(attribute);
					}
				} catch (SQLException e) {
					throw new UserError(null, e, getMessageKeyForSqlError(e), extractMessageFromSqlError(e));
				}
			}
			log.fine(Arrays.deepToString(attributes.toArray()));
		}
		return attributes;
	}
	
	/**
	 * Maps a Hive type by its leading letters: integer types and decimal give INTEGER, double and
	 * float give REAL, and anything else, such as string, boolean or timestamp, gives NOMINAL.
	 * Example: "decimal(10,2)" yields "decimal" and so INTEGER.
	 */
	public static int convertHiveAttributeToSolreVexAttribute(String typeParam) {
		int type;
		switch (getMainType(typeParam).toLowerCase()) {			
			case "bigint":
			case "int":
			case "smallint":
			case "tinyint":
			case "decimal":
				type = Ontology.INTEGER;
				break;
			case "double":
			case "float":
				type = Ontology.REAL;
				break;
			default:
				type = Ontology.NOMINAL;
				break;
		}
		return type;
	}
	
	/**
	 * Returns the leading run of letters a to z, tested on the lower-cased trimmed text but cut
	 * from the given string; "array<int>" gives "array" and "varchar(20)" gives "varchar".
	 */
	private static String getMainType(String type) {
		int i = 0;
		String t = type.toLowerCase().trim();
		while ((i < t.length()) && (t.charAt(i) >= 'a') && (t.charAt(i) <= 'z')) {
			i++;
		}
		return type.substring(0, i);
	}
	
	/**
	 * The overloads pass -1 for no timeout and null for no operator, in which case no cancel
	 * listener is attached.
	 */
	public ResultSet runQuery(final String query) throws OperatorException,
			SQLException {
		return runQuery(query, -1, null);
	}

	public ResultSet runQuery(final String query, long timeoutInSeconds)
			throws OperatorException, SQLException {
		return runQuery(query, timeoutInSeconds, null);
	}
	
	public ResultSet runQuery(final String query, final Operator operator) throws OperatorException,
			SQLException {
		return runQuery(query, -1, operator);
	}

	/**
	 * With a positive timeout the query runs on the pool and the caller waits at most that many
	 * seconds; otherwise it runs on the calling thread. The returned ResultSet is left open for
	 * the caller to close.
	 */
	public ResultSet runQuery(final String query, long timeoutInSeconds,
			final Operator operator) throws OperatorException, SQLException {
		if (checkConnection()) {
			ResultSet result = null;

			try {
				if (timeoutInSeconds > 0) {
					Future<ResultSet> queryFuture = executorService.submit(new Callable<ResultSet>() {
						@Override
						public ResultSet call() throws SQLException, OperatorException {
							return doQuery(query, operator);
						}
					});

					result = queryFuture.get(timeoutInSeconds, TimeUnit.SECONDS);
				} else {
					result = doQuery(query, operator);
				}
				return result;
			} catch (InterruptedException e) {
				close(result);
				closeConnection();
				throw new ProcessStoppedException();
			} catch (ExecutionException e) {
				close(result);
				closeConnection();
				Throwable cause = e.getCause();
				if (cause instanceof OperatorException) {
					throw (OperatorException) cause;
				}
				if (cause instanceof SQLException) {
					throw (SQLException) cause;
				}
				throw new RuntimeException(cause);
			} catch (TimeoutException e) {
				close(result);
				closeConnection();
				throw new UserError(null, e, "hive.hive_error_timeout");
			} catch (SQLException se) {
				closeConnection();
				throw se;
			}
		}
		// Reached when checkConnection returns false, such as with no HiveConnection and no open
		// connection.
		throw new UserError(null, "hive.hive_error_connection", hiveConnection);
	}

	/**
     * Does a query
     */
    @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION",
     	    justification = "objects are closed on the calling side properly")
    private ResultSet doQuery(String query, Operator operator) throws SQLException {
        LogService.getRoot().fine("Hive query: " + query);
        ResultSet r = null;
        // On success the statement stays open behind its ResultSet; it is closed here only when
        // the query fails.
        Statement statement = connection.createStatement();
        try {
			if (operator != null) {
				com.solrevex.Process process = operator.getProcess();
				if (process != null) {
					// Lets a stop of the operator's process cancel this statement.
					process.addProcessStateListener(new StatementCancelListener(statement, operator));
				}
			}
        	r = statement.executeQuery(query);
        	return r;
        } catch (SQLException e) {
            log.warning("Hive query failed: " + e.getLocalizedMessage());
            close(r, statement);
            throw e;
        }
    }
	
    /**
	 * This method will sort the given list according to the natural ordering of
	 * its elements. It will then move an item to the top of the list.
	 * 
	 * @param list
	 * @param first
	 */
    private static <T extends Comparable<? super T>> List<T> sortListWithDefaultFirst(List<T> list, T first) {
		// Works on a copy so the given list is untouched; remove drops only the first equal
		// element.
		List<T> sorted = new ArrayList<T>(list);
		if (list.contains(first)) {
			sorted.remove(first);
		}
		Collections.sort(sorted);
		if (list.contains(first)) {
			sorted.add(0, first);
		}
		return sorted;
	}

    /**
     * Closes the hive connection
     */
	public void closeConnection() {
		// connection is cleared only when close succeeds; after a failed close it stays set and
		// checkConnection relies on isClosed.
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (SQLException e) {
				log.warning("Error closing connection: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Close closeables
	 */
	public static void close(AutoCloseable... closeables) {
		// A null array or null entries are skipped, and a failure closing one resource is ignored
		// so the rest are still closed.
		if (closeables != null) {
			for (AutoCloseable closeable : closeables) {
				try {
					if (closeable != null)
						closeable.close();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	/**
	 * Removes comments from query, Includes comments ONLY if -- appears within quotes
	 * as in select '--' from table. If not comments will get removed.
	 * @param query query
	 * @return query without comments
	 */
	public static String removeComments(String query) {
		if (Strings.isNullOrEmpty(query)) {
			return query;
		} else {
			// Per line in multiline mode, keeps the longest prefix of characters that start
			// neither "--" nor a quote, plus whole '...' literals with '' as an escaped quote,
			// then drops from the next "--" to line end. Example: "select '--x' from t -- note"
			// becomes "select '--x' from t".
			return query.replaceAll("(?m)^((?:(?!--|').|'(?:''|[^'])*')*)--.*$", "$1").trim();
		}
	}
	
	/**
     * Returns timeout in seconds
     */
    public static int getMetadataTimeout() {
        // Example: "45" gives 45; "0" or "-5" gives 20; a missing or non-numeric value makes
        // parseInt throw, is logged and gives 20.
        String parameterValue = ParameterService.getParameterValue(PROPERTY_METADATA_TIMEOUT);
        int timeout = DEFAULT_METADATA_TIMEOUT;
        try {
            timeout = Integer.parseInt(parameterValue);
            if (timeout <= 0) {
                timeout = DEFAULT_METADATA_TIMEOUT;
            }
        } catch (NumberFormatException e1) {
            log.warning("Invalid parameter value " + PROPERTY_METADATA_TIMEOUT + " = " + parameterValue);
        }
        return timeout;
    }
    
	/**
	 * Every map entry is tested against the lower-cased message, and when several match the last
	 * one in map order wins. Example: "Error: Table not found x" gives
	 * hive.sql_error.table_not_found; no match gives hive.sql_error.general.
	 */
	public static String getMessageKeyForSqlError(SQLException e) {
		String messageKey = "general";
		if (e != null && e.getMessage() != null) {
			for (Map.Entry<String, String> entry : SqlErrorMessageKeyMap.entrySet()) {
				if (e.getMessage().toLowerCase().indexOf(entry.getKey().toLowerCase()) > -1) {
					messageKey = entry.getValue();
				}
			}
		}
		return SQL_ERROR_MESSAGE_KEY_PREFIX + "." + messageKey;
	}

	/**
	 * The message is started at the matched key text, dropping any prefix; a key at position 0
	 * leaves it as is since the test is > 0. Example: "Compile error: Table not found x" gives
	 * "Table not found x".
	 */
	public static String extractMessageFromSqlError(SQLException e) {
		String message = "";
		if (e != null && e.getMessage() != null) {
			message = e.getMessage();
			for (String key : SqlErrorMessageKeyMap.keySet()) {
				if (e.getMessage().toLowerCase().indexOf(key.toLowerCase()) > 0) {
					message = e.getMessage().substring((e.getMessage().toLowerCase().indexOf(key.toLowerCase())),
							e.getMessage().length());
				}
			}
		}
		System.out.println(message);
		if (message.length() > MAX_MESSAGE_LENGTH) {
			message = message.substring(0, MAX_MESSAGE_LENGTH) + " . . . ";
		}
		System.out.println(message);

		return message;
	}
    
	/**
	 * Swaps in new empty maps under the monitor the getters hold while filling a cache, so it
	 * waits for any fill in progress.
	 */
	public void clearCache() {
		// clear all caches
		synchronized (this) {
			databaseCache = null;
			tableNameCache = Maps.newConcurrentMap();
			attributeCache = Maps.newConcurrentMap();
		}
	}
	
	/**
	 * Process listener that cancels the statement of a running query when the operator's process
	 * stops.
	 */
	private static class StatementCancelListener implements ProcessStateListener {

		// statement to cancel if process is stopped while statement is being
		// executed
		private Statement statement;

		private Operator operator;

        private StatementCancelListener(Statement statement, Operator operator) {
			this.statement = statement;
			this.operator = operator;
		}

		@Override
		public void started(com.solrevex.Process p) {
		}

		@Override
		public void stopped(com.solrevex.Process p) {
			if (statement != null) {
				try {
					// Cancels only while the operator is still running, from a new thread after a
					// two second pause; the listener is removed from the process in every case.
					if (operator.isRunning()) {
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(2000);
									statement.cancel();
									LogService.getRoot().log(Level.FINE, "Statement cancelled");
								} catch (SQLException sqle) {
									LogService.getRoot().log(Level.WARNING,
											"com.solrevex.tools.jdbc.DatabaseHandler.cancel_request_error");
								} catch (InterruptedException e) {
								}
							}
						};
						thread.start();
					}
				} finally {
					operator.getProcess().removeProcessStateListener(this);
				}
			}
		}

		@Override
		public void paused(com.solrevex.Process p) {
		}

		@Override
		public void resumed(com.solrevex.Process p) {
		}
	}
	
}
