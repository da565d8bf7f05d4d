/*
 * Carries the screen id and optional drill-down URL that ScreenContentDownloader puts into its
 * request query.
 */
package com.bralavik.core.db;

import com.bralavik.core.utilType.ABBase;

public class ScreenContentRequest extends ABBase
{
	public String drillDownUrl = null;
	public int screenId;

	@Override
	protected String getLogTag()
	{
		return "ScreenContentRequest";
	}
}
