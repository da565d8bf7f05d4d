/*
 * Holds the text following FOREIGN KEY in a table constraint, with version bounds from DBObject.
 */
package com.bralavik.core.db;

public class FKDefinition extends DBObject
{
	public String definition;

	public FKDefinition(String definition)
	{
		this.definition = definition;
	}

	public String getSqlDefinition()
	{
		String sql = "FOREIGN KEY ";
		sql += definition;
		return sql;
	}
}
