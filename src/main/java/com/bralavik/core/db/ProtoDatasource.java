/*
 * Stores and loads components and their items for the app id given by the configuration. Every
 * query and delete is filtered by that id. Components are written with seq set to their list
 * position, and each item is linked to the row id its component got on insert. saveProtos replaces
 * the app's whole set inside one transaction.
 */
package com.bralavik.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.type.ProtoItem;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.util.ArrayList;
import java.util.Date;

public class ProtoDatasource extends ABBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	private static final String PROTO_COMPONENT_TABLE_NAME = ProtoComponent.getDbTableInfo().name;
	private static final String PROTO_ITEM_TABLE_NAME = ProtoItem.getDbTableInfo().name;

	/**
	 * Its getAppId value scopes every statement in this class.
	 */
	private AppConfigurationBase mAppConfiguration;

	public ProtoDatasource(AppConfigurationBase appConfiguration)
	{
		this.mAppConfiguration = appConfiguration;
	}

	/**
	 * Returns the highest seq, not a row count: three components saved with seq 0, 1 and 2 give 2.
	 */
	public int getProtoComponentCount(SQLiteDatabase database)
	{
		int maxSeq = (int)DatabaseUtils.longForQuery(database,  "SELECT max(seq) from " + PROTO_COMPONENT_TABLE_NAME + " where appId=?", new String[] { "" + mAppConfiguration.getAppId() });
		return maxSeq;
	}

	/**
	 * type is lowercased before matching while title is compared as given. If several components
	 * match, each is loaded with its items, but only the last one is returned.
	 */
	public ProtoComponent getProtoComponent(SQLiteDatabase database, String title, String type)
	{
		ProtoComponent protoComponent = null;

		if(type != null)
		{
			type = type.toLowerCase();
		}
		// appId is sent as text through "" + id; that text is what the "appId=?" argument matches
		// against.
		Cursor cursor = database.query(PROTO_COMPONENT_TABLE_NAME, ProtoComponent.getDbTableInfo().getColumnsAsArray(), "appId=? AND title=? and type=?", new String[] { "" + mAppConfiguration.getAppId(), title, type }, null, null, null);

		cursor.moveToFirst();

		while (cursor.isAfterLast() == false)
		{
			protoComponent = new ProtoComponent(cursor);

			// Items are fetched with the component's own table id, which saveProtos stored as the
			// items' protoComponentId.
			Cursor cursProtoItems = database.query(PROTO_ITEM_TABLE_NAME, ProtoItem.getDbTableInfo().getColumnsAsArray(), "appId=? AND protoComponentId=?", new String[] { "" + mAppConfiguration.getAppId(), "" + protoComponent.tblId }, null, null, null);

			cursProtoItems.moveToFirst();

			while (cursProtoItems.isAfterLast() == false)
			{
				ProtoItem item;
				item = new ProtoItem(cursProtoItems);
				protoComponent.addProtoItem(item);
				cursProtoItems.moveToNext();
			}

			cursProtoItems.close();

			cursor.moveToNext();
		}

		cursor.close();
		return protoComponent;
	}

	/**
	 * All rows for the app are deleted and reinserted in one transaction. Any SQLiteException
	 * skips setTransactionSuccessful, so endTransaction in finally rolls everything back and false
	 * is returned. The passed objects get new timestamps and seq values.
	 */
	public boolean saveProtos(SQLiteDatabase database, ArrayList<ProtoComponent> protoComponents)
	{
		boolean success = false;
		try
		{
			database.beginTransaction();
			deleteAllProtosForApp(database);
			for (int index = 0; index < protoComponents.size(); index++)
			{
				ProtoComponent protoComponent = protoComponents.get(index);
				protoComponent.date_inserted = new Date();
				protoComponent.date_updated = protoComponent.date_inserted;
				// seq is the position in the list, starting at 0.
				protoComponent.seq = index;

				ContentValues contentValues = protoComponent.getAsContentValues(mAppConfiguration.getAppId());
				// The new row id becomes the parent key for this component's items and is narrowed
				// to int.
				long pProtoComponentId = database.insertOrThrow(PROTO_COMPONENT_TABLE_NAME, null, contentValues);
				for (int itemIndex = 0; itemIndex < protoComponent.protoItems.size(); itemIndex++)
				{
					ProtoItem protoItem = protoComponent.protoItems.get(itemIndex);
					protoItem.date_inserted = new Date();
					protoItem.date_updated = protoItem.date_inserted;

					ContentValues contentValuesProtoItem = protoItem.getAsContentValues(mAppConfiguration.getAppId(), (int) pProtoComponentId, itemIndex);
					database.insertOrThrow(PROTO_ITEM_TABLE_NAME, null, contentValuesProtoItem);
				}
			}
			success = true;
			database.setTransactionSuccessful();
		}
		catch (SQLiteException ex)
		{
			logError("saveProtos. there was an error executing insert sql, error:" + ex.getMessage());
		}
		finally
		{
			database.endTransaction();
		}

		return success;
	}

	/**
	 * Items are deleted before components, which keeps any foreign key from items to their
	 * components satisfied.
	 */
	public void deleteAllProtosForApp(SQLiteDatabase database)
	{
		database.delete(PROTO_ITEM_TABLE_NAME, "appId=?", new String[] {""+mAppConfiguration.getAppId()});
		database.delete(PROTO_COMPONENT_TABLE_NAME, "appId=?", new String[] {""+mAppConfiguration.getAppId()});
	}

	@Override
	protected String getLogTag()
	{
		return "ProtoDatasource";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}
}
