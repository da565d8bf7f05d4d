/*
 * Holds the layout and styling attributes of one proto_item row and moves them between three
 * forms: a database Cursor row, a JSONObject, and ContentValues for writing back. The two
 * constructors fill the same public fields from matching column or key names. getAsContentValues
 * writes those fields out under the same names, and getDbTableInfo describes that table once and
 * caches the schema in a static field shared by all instances. The remaining methods turn
 * alignment, border radius and font-fitting fields into answers the rendering code can use
 * directly. Neither constructor sets the date fields, so a caller must assign them before writing
 * if they matter.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.Gravity;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.FKDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.db.UniqueDefinition;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABColor;
import com.bralavik.core.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Extends ABBase, which asks each subclass for a log tag through getLogTag. Every field is public
 * and is read or written directly by callers instead of through accessors.
 */
public class ProtoItem extends ABBase {
	// Creation/Update Data
	public Date date_inserted = null;
	public Date date_updated = null;
	
	/**
	 * Taken from the cursor's "_id" column. The JSON constructor leaves it at 0, and
	 * getAsContentValues never writes it, so the row id is left to the database on insert.
	 */
	public long tblId = 0;
	
	/**
	 * Filled only by the cursor constructor. getAsContentValues writes its position parameter
	 * instead of this field, so changing this value alone does not move the stored row.
	 */
	public int position = 0;
	
	// JsonObject Keys
    public String type;
    public int width;
    public int height;
    public int left;
    public int top;
    public String bralaVikType;
    public boolean autoResizingLeftMargin;
    public boolean autoResizingRightMargin;
    public boolean autoResizingWidth;
    /**
     * Every ABColor field is dereferenced with getColorCode in getAsContentValues, so each must be
     * non-null before that call or it throws NullPointerException.
     */
    public ABColor backgroundColor;
    public ABColor backgroundGradientFromColor;
    public ABColor backgroundGradientDarkenToColor;
    public boolean backgroundColorIsReflective;
    public String backgroundImage;
    public String backgroundImageResizeMode;
    public double boxAlpha;
    public String text;
    /**
     * This and the other *_dataField strings are stored and reloaded as plain text; nothing in
     * this class interprets them.
     */
    public String dataField;
    public String textColor_dataField;
    public String borderColor_dataField;
    public ABColor textColor;
    public int fontSize;
    public String textAlign;
    public String fontFamily;
    public String textVerticalAlign;
    public ABColor textShadowColor;
    public int textShadowOffsetX;
    public int textShadowOffsetY;
    public double textAlpha;
    public String defaultImage;
    public String overlayImage;
    public double overlayImageAlpha;
    public String resizeMode;
    public String backgroundColor_dataField;
    public int borderWidth;
    public ABColor borderColor;
    public double borderAlpha;
    public ABColor borderColorTop;
    public ABColor borderColorRight;
    public ABColor borderColorBottom;
    public ABColor borderColorLeft;
    /**
     * Read together with the four corner radii by hasBorderRadius. Only values above zero count as
     * a radius there.
     */
    public int borderRadius;
    /**
     * The JSON constructor defaults each corner to -1 when the key is absent, while borderRadius
     * defaults to 0. Both -1 and 0 count as "no radius" in hasBorderRadius.
     */
    public int borderRadiusTopLeft;
    public int borderRadiusTopRight;
    public int borderRadiusBottomRight;
    public int borderRadiusBottomLeft;
    public ABColor selectedBackgroundColor;
    public String selectedBackgroundImage;
    public ABColor selectedBackgroundGradientFromColor;
    public ABColor selectedBackgroundGradientToColor;
    public ABColor selectedBackgroundGradientDarkenToColor;
    public ABColor backgroundGradientToColor;
    public String trimType;
    /**
     * hasAutoShrinkText accepts only values below 2, so 0, 1 and negatives all pass that check.
     */
    public int numberOfLines;
    public boolean adjustsFontSizeToFitWidth;
    public int minFontSize;
    public ABColor tabHighlightColor;  
    
