package com.syrovia.wtonative.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Brings the database up to this viewer's version once, and records the version it reached.
 */
@Singleton
public class UpgradeHelper {
    static final String PREFERENCES_NAME = "upgrade";
    static final String VIEWER_VERSION_KEY = "viewerVersion";

    @Inject
    Context _context;

    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public UpgradeHelper() {
    }

    /**
     * @return true if an upgrade ran
     */
    public boolean upgradeViewer() {
        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stored = preferences.getString(VIEWER_VERSION_KEY, null);
        if (stored != null && Version.fromString(stored).compareTo(MainApplication.VIEWER_VERSION) >= 0) {
            return false;
        }
        DpsLog.d(DpsLogCategory.DATABASE, "Upgrading the viewer from %s to %s", stored, MainApplication.VIEWER_VERSION);
        // Opening the database creates it or runs onUpgrade; tables added by this viewer are then
        // created in a database of the same schema version.
        _helper.getWritableDatabase();
        _helper.createTables(_helper.getConnectionSource());
        preferences.edit().putString(VIEWER_VERSION_KEY, MainApplication.VIEWER_VERSION.toString()).commit();
        return true;
    }
}
