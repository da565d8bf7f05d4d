/*
 * Holds per-screen display settings for content, sharing, audio playback and the embedded browser.
 * Boolean options start off, the toolbar mode starts as NEVER_SHOW, and strings start null.
 */
package com.bralavik.core.type;

import com.bralavik.core.utilType.ToolbarOptions.TopToolbarMode;
import com.bralavik.core.utils.Utils;

/**
 * Display options for a content screen; Boolean fields are objects and start false.
 */
public class ContentScreenOptions extends ScreenOptionsBase {
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	@Override protected boolean isLoggingEnabled() { return DEBUG_LOGGING_ENABLED; }
	@Override protected String getLogTag() { return "ContentScreenOptions"; }

	
	public String shareUrl = null;
	public String shareTitle = null;
	public Boolean enableSharing = false;
	/**
	 * When it is not blank, showExternalUrl reports that this URL is shown in place of the
	 * content.
	 */
	public String externalUrlToShowInsteadOfContent = null;

	public String audioUrl = null;
	public Boolean startPlayingAudio = false;
	public Boolean isStream = false;
	
	public TopToolbarMode browserToolbarMode = TopToolbarMode.NEVER_SHOW;
	public Boolean enableZoom = false;
	public Boolean wrapperHandlesBack = false;
	public Boolean openInExternalBrowser = false;
	
	public boolean showExternalUrl(){
		// trim makes a value of only spaces count as absent.
		return (externalUrlToShowInsteadOfContent!=null && !externalUrlToShowInsteadOfContent.trim().equals(""));
	}
	
	/**
	 * Example: "show_if_history" becomes "SHOW_IF_HISTORY" and selects that mode; an empty or
	 * unrecognised string falls back to NEVER_SHOW.
	 */
	public void setBrowserToolbarMode(String browserToolbarModeStr) {
		TopToolbarMode mode = TopToolbarMode.NEVER_SHOW;
		
		logMsg("browserToolbarModeStr="+browserToolbarModeStr);
		
		if ( !Utils.isEmpty(browserToolbarModeStr) ) {
			browserToolbarModeStr = browserToolbarModeStr.toUpperCase();
			if ( browserToolbarModeStr.equals("ALWAYS_SHOW") ) {
				mode = TopToolbarMode.ALWAYS_SHOW;
			} else if ( browserToolbarModeStr.equals("SHOW_IF_HISTORY") ) {
				mode = TopToolbarMode.SHOW_IF_HISTORY;
			} else {
				mode = TopToolbarMode.NEVER_SHOW;
			}
		}
		browserToolbarMode = mode;
	}
	
}