	/**
	 * Built lazily by getDbTableInfo and reused afterwards. It is written only inside that
	 * synchronized method.
	 */
	private static TableDefinition sTableDefinition;
    
    /**
     * Expects the cursor to be positioned on a row that has the columns named below; each Utils
     * getter looks a column up by name. appId, protoComponentId, date_inserted and date_updated
     * are not read, so the date fields stay null on objects loaded this way.
     */
    public ProtoItem(Cursor c) {
    	type = Utils.getStringFromCursor(c, "type");
		// "_id" is not among the columns added in getDbTableInfo, yet it is read here as the row
		// id.
		tblId = Utils.getLongFromCursor(c, "_id");
		
		position = Utils.getIntFromCursor(c, "position");
		
		width = Utils.getIntFromCursor(c, "width");
		height = Utils.getIntFromCursor(c, "height");
		left = Utils.getIntFromCursor(c, "left");
		top = Utils.getIntFromCursor(c, "top");
		
		bralaVikType = Utils.getStringFromCursor(c, "bralaVikType");
		type = Utils.getStringFromCursor(c, "type");
		autoResizingLeftMargin = Utils.getBooleanFromCursor(c, "autoResizingLeftMargin");
		autoResizingRightMargin = Utils.getBooleanFromCursor(c, "autoResizingRightMargin");
		autoResizingWidth = Utils.getBooleanFromCursor(c, "autoResizingWidth");
		// Colors come back as ABColor objects through Utils.getColorFromCursor. getAsContentValues
		// stores them again as the getColorCode value in TEXT columns.
		backgroundColor = Utils.getColorFromCursor(c, "backgroundColor");
		backgroundGradientFromColor = Utils.getColorFromCursor(c, "backgroundGradientFromColor");
		backgroundGradientDarkenToColor = Utils.getColorFromCursor(c, "backgroundGradientDarkenToColor");
		backgroundColorIsReflective = Utils.getBooleanFromCursor(c, "backgroundColorIsReflective");
		backgroundImage = Utils.getStringFromCursor(c, "backgroundImage");
		backgroundImageResizeMode = Utils.getStringFromCursor(c, "backgroundImageResizeMode");
		boxAlpha = Utils.getDoubleFromCursor(c, "boxAlpha");
		text = Utils.getStringFromCursor(c, "text");
		dataField = Utils.getStringFromCursor(c, "dataField");
		textColor_dataField = Utils.getStringFromCursor(c, "textColor_dataField");
		borderColor_dataField = Utils.getStringFromCursor(c, "borderColor_dataField");
		textColor = Utils.getColorFromCursor(c, "textColor");
		fontSize = Utils.getIntFromCursor(c, "fontSize");
		textAlign = Utils.getStringFromCursor(c, "textAlign");
		fontFamily = Utils.getStringFromCursor(c, "fontFamily");
		textVerticalAlign = Utils.getStringFromCursor(c, "textVerticalAlign");
		textShadowColor = Utils.getColorFromCursor(c, "textShadowColor");
		textShadowOffsetX = Utils.getIntFromCursor(c, "textShadowOffsetX");
		textShadowOffsetY = Utils.getIntFromCursor(c, "textShadowOffsetY");
		textAlpha = Utils.getDoubleFromCursor(c, "textAlpha");
		defaultImage = Utils.getStringFromCursor(c, "defaultImage");
		overlayImage = Utils.getStringFromCursor(c, "overlayImage");
		overlayImageAlpha = Utils.getDoubleFromCursor(c, "overlayImageAlpha");
		resizeMode = Utils.getStringFromCursor(c, "resizeMode");
		backgroundColor_dataField = Utils.getStringFromCursor(c, "backgroundColor_dataField");
		borderWidth = Utils.getIntFromCursor(c, "borderWidth");
		borderColor = Utils.getColorFromCursor(c, "borderColor");
		borderAlpha = Utils.getDoubleFromCursor(c, "borderAlpha");
		borderColorTop = Utils.getColorFromCursor(c, "borderColorTop");
		borderColorRight = Utils.getColorFromCursor(c, "borderColorRight");
		borderColorBottom = Utils.getColorFromCursor(c, "borderColorBottom");
		borderColorLeft = Utils.getColorFromCursor(c, "borderColorLeft");
		borderRadius = Utils.getIntFromCursor(c, "borderRadius");
		borderRadiusTopLeft = Utils.getIntFromCursor(c, "borderRadiusTopLeft");
		borderRadiusTopRight = Utils.getIntFromCursor(c, "borderRadiusTopRight");
		borderRadiusBottomRight = Utils.getIntFromCursor(c, "borderRadiusBottomRight");
		borderRadiusBottomLeft = Utils.getIntFromCursor(c, "borderRadiusBottomLeft");
		selectedBackgroundColor = Utils.getColorFromCursor(c, "selectedBackgroundColor");
		selectedBackgroundImage = Utils.getStringFromCursor(c, "selectedBackgroundImage");
		selectedBackgroundGradientFromColor = Utils.getColorFromCursor(c, "selectedBackgroundGradientFromColor");
		selectedBackgroundGradientToColor = Utils.getColorFromCursor(c, "selectedBackgroundGradientToColor");
		selectedBackgroundGradientDarkenToColor = Utils.getColorFromCursor(c, "selectedBackgroundGradientDarkenToColor");
		backgroundGradientToColor = Utils.getColorFromCursor(c, "backgroundGradientToColor");
		trimType = Utils.getStringFromCursor(c, "trimType");
		numberOfLines = Utils.getIntFromCursor(c, "numberOfLines");
		adjustsFontSizeToFitWidth = Utils.getBooleanFromCursor(c, "adjustsFontSizeToFitWidth");
		minFontSize = Utils.getIntFromCursor(c, "minFontSize");
		tabHighlightColor = Utils.getColorFromCursor(c, "tabHighlightColor");		
	}
    
