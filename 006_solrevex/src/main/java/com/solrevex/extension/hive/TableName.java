package com.solrevex.extension.hive;

import java.util.Objects;

/**
 * A Hive table, qualified by its database when one is given. Its string form is the name as Hive
 * statements take it: `database`.`table`, each part quoted with backticks.
 */
public class TableName {

	private final String tableName;
	private final String database;
	private final String schema;

	/** schema: a third qualifier; the callers give none (null). */
	public TableName(String tableName, String database, String schema) {
		this.tableName = tableName;
		this.database = database;
		this.schema = schema;
	}

	public String getTableName() {
		return tableName;
	}

	public String getDatabase() {
		return database;
	}

	public String getSchema() {
		return schema;
	}

	private static String quote(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	public String toString() {
		return (database == null || database.isEmpty() ? "" : quote(database) + ".") + quote(tableName);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TableName)) {
			return false;
		}
		TableName that = (TableName) other;
		return Objects.equals(tableName, that.tableName) && Objects.equals(database, that.database)
				&& Objects.equals(schema, that.schema);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, database, schema);
	}
}
