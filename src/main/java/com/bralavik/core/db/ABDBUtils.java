/*
 * Converts dates to and from "yyyy-MM-dd HH:mm:ss" text in UTC, and builds and splits screen paths
 * whose segments are joined by "--". Both date methods share one formatter, which
 * getSqlDateFormatter creates on first use. Every method that touches the formatter is static
 * synchronized, so all of them lock on the class. getNullWhenEmpty turns empty text into null.
 */
package com.bralavik.core.db;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ABDBUtils extends ABBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	private static final String SCREEN_PATH_DELIMITER = "--";

	/**
	 * Created lazily and shared by every caller. SimpleDateFormat keeps state while parsing and
	 * formatting, so its creation and every use are synchronized.
	 */
	private static SimpleDateFormat sSqlDateFormatter = null;

	/**
	 * Returns null for null input, and also for text that does not match the pattern, because the
	 * ParseException is swallowed.
	 */
	public static synchronized Date parseSqlDate(String value)
	{
		Date dateVal = null;
		if(value != null)
		{
			try
			{
				dateVal = getSqlDateFormatter().parse(value);
			}
			catch(ParseException e)
			{

			}
		}
		return dateVal;
	}

	public static synchronized String getSqlDate(Date value)
	{
		String sqlDate = null;
		if(value != null)
		{
			sqlDate = getSqlDateFormatter().format(value);
		}
		return sqlDate;
	}


	/**
	 * For path "12--34" and uid "56" the result is "12--34--56". An empty path gives "56". An
	 * empty uid with path "12" gives "12--". Both empty gives null.
	 */
	public static String getChildrenScreenPath(String path, String uid)
	{
		String childrenPath = null;
		if(Utils.isEmpty(path) == false)
		{
			childrenPath = path + SCREEN_PATH_DELIMITER;
		}
		if(Utils.isEmpty(uid) == false)
		{
			if(childrenPath == null)
			{
				childrenPath = "";
			}
			childrenPath += uid;
		}

		return childrenPath;
	}

	/**
	 * Returns the last segment, so "12--34--56" gives "56". A path with no delimiter is returned
	 * whole. The length check covers "--", which splits to an empty array because split drops
	 * trailing empty strings.
	 */
	public static String getGroupUidFromScreenPath(String path)
	{
		String groupUid = null;
		if(Utils.isEmpty(path) == false)
		{
			String[] parents = path.split(SCREEN_PATH_DELIMITER);
			if(parents.length > 0)
			{
				groupUid = parents[parents.length-1];
			}
		}
		return groupUid;
	}

	public static String getNullWhenEmpty(String value)
	{
		String result;
		if(Utils.isEmpty(value) == false)
		{
			result = value;
		}
		else
		{
			result = null;
		}
		return result;
	}


	/**
	 * Fixing the zone to UTC makes the stored text independent of the device time zone.
	 */
	private static synchronized SimpleDateFormat getSqlDateFormatter()
	{
		if(sSqlDateFormatter == null)
		{
			sSqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sSqlDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return sSqlDateFormatter;
	}

	@Override
	protected String getLogTag()
	{
		return "ABDBUtils";
	}

	@Override
	protected boolean isLoggingEnabled()
	{
		return DEBUG_LOGGING_ENABLED;
	}
}