	/**
	 * Reads the same attribute names from JSON as the cursor constructor reads as columns, but
	 * leaves tblId at 0, position at 0 and both dates null. Keys read through the two-argument
	 * getters fall back to whatever default Utils applies for a missing key.
	 */
	public ProtoItem(JSONObject jObject) {
		width = Utils.getJsonIntVal(jObject, "width");
		height = Utils.getJsonIntVal(jObject, "height");
		left = Utils.getJsonIntVal(jObject, "left");
		top = Utils.getJsonIntVal(jObject, "top");
		
		bralaVikType = Utils.getJsonStringVal(jObject, "bralaVikType");
		type = Utils.getJsonStringVal(jObject, "type");
		autoResizingLeftMargin = Utils.getJsonBooleanVal(jObject, "autoResizingLeftMargin");
		autoResizingRightMargin = Utils.getJsonBooleanVal(jObject, "autoResizingRightMargin");
		autoResizingWidth = Utils.getJsonBooleanVal(jObject, "autoResizingWidth");
		backgroundColor = Utils.getJsonColorVal(jObject, "backgroundColor");
		backgroundGradientFromColor = Utils.getJsonColorVal(jObject, "backgroundGradientFromColor");
		backgroundGradientDarkenToColor = Utils.getJsonColorVal(jObject, "backgroundGradientDarkenToColor");
		backgroundColorIsReflective = Utils.getJsonBooleanVal(jObject, "backgroundColorIsReflective");
		backgroundImage = Utils.getJsonStringVal(jObject, "backgroundImage");
		backgroundImageResizeMode = Utils.getJsonStringVal(jObject, "backgroundImageResizeMode");
		boxAlpha = Utils.getJsonDoubleVal(jObject, "boxAlpha");
		text = Utils.getJsonStringVal(jObject, "text");
		dataField = Utils.getJsonStringVal(jObject, "dataField");
		textColor_dataField = Utils.getJsonStringVal(jObject, "textColor_dataField");
		borderColor_dataField = Utils.getJsonStringVal(jObject, "borderColor_dataField");
		textColor = Utils.getJsonColorVal(jObject, "textColor");
		fontSize = Utils.getJsonIntVal(jObject, "fontSize");
		textAlign = Utils.getJsonStringVal(jObject, "textAlign");
		fontFamily = Utils.getJsonStringVal(jObject, "fontFamily");
		textVerticalAlign = Utils.getJsonStringVal(jObject, "textVerticalAlign");
		textShadowColor = Utils.getJsonColorVal(jObject, "textShadowColor");
		textShadowOffsetX = Utils.getJsonIntVal(jObject, "textShadowOffsetX");
		textShadowOffsetY = Utils.getJsonIntVal(jObject, "textShadowOffsetY");
		textAlpha = Utils.getJsonDoubleVal(jObject, "textAlpha");
		defaultImage = Utils.getJsonStringVal(jObject, "defaultImage");
		overlayImage = Utils.getJsonStringVal(jObject, "overlayImage");
		overlayImageAlpha = Utils.getJsonDoubleVal(jObject, "overlayImageAlpha");
		resizeMode = Utils.getJsonStringVal(jObject, "resizeMode");
		backgroundColor_dataField = Utils.getJsonStringVal(jObject, "backgroundColor_dataField");
		borderWidth = Utils.getJsonIntVal(jObject, "borderWidth");
		borderColor = Utils.getJsonColorVal(jObject, "borderColor");
		borderAlpha = Utils.getJsonDoubleVal(jObject, "borderAlpha");
		borderColorTop = Utils.getJsonColorVal(jObject, "borderColorTop");
		borderColorRight = Utils.getJsonColorVal(jObject, "borderColorRight");
		borderColorBottom = Utils.getJsonColorVal(jObject, "borderColorBottom");
		borderColorLeft = Utils.getJsonColorVal(jObject, "borderColorLeft");
		// The explicit default of 0 here, against -1 for the corners below, lets a missing corner
		// key stay distinguishable from a corner set to 0.
		borderRadius = Utils.getJsonIntVal(jObject, "borderRadius", 0);
		// Example: JSON with only "borderRadiusTopLeft": 6 gives corners 6, -1, -1, -1 and
		// borderRadius 0. hasBorderRadius then returns true because of the 6.
		borderRadiusTopLeft = Utils.getJsonIntVal(jObject, "borderRadiusTopLeft", -1);
		borderRadiusTopRight = Utils.getJsonIntVal(jObject, "borderRadiusTopRight", -1);
		borderRadiusBottomRight = Utils.getJsonIntVal(jObject, "borderRadiusBottomRight", -1);
		borderRadiusBottomLeft = Utils.getJsonIntVal(jObject, "borderRadiusBottomLeft", -1);
		selectedBackgroundColor = Utils.getJsonColorVal(jObject, "selectedBackgroundColor");
		selectedBackgroundImage = Utils.getJsonStringVal(jObject, "selectedBackgroundImage");
		selectedBackgroundGradientFromColor = Utils.getJsonColorVal(jObject, "selectedBackgroundGradientFromColor");
		selectedBackgroundGradientToColor = Utils.getJsonColorVal(jObject, "selectedBackgroundGradientToColor");
		selectedBackgroundGradientDarkenToColor = Utils.getJsonColorVal(jObject, "selectedBackgroundGradientDarkenToColor");
		backgroundGradientToColor = Utils.getJsonColorVal(jObject, "backgroundGradientToColor");
		trimType = Utils.getJsonStringVal(jObject, "trimType");
		numberOfLines = Utils.getJsonIntVal(jObject, "numberOfLines");
		adjustsFontSizeToFitWidth = Utils.getJsonBooleanVal(jObject, "adjustsFontSizeToFitWidth");
		minFontSize = Utils.getJsonIntVal(jObject, "minFontSize");
		tabHighlightColor = Utils.getJsonColorVal(jObject, "tabHighlightColor");
    }

