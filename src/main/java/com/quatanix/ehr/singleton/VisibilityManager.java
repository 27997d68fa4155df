/*
 * Keeps a process-wide map from activity name to a visible flag and reports the app as visible
 * while any entry is true.
 */
package com.quatanix.ehr.singleton;

import java.util.HashMap;
import java.util.Map;

public class VisibilityManager {

    private static VisibilityManager instance;
    private HashMap<String, Boolean> visibility = new HashMap<>();

    private VisibilityManager() {

    }

    /**
     * Double-checked locking creates the single instance only once, even when first calls race.
     */
    public static VisibilityManager getInstance() {
        if (instance == null) {
            synchronized (VisibilityManager.class) {
                if (instance == null) {
                    instance = new VisibilityManager();
                }
            }
        }
        return instance;
    }

    public void setVisibility(String activityName, boolean isVisible) {
        visibility.put(activityName, isVisible);
    }

    /**
     * An empty map or all-false entries give false; a later setVisibility for the same name
     * overwrites the earlier flag.
     */
    public boolean isAppVisible() {
        for (Map.Entry<String, Boolean> entry : visibility.entrySet()) {
            if (entry.getValue()) return true;
        }
        return false;
    }
}
