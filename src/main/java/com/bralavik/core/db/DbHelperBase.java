/*
 * Drives schema setup from TableDefinition objects supplied by a subclass through getDbTables.
 * onCreate runs each table's create statements in list order. onUpgrade either drops and recreates
 * everything, when forceDbRecreate is true, or runs each table's upgrade statements for the
 * version step. onOpen turns on foreign key checks for writable connections.
 */
package com.bralavik.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

/**
 * Class designed to provide a boiler plate SQLiteOpenHelper with auto features built in such as
 * generating tables, indexes, and columns
 * 
 */
public abstract class DbHelperBase extends SQLiteOpenHelper
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	protected boolean forceDbRecreate()
	{
		return false;
	}

	public DbHelperBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	/**
	 * Called on each create and upgrade, so subclasses may build a fresh list every time.
	 */
	protected abstract ArrayList<TableDefinition> getDbTables();

	/**
	 * Any failing statement throws out of this method and stops the remaining ones.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		ArrayList<TableDefinition> tables = getDbTables();
		for (int index = 0; index < tables.size(); index++)
		{
			ArrayList<String> sqls = tables.get(index).getCreateSqls();
			for (int sqlsIndex = 0; sqlsIndex < sqls.size(); sqlsIndex++)
			{
				logMsg("onCreate.Going to execute " + sqls.get(sqlsIndex));
				database.execSQL(sqls.get(sqlsIndex));
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		logMsg("onUpgrade: going to upgrade from " + oldVersion + " to " + newVersion);
		// Recreating loses all stored rows, since every table is dropped before onCreate runs.
		if (forceDbRecreate() == true)
		{
			ArrayList<TableDefinition> tables = getDbTables();
			for (int index = tables.size() - 1; index >= 0; index--)
			{
				// Only tables that existed at oldVersion are dropped, because a plain "drop table"
				// fails for a missing table.
				if (tables.get(index).isValidForDbVersion(oldVersion) == true)
				{
					database.execSQL("drop table " + tables.get(index).name + ";");
				}
			}

			onCreate(database);
		}
		else
		{
			ArrayList<TableDefinition> tables = getDbTables();
			for (int index = 0; index < tables.size(); index++)
			{
				// Each table works out from its own definitions which statements take it from
				// oldVersion to newVersion.
				ArrayList<String> sqls = tables.get(index).getUpgradeSqls(oldVersion, newVersion);
				for (int sqlsIndex = 0; sqlsIndex < sqls.size(); sqlsIndex++)
				{
					logMsg("onUpgrade.Going to execute " + sqls.get(sqlsIndex));
					database.execSQL(sqls.get(sqlsIndex));
				}
			}
		}
	}

	/**
	 * SQLite leaves foreign key checks off by default and sets them per connection, so they are
	 * enabled on each open. A read-only connection is skipped.
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);

		if (db.isReadOnly() == false)
		{
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	protected String getLogTag()
	{
		return "DbHelperBase";
	}

	/**
	 * Debug messages are written only as far as isLoggingEnabled allows, while warnings and errors
	 * are always passed on.
	 */
	private void logMsg(String msg)
	{
		Utils.logMsg(getLogTag(), msg, isLoggingEnabled());
	}

	protected void logWarning(String msg)
	{
		Utils.logWarning(getLogTag(), msg);
	}

	protected void logError(String msg)
	{
		Utils.logError(getLogTag(), msg);
	}

	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}
}
