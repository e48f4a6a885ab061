/*
 * Reads a Hive table, or the result of a free SQL query, into an in-memory example set. Parameters
 * pick a stored HiveConnection by name, a database, and either a table or a query.
 * getGeneratedMetaData uses them to fetch column attributes ahead of execution. createExampleSet
 * opens a fresh connection, runs the query, derives the attributes and copies up to fetch-size
 * rows into a MemoryExampleTable. The HiveHandler is cached in a field between metadata calls and
 * dropped when the connection parameter changes, a reload is forced, or a run starts, so the next
 * metadata call reconnects. A concurrent set records which connection names are marked as having a
 * metadata update in progress.
 */
package com.solrevex.operator.hive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.extension.hive.TableName;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeHiveDatabase;
import com.solrevex.parameter.ParameterTypeHiveTable;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 *
 * Example source for reading hive tables and queries as example set.
 *
 */
public class HiveExampleSource extends AbstractExampleSource {

	/**
	 * The positions in this array are the values QUERY_MODE_TABLE and QUERY_MODE_QUERY, which the
	 * category parameter returns as an int.
	 */
	private static final String[] QUERY_MODES = { "table", "query" };
	private static final int QUERY_MODE_TABLE = 0;
	private static final int QUERY_MODE_QUERY = 1;

	public static final String PARAMETER_CONNECTION = "connection";
	public static final String PARAMETER_QUERY_MODE = "query mode";
	public static final String PARAMETER_QUERY = "query";
	public static final String PARAMETER_DATABASE = "database";
	public static final String PARAMETER_TABLE = "table name";
	public static final String PARAMETER_FETCH_SIZE = "fetch size";

	/**
	 * Progress is checked every 10000 rows and logged only if more than 2000 ms have passed since
	 * the last progress line.
	 */
	private static final int PROGRESS_LOG_INTERVAL = 2000;
	private static final int PROGRESS_LOG_ROW_COUNT = 10000;

	// Hive Handler
	private HiveHandler hive;

	private static Logger log = LogService.getRoot();

	/**
	 * A one-shot flag. forceReloadMetadata sets it, and the next isMetaDataCacheable call clears
	 * it and reports false that one time.
	 */
	private boolean forceReloadMetadata;

	/**
	 * A thread-safe set of connection names. startMetaDataUpdateProgress returns false when a name
	 * is already marked, so a name is registered at most once at a time.
	 */
	private Set<String> metaDataUpdateInProgress = Sets.newConcurrentHashSet();

	public HiveExampleSource(OperatorDescription description) {
		super(description);
	}

	@Override
	protected boolean isMetaDataCacheable() {
		if (forceReloadMetadata) {
			forceReloadMetadata = false;
			return false;
		}
		return true;
	}