	@Override
	protected String getLogTag() {
		return "ProtoItem";
	}

	/**
	 * Builds one insert or update row for the proto_item table, using keys that match the column
	 * names in getDbTableInfo. appId, protoComponentId and position come from the arguments, not
	 * from fields. Together they form the unique key, so the caller must give each item of a
	 * component its own position. tblId is not included.
	 */
	public ContentValues getAsContentValues(int appId, int protoComponentId, int position) {
		ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("protoComponentId", protoComponentId);
		// This is the position argument, not this.position. Writing the field instead would change
		// which unique slot the row occupies.
		values.put("position", position);
		
		values.put("width", width);
		values.put("height", height);
		values.put("left", left);
		values.put("top", top);
		
		values.put("bralaVikType", bralaVikType);
		values.put("type", type);
		// Booleans are put as Boolean values for columns declared INTEGER in getDbTableInfo.
		// Android's SQLite binding stores them as 1 or 0.
		values.put("autoResizingLeftMargin", autoResizingLeftMargin);
		values.put("autoResizingRightMargin", autoResizingRightMargin);
		values.put("autoResizingWidth", autoResizingWidth);
		// These dates are whatever the caller placed in the public fields beforehand. The
		// constructors leave them null.
		values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
        values.put("date_updated", ABDBUtils.getSqlDate(date_updated));
		// Each color is written as its getColorCode value. This and every later getColorCode call
		// fails with NullPointerException if that ABColor field is null.
		values.put("backgroundColor", backgroundColor.getColorCode());
		values.put("backgroundGradientFromColor", backgroundGradientFromColor.getColorCode());
		values.put("backgroundGradientDarkenToColor", backgroundGradientDarkenToColor.getColorCode());
		values.put("backgroundColorIsReflective", backgroundColorIsReflective);
		values.put("backgroundImage", backgroundImage);
		values.put("backgroundImageResizeMode", backgroundImageResizeMode);
		values.put("boxAlpha", boxAlpha);
		values.put("text", text);
		values.put("dataField", dataField);
		values.put("textColor_dataField", textColor_dataField);
		values.put("borderColor_dataField", borderColor_dataField);
		values.put("textColor", textColor.getColorCode());
		values.put("fontSize", fontSize);
		values.put("textAlign", textAlign);
		values.put("fontFamily", fontFamily);
		values.put("textVerticalAlign", textVerticalAlign);
		values.put("textShadowColor", textShadowColor.getColorCode());
		values.put("textShadowOffsetX", textShadowOffsetX);
		values.put("textShadowOffsetY", textShadowOffsetY);
		values.put("textAlpha", textAlpha);
		values.put("defaultImage", defaultImage);
		values.put("overlayImage", overlayImage);
		values.put("overlayImageAlpha", overlayImageAlpha);
		values.put("resizeMode", resizeMode);
		values.put("backgroundColor_dataField", backgroundColor_dataField);
		values.put("borderWidth", borderWidth);
		values.put("borderColor", borderColor.getColorCode());
		values.put("borderAlpha", borderAlpha);
		values.put("borderColorTop", borderColorTop.getColorCode());
		values.put("borderColorRight", borderColorRight.getColorCode());
		values.put("borderColorBottom", borderColorBottom.getColorCode());
		values.put("borderColorLeft", borderColorLeft.getColorCode());
		values.put("borderRadius", borderRadius);
		values.put("borderRadiusTopLeft", borderRadiusTopLeft);
		values.put("borderRadiusTopRight", borderRadiusTopRight);
		values.put("borderRadiusBottomRight", borderRadiusBottomRight);
		values.put("borderRadiusBottomLeft", borderRadiusBottomLeft);
		values.put("selectedBackgroundColor", selectedBackgroundColor.getColorCode());
		values.put("selectedBackgroundImage", selectedBackgroundImage);
		values.put("selectedBackgroundGradientFromColor", selectedBackgroundGradientFromColor.getColorCode());
		values.put("selectedBackgroundGradientToColor", selectedBackgroundGradientToColor.getColorCode());
		values.put("selectedBackgroundGradientDarkenToColor", selectedBackgroundGradientDarkenToColor.getColorCode());
		values.put("backgroundGradientToColor", backgroundGradientToColor.getColorCode());
		values.put("trimType", trimType);
		values.put("numberOfLines", numberOfLines);
		values.put("adjustsFontSizeToFitWidth", adjustsFontSizeToFitWidth);
		values.put("minFontSize", minFontSize);
		values.put("tabHighlightColor", tabHighlightColor.getColorCode());
		
		return values;
	}
	
