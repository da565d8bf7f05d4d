/*
 * Plain mutable set of switches and data for a screen's toolbar actions (share, map, tagging, zoom
 * and custom buttons); every field is public and is read or written directly.
 */
package com.bralavik.core.utilType;

import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.core.type.ScreenOptionsBase;

import java.util.ArrayList;

public class ToolbarOptions {

    public enum TopToolbarMode {ALWAYS_SHOW, NEVER_SHOW, SHOW_IF_HISTORY}

    public boolean showShareAction = false;
    public String shareUrl = null;
    public String shareTitle = null;
    public boolean showMapAction = false;
    public ArrayList<ABMapPoint> mapPoints = null;
    public boolean enableTagging = false;
    public boolean enableZoom = false;
    public String availableTags = null;
    public String availableTagGroups = null;
    public String selectedTags = null;
    /**
     * The top toolbar is hidden by default, and every other option starts off or null.
     */
    public TopToolbarMode topToolbarMode = TopToolbarMode.NEVER_SHOW;
    public ArrayList<ScreenOptionsBase.CustomElement> customScreenButtons = null;
}