	public void forceReloadMetadata() {
		// Dropping the handler makes the next getGeneratedMetaData call reconnect through
		// getHiveHandler.
		hive = null;
		forceReloadMetadata = true;
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() throws OperatorException {
		ExampleSetMetaData metaData = new ExampleSetMetaData();

		TableName tableName = null;

		try {
			String connection = null;
			try {
				connection = this.getParameterAsString(HiveExampleSource.PARAMETER_CONNECTION);
			} catch (UndefinedParameterError e) {
				// Empty block. GUI shows error for missing parameter
			}

			// Without a connection name the metadata stays empty instead of failing.
			if (!Strings.isNullOrEmpty(connection)) {
				if (hive == null) {
					// hive is null when not yet initialized or connection has changed.
					// getHiveHandler() reinitializes hive
					hive = getHiveHandler();
				}

				log.finer("Generating metadata for: " + getSelectedTableName()
				);

				List<Attribute> attributes = Lists.newArrayList();

				// In table mode the attributes come from the table schema, and in query mode from
				// the query itself. An empty table name or query leaves the list empty.
				switch (getParameterAsInt(HiveExampleSource.PARAMETER_QUERY_MODE)) {
					case QUERY_MODE_TABLE:
						tableName = getSelectedTableName();
						if (tableName != null && !Strings.isNullOrEmpty(tableName.getTableName())) {
							// in table mode always fetch attributes directly if table name is specified
							attributes = this.hive.getAttributes(tableName);
						}
						break;

					case QUERY_MODE_QUERY:
						String query = null;
						// Comments are stripped first, so a query made only of comments counts as
						// empty.
						query = HiveHandler.removeComments(getTrimmedQueryParameter());

						if (!Strings.isNullOrEmpty(query)) {
							// in query mode always fetch attributes directly if the query is defined
							attributes = this.hive.getQueryAttributes(query);
						}
						break;

					default:
						throw new IllegalStateException("Undefined query type");
				}
				for (Attribute attribute : attributes) {
					metaData.addAttribute(new AttributeMetaData(attribute));
				}
			}
		} catch (SQLException e) {
			// Only a table-mode lookup turns the SQL failure into an error. In query mode, or with
			// no table, the empty metadata is returned.
			if (tableName != null) {
				throw new OperatorException("Table not found: " + tableName);
			}
		}
		return metaData;
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		// Always reconnects, so a run does not reuse the handler cached by metadata generation.
		HiveHandler hive = this.getHiveHandler(true);
		// Clearing the field makes the next metadata pass open its own connection instead of
		// reusing this one, which is closed at the end of the run.
		this.hive = null;
		ResultSet rs = null;

		String query = getQuery();

		// Checks the query after comment removal. The connection just opened is closed before the
		// missing-parameter error is raised.
		if (QUERY_MODE_QUERY == getParameterAsInt(HiveExampleSource.PARAMETER_QUERY_MODE)
				&& Strings.isNullOrEmpty(HiveHandler.removeComments(getTrimmedQueryParameter()))) {
			hive.closeConnection();
			throw new UndefinedParameterError(PARAMETER_QUERY, this);
		}

		try {
			rs = hive.runQuery(query, this);

			this.checkForStop();
		} catch (SQLException e) {
			hive.closeConnection();
			// Make sure to be cancelable
			if (e.getMessage() != null) {
				// A cancelled query arrives as an SQLException with this text. Mapping it to
				// ProcessStoppedException ends the run as a stop rather than as a query error.
				if (e.getMessage().indexOf("Query was cancelled") > -1) {
					throw new ProcessStoppedException(this);
				}
			}
			throw new UserError(this, e, HiveHandler.getMessageKeyForSqlError(e),
					HiveHandler.extractMessageFromSqlError(e)
			);
		}

		List<Attribute> attributes = Lists.newArrayList();

		switch (getParameterAsInt(HiveExampleSource.PARAMETER_QUERY_MODE)) {
			case QUERY_MODE_TABLE:
				// If the table schema can't be read, the run fails with an error.
				try {
					// Table mode reads column types with a separate schema call, so the open
					// result set must also be closed here if that call fails.
					attributes = hive.getAttributes(getSelectedTableName());
				} catch (SQLException e) {
					HiveHandler.close(rs);
					hive.closeConnection();
					throw new UserError(this, e, HiveHandler.getMessageKeyForSqlError(e),
							HiveHandler.extractMessageFromSqlError(e)
					);
				}
				break;

			case QUERY_MODE_QUERY:
				// Query mode derives the attributes from the result set itself.
				attributes = hive.getQueryAttributes(rs);
				break;

			default:
				throw new IllegalStateException("Undefined query type");
		}

		// The attributes must follow the result set's column order, because getExampleTable reads
		// column i+1 for attribute i.
		ExampleTable exampleTable = getExampleTable(rs, attributes);

		HiveHandler.close(rs);
		hive.closeConnection();

		return exampleTable.createExampleSet();
	}

	public TableName getSelectedTableName() {
		try {
			// Returns null for an empty or unset table name. The database parameter is passed
			// through as it is.
			if (Strings.isNullOrEmpty(this.getParameterAsString(PARAMETER_TABLE))) {
				return null;
			} else {
				return new TableName(this.getParameterAsString(PARAMETER_TABLE),
						this.getParameterAsString(PARAMETER_DATABASE), null
				);
			}
		} catch (UndefinedParameterError e) {
			return null;
		}
	}

	/**
	 * Returns the query string in tableName mode with the given table name or in
	 * Query mode the string provided by the parameter.
	 */
	private String getQuery() throws UndefinedParameterError {
		String query = null;
		switch (getParameterAsInt(HiveExampleSource.PARAMETER_QUERY_MODE)) {
			case QUERY_MODE_TABLE:
				TableName tableName = getSelectedTableName();
				// The query text relies on TableName's string form for the table reference.
				query = "SELECT * FROM " + tableName;
				break;

			case QUERY_MODE_QUERY:
				query = getTrimmedQueryParameter();
				break;

			default:
				throw new IllegalStateException("Undefined query type");
		}

		return query;

	}

	/**
	 * Returns a trimmed version of the user-specified query
	 *
	 * @throws UndefinedParameterError
	 */
	private String getTrimmedQueryParameter() throws UndefinedParameterError {
		String query;
		query = this.getParameterAsString(PARAMETER_QUERY);
		// Only one trailing semicolon is removed after trimming. For example, " select 1; "
		// becomes "select 1", while "a;;" becomes "a;".
		query = query.trim();
		if (query.endsWith(";")) {
			//remove semicolon if last character in query
			query = query.substring(0, query.length() - 1);
		}
		return query;
	}

	/**
	 * Completes the example source with data.
	 */
	private MemoryExampleTable getExampleTable(final ResultSet rs,
											   List<Attribute> attributes) throws OperatorException {

		// Rows are stored as doubles: numbers directly, SQL NULL as NaN, date-times as epoch
		// milliseconds, and other values as the index returned by the attribute's nominal mapping.
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		int fetchSize = getParameterAsInt(HiveExampleSource.PARAMETER_FETCH_SIZE);
		int rowCount = 0;
		long startTime = System.currentTimeMillis();

		if (rs != null) {
			try {
				// The fetch-size check comes first, so the cursor does not advance past the limit.
				// A fetch size of 0 reads no rows.
				while ((rowCount < fetchSize) && (rs.next())) {
					rowCount++;
					double[] dataArray = new double[attributes.size()];
					for (int colIndex = 0; colIndex < attributes.size(); colIndex++) {
						Attribute attribute = attributes.get(colIndex);
						if (attribute.isNumerical()) {
							dataArray[colIndex] = rs.getDouble(colIndex + 1);
							// wasNull is needed because getDouble returns 0 for SQL NULL.
							if (rs.wasNull()) {
								dataArray[colIndex] = Double.NaN;
							}
						} else {
							String value = rs.getString(colIndex + 1);
							// intern strings so we reuse an existing Java representation
							if (value != null) {
								// Reads the column again and interns it, so repeated values share
								// one String instance.
								value = rs.getString(colIndex + 1).intern();
							}
							// wasNull refers to the last read of this column, so NULL gives NaN
							// for date-time and nominal attributes alike.
							if (rs.wasNull()) {
								dataArray[colIndex] = Double.NaN;
							} else {
								if (attribute.isDateTime()) {
									// Date-time columns are read again as a Timestamp and stored
									// as milliseconds since the epoch.
									dataArray[colIndex] = rs.getTimestamp(colIndex + 1).getTime();
								} else {
									dataArray[colIndex] = attribute.getMapping().mapString(value);
								}
							}
						}
					}
					DoubleArrayDataRow dr = new DoubleArrayDataRow(dataArray);
					table.addDataRow(dr);
					// Every 10000 rows the run may be stopped, and a progress line is logged if
					// more than 2000 ms have passed since the last one. For example, 10000 rows at
					// 1500 ms are not logged, but 20000 rows at 3100 ms are.
					if (rowCount % PROGRESS_LOG_ROW_COUNT == 0) {
						long elapsed = System.currentTimeMillis() - startTime;
						if (elapsed > PROGRESS_LOG_INTERVAL) {
							elapsed = 0;
							startTime = System.currentTimeMillis();
							log.info("Fetched " + rowCount + " rows so far...");
						}
						checkForStop();
					}
				}
				// Also fires when the result has exactly fetchSize rows, since no further row is
				// read to check.
				if (rowCount >= fetchSize)
					log.warning("Maximum fetch size (" + fetchSize + ") reached! " + "There could be more data in Hive.");
			} catch (ProcessStoppedException e) {
				HiveHandler.close(rs);
				throw e;
			} catch (SQLException e) {
				HiveHandler.close(rs);
				// Outside a running process (no process, or state 0 or below) the SQL error is
				// swallowed and the rows read so far are returned.
				if (isProcessRunning()) {
					throw new OperatorException(
							"Error during creating MemoryExampleSet from " + getSelectedTableName() + " - " + e.toString(),
							e);
				}
			}
		}
		return table;
	}

	public HiveHandler getHiveHandler() throws OperatorException {
		return this.getHiveHandler(false);
	}

	public HiveHandler getHiveHandler(boolean forceReloadConnection) throws OperatorException {
		// Reuses the cached handler unless there is none or a reload is forced.
		if (hive == null || forceReloadConnection) {
			String connectionName = getParameterAsString(PARAMETER_CONNECTION);
			HiveConnection hiveConnection = getHiveConnection(connectionName);
			hive = HiveHandler.getConnectedHiveHandler(this, hiveConnection);

			List<String> databases = hive.getDatabases();
			// A connection that lists no databases is treated as unusable.
			if (databases.isEmpty()) {
				throw new UserError(this, "hive.error_emptydatabase", connectionName);
			}
		}

		return hive;
	}

	/**
	 * Retrieves the connection from the configuration manager.
	 */
	private HiveConnection getHiveConnection(String connectionName) throws UserError {
		try {
			// The lookup type "hive" equals HiveConfigurator.TYPE_ID, and the process's repository
			// accessor is passed along. Lookup failures become a UserError that names the
			// connection.
			HiveConnection hiveConnection = (HiveConnection) ConfigurationManager.getInstance().lookup("hive", connectionName,
					getProcess().getRepositoryAccessor()
			);
			return hiveConnection;
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "hive.hive_error_connection", connectionName, e.getMessage());
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterTypeConfigurable connectionType = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "Hive connection",
				HiveConfigurator.TYPE_ID
		);
		connectionType.setOptional(false);
		types.add(connectionType);

		ParameterTypeHiveDatabase databaseType = new ParameterTypeHiveDatabase(PARAMETER_DATABASE, "Database name",
				true
		);
		databaseType.setDefaultValue("default");
		// Observing the connection lets the database choice follow a change of connection.
		databaseType.addObservedParameter(PARAMETER_CONNECTION);
		databaseType.setExpert(false);
		types.add(databaseType);

		ParameterType type = new ParameterTypeCategory(
				PARAMETER_QUERY_MODE,
				"Specifies whether the database query should be defined" + " directl"
						+ " or implicitely by a given table name.", QUERY_MODES, QUERY_MODE_TABLE
		);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeText(PARAMETER_QUERY,
				I18N.getGUIMessageOrNull("hive.parameter." + PARAMETER_QUERY + ".description"), TextType.SQL
		);
		// Tied to the query mode being "query". The table parameter below is tied to "table" mode
		// in the same way.
		type.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_MODE, QUERY_MODES, true, QUERY_MODE_QUERY)
		);
		type.setExpert(false);

		type.setDefaultValue(I18N.getGUIMessageOrNull("hive.parameter." + PARAMETER_QUERY + ".example"));

		types.add(type);

		ParameterTypeHiveTable tableType = new ParameterTypeHiveTable(PARAMETER_TABLE, "Database table.");
		tableType.registerDependencyCondition(
				new EqualTypeCondition(this, PARAMETER_QUERY_MODE, QUERY_MODES, true, QUERY_MODE_TABLE));
		tableType.setExpert(false);
		// The table choice observes both the database and the connection.
		tableType.addObservedParameter(PARAMETER_DATABASE);
		tableType.addObservedParameter(PARAMETER_CONNECTION);
		types.add(tableType);

		// Fetch size ranges over 0..Integer.MAX_VALUE, with a default of 1000000 rows.
		types.add(new ParameterTypeInt(PARAMETER_FETCH_SIZE, "Maximum retrieved rows", 0, Integer.MAX_VALUE, 1000000, true));

		return types;
	}

	@Override
	public void setParameter(String key, String value) {
		super.setParameter(key, value);
		if (PARAMETER_CONNECTION.equals(key)) {
			// reset the handler so the connection is reloaded on next use
			log.finest("Connection parameter changed: " + value);
			hive = null;
		}
	}

	@Override
	public int checkProperties() {
		int errors = 0;
		try {
			// Uses the untrimmed parameter. A query that is empty after comment removal adds one
			// error, with a quick fix that points at the query parameter.
			if (QUERY_MODE_QUERY == getParameterAsInt(HiveExampleSource.PARAMETER_QUERY_MODE)
					&& Strings.isNullOrEmpty(HiveHandler.removeComments(getParameterAsString(PARAMETER_QUERY)))) {
				errors++;
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), Collections
						.singletonList(new ParameterSettingQuickFix(this, PARAMETER_QUERY)), "undefined_parameter",
						(PARAMETER_QUERY).replace('_', ' ')
				));
			}
		} catch (UndefinedParameterError e) {
			// Ignore errors since they were already reported
		}
		// The count from this check is added to the errors counted by the superclass.
		return super.checkProperties() + errors;
	}

	public boolean isMetaDataUpdateInProgress(String connectionName) {
		return metaDataUpdateInProgress.contains(connectionName);
	}

	/**
	 * Returns false when the name is already marked, which lets a caller skip a parallel update.
	 */
	public boolean startMetaDataUpdateProgress(String connectionName) {
		return metaDataUpdateInProgress.add(connectionName);
	}

	public void stopMetaDataUpdateProgress(String connectionName) {
		metaDataUpdateInProgress.remove(connectionName);
	}

	private boolean isProcessRunning() {
		// A process state above 0 counts as running.
		return (getProcess() != null) && (getProcess().getProcessState() > 0);
	}
}
