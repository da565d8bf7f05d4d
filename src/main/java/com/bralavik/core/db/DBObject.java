/*
 * Gives schema objects an inclusive range of database versions in which they exist. Upgrade and
 * drop logic use this range to decide what to create or remove.
 */
package com.bralavik.core.db;

public class DBObject
{
	/**
	 * -1 on either bound means that side is unlimited.
	 */
	public static final int AVAILABLE_ALWAYS = -1;
	public int availableFrom = AVAILABLE_ALWAYS;
	public int availableTo = AVAILABLE_ALWAYS;

	/**
	 * Checks against the current version, DbHelper.DATABASE_VERSION.
	 */
	public boolean isValidForDbVersion()
	{
		return isValidForDbVersion(DbHelper.DATABASE_VERSION);
	}

	public DBObject setAvailableFrom(int availableFrom)
	{
		this.availableFrom = availableFrom;
		return this;
	}

	public DBObject setAvailableTo(int availableTo)
	{
		this.availableTo = availableTo;
		return this;
	}

	/**
	 * With availableFrom 5 and availableTo 10, version 4 is false, 7 is true and 11 is false. Both
	 * bounds are inclusive.
	 */
	public boolean isValidForDbVersion(int dbVersion)
	{
		boolean isValid = true;
		if (availableFrom != AVAILABLE_ALWAYS)
		{
			if (dbVersion >= availableFrom)
			{
				isValid = true;
			}
			else
			{
				isValid = false;
			}
		}

		if (isValid == true && availableTo != AVAILABLE_ALWAYS)
		{
			if (dbVersion <= availableTo)
			{
				isValid = true;
			}
			else
			{
				isValid = false;
			}
		}

		return isValid;
	}
}
