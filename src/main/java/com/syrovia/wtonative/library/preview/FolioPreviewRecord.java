/*
 * An ORMLite table row for one cached preview image file. Width, height, folio id and orientation
 * together form a unique combination, so the table holds at most one row per folio, orientation
 * and size. The version column is not part of that combination.
 */
package com.syrovia.wtonative.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.model.Orientation;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
    static final String WIDTH_COLUMN_NAME = "width";
    static final String HEIGHT_COLUMN_NAME = "height";
    static final String FOLIO_ID_COLUMN_NAME = "folioId";
    static final String ORIENTATION_COLUMN_NAME = "orientation";
    static final String VERSION_COLUMN_NAME = "version";

    /**
     * ORMLite assigns this id when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    protected int _id;

    @DatabaseField(columnName = WIDTH_COLUMN_NAME, uniqueCombo = true)
    protected int width = 0;

    @DatabaseField(columnName = HEIGHT_COLUMN_NAME, uniqueCombo = true)
    protected int height = 0;

    @DatabaseField(columnName = FOLIO_ID_COLUMN_NAME, uniqueCombo = true)
    protected String folioId = null;

    @DatabaseField(columnName = ORIENTATION_COLUMN_NAME, uniqueCombo = true)
    protected Orientation orientation = null;

    @DatabaseField(columnName = VERSION_COLUMN_NAME)
    protected int version = 0;

    /**
     * The File is stored in serialized form rather than as a plain path column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite creates rows it reads through this no-argument constructor.
     */
    FolioPreviewRecord() {
    }
}
