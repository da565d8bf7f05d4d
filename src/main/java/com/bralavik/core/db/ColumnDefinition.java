/*
 * Describes one table column and renders it as SQL, either for CREATE TABLE or as an ALTER TABLE
 * ADD COLUMN during upgrades. Version bounds from DBObject decide when the column exists. Setters
 * return this, so definitions can be chained.
 */
package com.bralavik.core.db;

public class ColumnDefinition extends DBObject
{
	public enum ColumnType
	{
		INTEGER,
		REAL,
		TEXT,
		BLOB,
		DATE
	}

	public String name;
	public ColumnType type;
	public boolean required;
	public String defaultValue = null;
	public boolean allowNotNullOnUpgrade = false; // only allow NOT NULL if table ensures it will not contain valid data for column


	public ColumnDefinition(String name, ColumnType type, boolean required)
	{
		this.name = name;
		this.type = type;
		this.required = required;
	}

	/**
	 * The nested tests leave sql set only when the column is invalid at oldVersion and valid at
	 * newVersion. For example, availableFrom 80 with old 79 and new 81 gives ALTER TABLE. A column
	 * that leaves the range yields null.
	 */
	public String getSqlUpgrade(String tableName, int oldVersion, int newVersion)
	{
		String sql = null;
		if (isValidForDbVersion(oldVersion) == false || isValidForDbVersion(newVersion) == true)
		{
			if (isValidForDbVersion(oldVersion) == true || isValidForDbVersion(newVersion) == false)
			{
			}
			else
			{
				sql = "ALTER TABLE " + tableName + " ADD COLUMN " + getSqlDefinition(true) + ";";
			}
		}

		return sql;
	}

	/**
	 * A required TEXT column named "note" with default "it's" renders as "note TEXT NOT NULL
	 * DEFAULT 'it''s'". When forUpgrade is true, NOT NULL is written only if allowNotNullOnUpgrade
	 * is set; otherwise the column is NULL.
	 */
	public String getSqlDefinition(boolean forUpgrade)
	{
		String sql = name;
		sql += " " + getSqlColumnType();

		if (required == true && (forUpgrade == false || allowNotNullOnUpgrade == true))
		{
			sql += " NOT NULL";
		}
		else
		{
			sql += " NULL";
		}

		if (defaultValue != null)
		{
			sql += " DEFAULT ";
			// now add quotes if we're working with a string
			if (type == ColumnType.TEXT)
			{
				sql += "'" + defaultValue.replace("\'", "''") + "'";
			}
			else
			// must be numeric or a number
			{
				sql += defaultValue;
			}
		}

		return sql;
	}

	/**
	 * Stores the number as decimal text, which is written unquoted for non-TEXT columns.
	 */
	public ColumnDefinition setDefault(int value)
	{
		this.defaultValue = Integer.valueOf(value).toString();
		return this;
	}

	public ColumnDefinition setDefault(String value)
	{
		this.defaultValue = value;
		return this;
	}

	public boolean isAllowNotNullOnUpgrade()
	{
		return allowNotNullOnUpgrade;
	}

	public void setAllowNotNullOnUpgrade(boolean allowNotNullOnUpgrade)
	{
		this.allowNotNullOnUpgrade = allowNotNullOnUpgrade;
	}

	/**
	 * DATE has no SQLite type of its own here and is declared as TEXT.
	 */
	private String getSqlColumnType()
	{
		String sqlType = "";

		switch (type)
		{
			case INTEGER:
			{
				sqlType = "INTEGER";
				break;
			}
			case TEXT:
			{
				sqlType = "TEXT";
				break;
			}
			case REAL:
			{
				sqlType = "REAL";
				break;
			}
			case BLOB:
			{
				sqlType = "BLOB";
				break;
			}
			case DATE:
			{
				sqlType = "TEXT";
				break;
			}
		}
		return sqlType;
	}
}