	// Static Initialising Methods
	public synchronized static TableDefinition getDbTableInfo() {
		if (sTableDefinition == null) {
			// Column names added here must match the keys used in getAsContentValues and the names
			// read in the Cursor constructor. Renaming one without the others breaks loading or
			// saving that attribute.
			TableDefinition thisTableDef = new TableDefinition("proto_item");
			// The third ColumnDefinition argument is true for this and the following columns up to
			// date_updated, and false for every styling column after them.
			thisTableDef.columns.add(new ColumnDefinition("appId", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("protoComponentId", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("position", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("width", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("height", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("left", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("top", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("bralaVikType", ColumnDefinition.ColumnType.TEXT, true));
			thisTableDef.columns.add(new ColumnDefinition("type", ColumnDefinition.ColumnType.TEXT, true));
			thisTableDef.columns.add(new ColumnDefinition("autoResizingLeftMargin", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("autoResizingRightMargin", ColumnDefinition.ColumnType.INTEGER, true));
			thisTableDef.columns.add(new ColumnDefinition("autoResizingWidth", ColumnDefinition.ColumnType.INTEGER, true));
			// The date columns use ColumnType.DATE and receive the strings produced by
			// ABDBUtils.getSqlDate in getAsContentValues.
			thisTableDef.columns.add(new ColumnDefinition("date_inserted", ColumnDefinition.ColumnType.DATE, true));
	        thisTableDef.columns.add(new ColumnDefinition("date_updated", ColumnDefinition.ColumnType.DATE, true));
			thisTableDef.columns.add(new ColumnDefinition("backgroundColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundGradientFromColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundGradientDarkenToColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundColorIsReflective", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundImage", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundImageResizeMode", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("boxAlpha", ColumnDefinition.ColumnType.REAL, false));
			thisTableDef.columns.add(new ColumnDefinition("text", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("dataField", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("textColor_dataField", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColor_dataField", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("textColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("fontSize", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("textAlign", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("fontFamily", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("textVerticalAlign", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("textShadowColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("textShadowOffsetX", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("textShadowOffsetY", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("textAlpha", ColumnDefinition.ColumnType.REAL, false));
			thisTableDef.columns.add(new ColumnDefinition("defaultImage", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("overlayImage", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("overlayImageAlpha", ColumnDefinition.ColumnType.REAL, false));
			thisTableDef.columns.add(new ColumnDefinition("resizeMode", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundColor_dataField", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderWidth", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderAlpha", ColumnDefinition.ColumnType.REAL, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColorTop", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColorRight", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColorBottom", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderColorLeft", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("borderRadius", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("borderRadiusTopLeft", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("borderRadiusTopRight", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("borderRadiusBottomRight", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("borderRadiusBottomLeft", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("selectedBackgroundColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("selectedBackgroundImage", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("selectedBackgroundGradientFromColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("selectedBackgroundGradientToColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("selectedBackgroundGradientDarkenToColor", ColumnDefinition.ColumnType.TEXT, false));
			thisTableDef.columns.add(new ColumnDefinition("backgroundGradientToColor", ColumnDefinition.ColumnType.TEXT, false));
			// setAvailableFrom marks only trimType, numberOfLines and tabHighlightColor. Its
			// return value is cast back to ColumnDefinition so it can be added to the column list.
			thisTableDef.columns.add((ColumnDefinition) new ColumnDefinition("trimType", ColumnDefinition.ColumnType.TEXT, false).setAvailableFrom(72));
			thisTableDef.columns.add((ColumnDefinition) new ColumnDefinition("numberOfLines", ColumnDefinition.ColumnType.INTEGER, false).setAvailableFrom(72));
			thisTableDef.columns.add(new ColumnDefinition("adjustsFontSizeToFitWidth", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add(new ColumnDefinition("minFontSize", ColumnDefinition.ColumnType.INTEGER, false));
			thisTableDef.columns.add((ColumnDefinition) new ColumnDefinition("tabHighlightColor", ColumnDefinition.ColumnType.TEXT, false).setAvailableFrom(79));
			
			// appId, protoComponentId and position together must be unique, so two items of one
			// component in the same app cannot share a position. A second insert with the same
			// triple violates this constraint.
			thisTableDef.uniqueConstraints.add(new UniqueDefinition(new String[] {"appId", "protoComponentId", "position"}));
			
			// Ties each item to a row of proto_component through protoComponentId, matched against
			// that table's _ID column.
			thisTableDef.foreignKeys.add(new FKDefinition("(protoComponentId) REFERENCES proto_component(_ID)"));
			// The cache is assigned only after every column and constraint has been added, so
			// callers never get a half-built definition.
			sTableDefinition = thisTableDef;
		}
		return sTableDefinition;
	}

	// Other Methods
	
	/**
	 * Provides the android gravity for the text alignment
	 */
	public int getTextAlignmentGravity() {
		// Starts from LEFT so that a null or unrecognised textAlign still yields left alignment.
		// Horizontal and vertical bits are then combined with |= into one gravity value for an
		// Android view.
		int gravity = Gravity.LEFT;
		
		if (textAlign != null) {
			// Matching ignores case, so "Center", "CENTER" and "center" all select
			// CENTER_HORIZONTAL.
			if (textAlign.equalsIgnoreCase("center")) {
				gravity = Gravity.CENTER_HORIZONTAL;
			}
			else if (textAlign.equalsIgnoreCase("right")) {
				gravity = Gravity.RIGHT;
			}
			else if (textAlign.equalsIgnoreCase("left")) {
				gravity = Gravity.LEFT;
			}				
		}
		
		// Only "top", "bottom" and "middle" add a vertical flag. Any other non-null value, for
		// example "baseline", leaves the gravity with its horizontal bits only.
		if (textVerticalAlign != null) {
			if (textVerticalAlign.equalsIgnoreCase("top")) {
				gravity |= Gravity.TOP;
			}
			else if (textVerticalAlign.equalsIgnoreCase("bottom")) {
				gravity |= Gravity.BOTTOM;
			}
			else if (textVerticalAlign.equalsIgnoreCase("middle")) {
				// Example: textAlign "center" with textVerticalAlign "middle" gives
				// CENTER_HORIZONTAL | CENTER_VERTICAL, which equals Gravity.CENTER.
				gravity |= Gravity.CENTER_VERTICAL;
			}				
		}
		else {
			// A missing vertical alignment is treated as top. "right" with a null
			// textVerticalAlign therefore returns RIGHT | TOP.
			gravity |= Gravity.TOP;
		}
		
		return gravity;
	}

	/**
	 * Determines if there is a border radius on the component
	 */
	public boolean hasBorderRadius() {
		// The overall radius is checked first, and the corners are consulted only when it is 0 or
		// less.
		boolean hasBorderRadius = borderRadius > 0;
		
		if (!hasBorderRadius) {
			// Only positive corners count, so the JSON default of -1 for missing corners never
			// triggers a radius. Example: borderRadius 0 with corners -1, -1, 4, -1 returns true
			// because of the bottom-right 4.
			if (borderRadiusTopLeft > 0 || borderRadiusTopRight > 0 || borderRadiusBottomRight > 0 || borderRadiusBottomLeft > 0) {
				hasBorderRadius = true;
			}
		}
		
		return hasBorderRadius;
	}

	/**
	 * Determines if this text is a single line ready for auto shrink
	 */
	public boolean hasAutoShrinkText() {
		// All three conditions must hold. Example: adjustsFontSizeToFitWidth true, minFontSize 10
		// and numberOfLines 1 returns true. The same item with numberOfLines 2, or with
		// minFontSize 0, returns false.
		boolean autoShrink = adjustsFontSizeToFitWidth && minFontSize > 0 && numberOfLines < 2;
		
		return autoShrink;
	}
}
