/*
 * Opens the app's SQLite database through ORMLite and makes sure every class in TABLES has a
 * table. Both first creation and a version upgrade go through createTables, which only adds tables
 * that are missing. UpgradeHelper also calls createTables directly after each viewer upgrade.
 */
package com.syrovia.wtonative.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.library.operation.FolioDownload;
import com.syrovia.wtonative.library.operation.FolioUpdate;
import com.syrovia.wtonative.library.operation.SectionDownload;
import com.syrovia.wtonative.library.operation.SectionUpdate;
import com.syrovia.wtonative.library.preview.FolioPreviewRecord;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.OtherFolioPart;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.Subscription;

import java.sql.SQLException;

/**
 * The app's database. It holds one table for each stored class.
 */
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "viewer.db";
    /**
     * onUpgrade runs only when this number is higher than the version stored in the database file.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Tables are created in this order.
     */
    static final Class<?>[] TABLES = new Class<?>[]{
        FolioPreviewRecord.class,
        Folio.class,
        Article.class,
        Section.class,
        OtherFolioPart.class,
        SectionDownload.class,
        FolioDownload.class,
        FolioUpdate.class,
        FolioArchive.class,
        SectionUpdate.class,
        Subscription.class
    };

    /** OpenHelperManager builds the helper through this constructor. */
    public ApplicationOpenHelper(Context context) {
        // The null is the cursor factory, so SQLite's default is used; the raw resource holds
        // ORMLite's prebuilt table configs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Tables that already exist are left as they are, so columns added to a stored class are
        // not added to an existing table here.
        createTables(connectionSource);
    }

    /**
     * Creates the table of every stored class that does not have one yet.
     */
    void createTables(ConnectionSource connectionSource) {
        for (Class<?> table : TABLES) {
            try {
                // A failure for one class is logged and the loop goes on, so the remaining tables
                // are still created.
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Could not create the table for %s", table.getSimpleName());
            }
        }
    }
}
