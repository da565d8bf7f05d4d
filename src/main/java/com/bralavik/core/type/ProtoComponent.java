/*
 * Represents one prototype component: a typed, titled block with a size, a background colour and a
 * list of ProtoItem children. It is built either from server JSON, where a combined "type|title"
 * string is split and an item array is parsed, or from a proto_component row, which restores
 * scalar fields and the row id but no items. getAsContentValues writes the row under a given
 * appId. getDbTableInfo caches the schema, which makes (appId, type, title) and (appId, seq)
 * unique and ties appId to the app table. getItemByType finds a child item by its type.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.FKDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.db.UniqueDefinition;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABColor;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtoComponent extends ABBase {
	
	@Override protected String getLogTag() { return "ProtoComponent"; }

	public String title;
	public String type;
	public Date date_inserted = null;
	public Date date_updated = null;
	/**
	 * The row's _id; stays 0 for components built from JSON.
	 */
	public long tblId = 0;
	/**
	 * Unique together with appId in the table schema.
	 */
	public int seq = 0;

	public int width = 0;
	public int height = 0;
	public ABColor backgroundColor = null;
	
	public ArrayList<ProtoItem> protoItems = new ArrayList<ProtoItem>();
	
	private static TableDefinition sTableDefinition;

	/**
	 * Restores columns by name; protoItems stays empty because items are not part of this row.
	 */
	public ProtoComponent(Cursor cursor) {
		title = Utils.getStringFromCursor(cursor, "title");
		type = Utils.getStringFromCursor(cursor, "type");

		tblId = Utils.getLongFromCursor(cursor, "_id");
		seq = Utils.getIntFromCursor(cursor, "seq");

		width = Utils.getIntFromCursor(cursor, "width");
		height = Utils.getIntFromCursor(cursor, "height");
		backgroundColor = Utils.getColorFromCursor(cursor, "backgroundColor");
	}

	/*
	 * The "title" is of the form "type|title"; "data" holds a JSON array of items,
	 * "dimensions" is [width, height] and "background" is a color.
	 */
	public ProtoComponent(JSONObject jobj) {
		// This local shadows the field; this.title is assigned only after a successful split
		// below.
		String title = Utils.getJsonStringVal(jobj, "title");
		String data = Utils.getJsonStringVal(jobj, "data");
		
		JSONArray dims = Utils.getJsonArrayVal(jobj, "dimensions");
		// Width and height are read only when at least two entries exist; otherwise both stay 0.
		if ( dims != null && dims.length() >= 2 ) {
			width = Utils.getJsonArrayIntVal(dims, 0);
			height = Utils.getJsonArrayIntVal(dims, 1);
		}
		
		backgroundColor = Utils.getJsonColorVal(jobj, "background");
		
		// Without both a title and data, type, title and items all stay unset.
		if ( !Utils.isEmpty(title) && !Utils.isEmpty(data) ) {
			// The pipe is escaped because split takes a regular expression, and a bare "|" would
			// split between every character.
			String delimiter = "\\|";
			String[] subArr = title.split(delimiter);
			
			// Example: "Header|Main Menu" gives type "header" and title "Main Menu"; "a|b|c", or a
			// title with no pipe, gives a length other than 2 and leaves type, title and items
			// unset.
			if ( subArr.length == 2 ) {
				type = subArr[0].toLowerCase();
				this.title = subArr[1];
				
				JSONArray itemArray = null;
				try {
					// If the data string is not a JSON array, the component keeps its type and
					// title but gets no items.
					itemArray = new JSONArray(data);
				} catch (JSONException e) {
					itemArray = null;
					logError("[ProtoComponent]. An exception occurred while decoding json exception: " + e.getMessage());
				}
				// Bad item JSON drops only that item; items without bralaVikType are skipped too.
				if(itemArray!=null){
					for (int i=0; i < itemArray.length(); i++) {
						ProtoItem item = null;
						try {
							item = new ProtoItem( itemArray.getJSONObject(i) );
						} catch (JSONException e) {
							item = null;
							logError("[ProtoComponent]. An exception occurred while decoding json item exception: " + e.getMessage());
						}
						if ( item != null && !Utils.isEmpty(item.bralaVikType) ) {
							this.protoItems.add(item);
						}
					}
				}
			}
		}
	}
	
	public void addProtoItem(ProtoItem item) {
		this.protoItems.add(item);
	}
	
	
	public boolean isValid(){
		return true;
	}
	
	/**
	 * Scans the list in order and returns the first item whose type matches ignoring case, or null
	 * when none matches or the argument is null.
	 */
	public ProtoItem getItemByType(String type){
		ProtoItem item = null;
		for(int i=0; i < protoItems.size(); i++){
			ProtoItem tmp = protoItems.get(i);
			if(tmp.type!=null && tmp.type.equalsIgnoreCase(type)){
				item = tmp;
				break;
			}
		}
		return item;
	}
	
	/**
	 * Writes the row under the given appId without _id or items; backgroundColor has to be
	 * non-null because its colour code is read directly.
	 */
	public ContentValues getAsContentValues(int appId) {
		ContentValues vals = new ContentValues();
		vals.put("appId", appId);
		vals.put("title", title);
		vals.put("type", type);

		vals.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		vals.put("date_updated", ABDBUtils.getSqlDate(date_updated));

		vals.put("seq", seq);
		vals.put("width", width);
		vals.put("height", height);
		vals.put("backgroundColor", backgroundColor.getColorCode());
		return vals;
	}
	
	/**
	 * Built once and cached in the static field; synchronized so concurrent first calls do not
	 * build it twice.
	 */
	public static synchronized TableDefinition getDbTableInfo() {
		if (sTableDefinition == null) {
			TableDefinition def = new TableDefinition("proto_component");
			def.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
			def.columns.add(new ColumnDefinition("title", ColumnType.TEXT, true));
			def.columns.add(new ColumnDefinition("type", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, true));
			def.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, true));

			def.columns.add(new ColumnDefinition("seq", ColumnType.INTEGER, true));
			def.columns.add(new ColumnDefinition("width", ColumnType.INTEGER, false));
			def.columns.add(new ColumnDefinition("height", ColumnType.INTEGER, false));
			def.columns.add(new ColumnDefinition("backgroundColor", ColumnType.TEXT, false));
			
			def.uniqueConstraints.add(new UniqueDefinition(new String[]{"appId", "type", "title"}));
			def.uniqueConstraints.add(new UniqueDefinition(new String[]{"appId", "seq"}));
			// A raw constraint fragment that links each component's appId to the app table's
			// appId.
			def.foreignKeys.add(new FKDefinition("(appId) REFERENCES app(appId)"));
			sTableDefinition = def;
		}
		return sTableDefinition;
	}



}
