/*
 * Turns a JSON array of prototype components into ProtoComponent objects, stores them through a
 * ProtoDatasource created on first use, and reads them back through an in-memory cache keyed by
 * name and type. Saving parses the whole array before handing the collected list to the datasource
 * in one call, so a JSONException stops the batch and nothing is passed on. Lookups query the
 * database only on a cache miss. Saving and deleting do not touch the cache, so clearCache is what
 * makes later lookups read the stored rows again.
 */
package com.bralavik.core.proto;

import android.database.sqlite.SQLiteDatabase;

import com.bralavik.core.db.DbHelper;
import com.bralavik.core.db.ProtoDatasource;
import com.bralavik.core.type.ProtoComponent;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class ProtoHelper extends ABBase {
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	@Override protected boolean isLoggingEnabled() { return DEBUG_LOGGING_ENABLED; }
	@Override protected String getLogTag() { return "ProtoHelper"; }

	private AppConfigurationBase mAppConfiguration;
	private DbHelper mDbHelper;
	private ProtoDatasource mProtoDs = null;
	
	/**
	 * Keys are componentName + "-" + componentType. Only non-null results are stored, so a
	 * component that is missing is queried again on every call.
	 */
	private Hashtable<String,ProtoComponent> mProtoCacheByName = null;
	
	public ProtoHelper(AppConfigurationBase appSettings, DbHelper dbHelper) {
		mAppConfiguration = appSettings;
		mDbHelper = dbHelper;
		mProtoCacheByName = new Hashtable<String, ProtoComponent>();
	}

	public void deleteAllProtosForApp(SQLiteDatabase db) {
		getProtoDs().deleteAllProtosForApp(db);
	}
	
	/**
	 * Returns false for empty input, on any JSONException, or when the datasource reports failure;
	 * true only when saveProtos succeeds.
	 */
	public boolean saveProtoJsonToDb(SQLiteDatabase db, String protoJson) {
		boolean success = false;
		if (!Utils.isEmpty(protoJson)) {
			try {
				logMsg("Start parsing");
				JSONArray jProto = new JSONArray(protoJson);
				ArrayList<ProtoComponent> components = new ArrayList<ProtoComponent>();
				for(int i=0; i < jProto.length(); i++){
					// Elements for which isValid returns false are left out of the saved list
					// without logging.
					ProtoComponent component = new ProtoComponent(jProto.getJSONObject(i));
					if(component.isValid()){
						components.add(component);
					}
				}
				success = getProtoDs().saveProtos(db, components);
			} catch (JSONException e) {
				logError("[ProtoHelper]. An exception occurred while decoding json item exception: " + e.getMessage());
			}
		}
		logMsg("finished parsing");
		
		return success;
	}

	
	public int getProtoComponentCount(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return getProtoDs().getProtoComponentCount(db);
	}
	
	public ProtoComponent getProtoComponent(String componentName, String componentType){
		ProtoComponent component;
		// Example: name "header" and type "nav" give the key "header-nav".
		String key = componentName + "-" + componentType;
		if(mProtoCacheByName.containsKey(key)){
			component = mProtoCacheByName.get(key);
		}else{
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			component = getProtoDs().getProtoComponent(db, componentName, componentType);
			if(component!=null){
				mProtoCacheByName.put(key, component);
			}
		}
		return component;
	}
	
	synchronized public void clearCache(){
		mProtoCacheByName.clear();
	}
	
	/**
	 * Synchronized so that callers arriving together on first use share one datasource built from
	 * the app configuration.
	 */
	private synchronized ProtoDatasource getProtoDs() {
		if (mProtoDs == null) {
			mProtoDs = new ProtoDatasource(mAppConfiguration);
		}
		return mProtoDs;
	}

}
