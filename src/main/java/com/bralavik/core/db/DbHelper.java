/*
 * Supplies the app's database name, version and table list to DbHelperBase, which does the
 * creating and upgrading. getDbHelper hands out one shared instance.
 */
package com.bralavik.core.db;

import android.content.Context;

import com.bralavik.core.type.AppDetails;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ProtoItem;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;

import java.util.ArrayList;

public class DbHelper extends DbHelperBase
{

	private static final boolean DEBUG_LOGGING_ENABLED = true;

	private static final String DATABASE_NAME = "bralavik.db";
	// IMPORTANT. always increment database version. it will trigger an upgrade scenario
	public static final int DATABASE_VERSION = 81;

	/**
	 * While false, upgrades alter tables in place instead of dropping and recreating them.
	 */
	private static final boolean FORCE_DB_RECREATE = false;

	private static DbHelper sDbHelper;

	/**
	 * Holds the application context rather than the caller's, so the shared instance keeps no
	 * shorter-lived context alive.
	 */
	public static synchronized DbHelper getDbHelper(Context context)
	{
		if (sDbHelper == null)
		{
			sDbHelper = new DbHelper(context.getApplicationContext());
		}
		return sDbHelper;
	}

	public DbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}


	@Override
	protected boolean forceDbRecreate()
	{
		return FORCE_DB_RECREATE;
	}

	@Override
	protected String getLogTag()
	{
		return "DbHelper";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}

	/**
	 * Order matters: onCreate creates tables in this order, while a forced recreate drops them in
	 * reverse. Referenced tables should therefore come before the tables that point to them.
	 */
	@Override
	protected ArrayList<TableDefinition> getDbTables()
	{
		ArrayList<TableDefinition> dbTables = new ArrayList<TableDefinition>();
		dbTables.add(AppDetails.getDbTableInfo());
		dbTables.add(ScreenDetails.getDbTableInfo());
		dbTables.add(ProtoComponent.getDbTableInfo());
		dbTables.add(ProtoItem.getDbTableInfo());
		dbTables.add(ScreenMeta.getDbTableInfo());
		return dbTables;
	}

}
