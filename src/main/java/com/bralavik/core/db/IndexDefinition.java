/*
 * Describes an index over one or more columns, and builds its CREATE and DROP statements from a
 * name derived from the table and its columns.
 */
package com.bralavik.core.db;

public class IndexDefinition extends DBObject
{
	public String[] columns;

	public IndexDefinition(String[] columns)
	{
		this.columns = columns;
	}

	/**
	 * Drops when the index leaves the version range and creates when it enters it; otherwise
	 * returns null.
	 */
	public String getSqlUpgrade(String tableName, int oldVersion, int newVersion)
	{
		String sql = null;
		if (isValidForDbVersion(oldVersion) == true && isValidForDbVersion(newVersion) == false)
		{
			sql = "DROP INDEX IF EXISTS " + getIndexName(tableName);
		}
		else
			if (isValidForDbVersion(oldVersion) == false && isValidForDbVersion(newVersion) == true)
			{
				sql = getSqlDefinition(tableName);
			}

		return sql;
	}

	/**
	 * Table "app" with columns {"a","b"} gives "IND_app_a_b". Create and drop both use this name,
	 * so any change here stops older indexes from being found.
	 */
	private String getIndexName(String tableName)
	{
		String name = "IND_" + tableName + "_";
		for (int index = 0; index < columns.length; index++)
		{
			if (index > 0)
			{
				name += "_";
			}
			name += columns[index];
		}

		return name;

	}

	public String getSqlDefinition(String tableName)
	{
		String sql = "CREATE INDEX " + getIndexName(tableName) + " ON " + tableName + "(";

		for (int index = 0; index < columns.length; index++)
		{
			if (index > 0)
			{
				sql += ",";
			}
			sql += columns[index];
		}

		sql += ");";

		return sql;
	}
}
