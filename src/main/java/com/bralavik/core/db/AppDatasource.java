/*
 * Reads and writes single rows of the table described by AppDetails, keyed by appId, on a database
 * the caller opens and passes in. Insert and update stamp the timestamps on the passed object
 * before converting it to column values. SQL errors are logged and reported as false.
 */
package com.bralavik.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bralavik.core.type.AppDetails;
import com.bralavik.core.utilType.ABBase;

import java.util.Date;

public class AppDatasource extends ABBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	private static final String APP_TABLE_NAME = AppDetails.getDbTableInfo().name;


	public void deleteApp(SQLiteDatabase database, int appId)
	{
		// Removes every row with this appId. Nothing is returned, so an id with no rows is
		// silently a no-op.
		database.delete(APP_TABLE_NAME, "appId = ?", new String[] { Integer.valueOf(appId).toString() });
	}

	/**
	 * Sets both timestamps to the same instant before building the values, so they are written
	 * with the row. The caller's object is changed. Success means SQLite returned a positive row
	 * id; a SQLiteException is logged and gives false.
	 */
	public boolean insertApp(SQLiteDatabase database, AppDetails app)
	{
		boolean success = false;

		app.date_inserted = new Date();
		app.date_updated = app.date_inserted;

		ContentValues values = app.getAsContentValues();
		try
		{
			long newId = database.insertOrThrow(APP_TABLE_NAME, null, values);
			success = newId > 0;
		}
		catch (SQLiteException ex)
		{
			logError("insertApp. there was an error executing insert sql, error:" + ex.getMessage());

		}

		return success;
	}

	/**
	 * Only date_updated is refreshed, so date_inserted keeps whatever the object held. Success
	 * needs exactly one matched row; an unknown appId gives false.
	 */
	public boolean updateApp(SQLiteDatabase database, AppDetails app)
	{
		boolean success = false;
		app.date_updated = new Date();
		ContentValues values = app.getAsContentValues();

		try
		{
			int recordsUpdated = database.update(APP_TABLE_NAME, values, "appId=?", new String[] { Integer.valueOf(app.appId).toString() });
			success = recordsUpdated==1;
		}
		catch (SQLiteException ex)
		{
			logError("updateApp. there was an error executing update sql, error:" + ex.getMessage());
		}


		return success;
	}

	/**
	 * Returns null when no row matches, since moveToFirst on an empty cursor leaves it after the
	 * last row. If several rows matched, the last one read would be returned.
	 */
	public AppDetails getApp(SQLiteDatabase database, int appId)
	{
		Cursor cursor = database.query(APP_TABLE_NAME, AppDetails.getDbTableInfo().getColumnsAsArray(), "appId=?", new String[] { "" + appId }, null, null, null);

		cursor.moveToFirst();

		AppDetails app = null;

		while (cursor.isAfterLast() == false)
		{
			app = new AppDetails(cursor);
			cursor.moveToNext();
		}

		cursor.close();

		return app;
	}

	@Override
	protected String getLogTag()
	{
		return "AppDatasource";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}
}
