/*
 * Stores preview bitmaps as PNG files in one directory and tracks each in a database row keyed by
 * width, height, folio id and orientation, so each size and orientation of a folio has one row
 * holding its latest version. A lookup succeeds only when that row's version matches the request
 * and its file still exists. Writing goes to a temporary file that is renamed into place before
 * the row is updated. Files that rows stop naming, after a replace or a trim, are deleted later on
 * the background executor.
 */
package com.syrovia.wtonative.library.preview;

import static com.syrovia.wtonative.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps preview images as PNG files in one directory, each recorded by a FolioPreviewRecord row.
 * A preview is found only when its row names the requested version and the file is there.
 */
public class DiskPreviewCache implements PreviewCache {

    /**
     * Reads and writes the FolioPreviewRecord rows. Storing a preview that already has a row
     * (same width, height, folio and orientation) updates that row.
     */
    public static class RecordManager {
        private final ApplicationOpenHelper _helper;

        public RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        private Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            return _helper.getDao(FolioPreviewRecord.class);
        }

        /**
         * Matches the four key columns but not the version, so it returns the row whatever version
         * it holds; callers compare the version themselves. queryForFirst gives null when no row
         * matches.
         */
        synchronized FolioPreviewRecord findRecord(PreviewDescriptor descriptor) throws SQLException {
            Dao<FolioPreviewRecord, Integer> dao = getDao();
            return dao.queryBuilder().where()
                    .eq(FolioPreviewRecord.WIDTH_COLUMN_NAME, new SelectArg(descriptor.dimensions.width)).and()
                    .eq(FolioPreviewRecord.HEIGHT_COLUMN_NAME, new SelectArg(descriptor.dimensions.height)).and()
                    .eq(FolioPreviewRecord.FOLIO_ID_COLUMN_NAME, new SelectArg(descriptor.folio.getId())).and()
                    .eq(FolioPreviewRecord.ORIENTATION_COLUMN_NAME, new SelectArg(descriptor.orientation))
                    .queryForFirst();
        }

        /**
         * Returns the file the row named before, if it was another one.
         */
        synchronized File saveRecord(PreviewDescriptor descriptor, File file) throws SQLException {
            FolioPreviewRecord record = findRecord(descriptor);
            File replaced = null;
            // A new row gets its key columns filled here; a found row keeps its key, and only
            // version and file are overwritten below.
            if (record == null) {
                record = new FolioPreviewRecord();
                record.width = descriptor.dimensions.width;
                record.height = descriptor.dimensions.height;
                record.folioId = descriptor.folio.getId();
                record.orientation = descriptor.orientation;
            } else if (record.cachedImageFile != null && !record.cachedImageFile.equals(file)) {
                // Reached only when the row named a different file, for example the v1 PNG when
                // the v2 one is saved; saving the same path again returns null, so the live file
                // is never handed out for deletion.
                replaced = record.cachedImageFile;
            }
            record.version = descriptor.version;
            record.cachedImageFile = file;
            // createOrUpdate inserts the new row or updates the found one by its id.
            getDao().createOrUpdate(record);
            return replaced;
        }

        /**
         * Deletes the rows of folios not in the set and returns their files.
         */
        synchronized List<File> removeRecordsExcept(Set<String> folioIds) throws SQLException {
            List<File> files = new ArrayList<File>();
            Dao<FolioPreviewRecord, Integer> dao = getDao();
            for (FolioPreviewRecord record : dao.queryForAll()) {
                // A row with no file is still deleted; it just adds nothing to the list.
                if (!folioIds.contains(record.folioId)) {
                    dao.delete(record);
                    if (record.cachedImageFile != null) {
                        files.add(record.cachedImageFile);
                    }
                }
            }
            // The files are only gathered here; the caller deletes them.
            return files;
        }
    }

    private final File _directory;
    private final RecordManager _recordManager;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    public DiskPreviewCache(File directory, RecordManager recordManager, FileUtils fileUtils,
            StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _directory = directory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        // findFile does both the row lookup and the version and existence checks.
        File file = findFile(descriptor);
        if (file == null) {
            return null;
        }
        try {
            // An IOException while opening or decoding is logged and turned into a miss (null)
            // rather than thrown.
            return _bitmapFactory.decodeStream(_streamFactory.createFileInputStream(file));
        } catch (IOException e) {
            DpsLog.w(PREVIEW_IMAGES, e, "[Disk cache] cannot read %s", file);
            return null;
        }
    }

    @Override
    public boolean hasPreview(PreviewDescriptor descriptor) {
        return findFile(descriptor) != null;
    }

    @Override
    public synchronized void cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor)
            throws IOException, SQLException {
        // A preview already on disk for this exact version is kept; only a missing or older
        // version is written.
        if (hasPreview(descriptor)) {
            return;
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; for example a folio id "a/b" contributes "a_b", and size 300x0 at version 2
        // gives the tail "_300x0_v2.png". Names differ by version, so a new version gets a new
        // file.
        String name = String.format("%s_%s_%dx%d_v%d.png", descriptor.folio.getId(), descriptor.orientation,
                descriptor.dimensions.width, descriptor.dimensions.height, descriptor.version)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File file = _fileUtils.createFile(new File(_directory, name).getPath());
        File temp = _fileUtils.createFile(file.getPath() + ".tmp");
        // The PNG is written to the .tmp file and renamed afterwards, so the final name appears
        // only once the whole image is written.
        OutputStream out = new FileOutputStream(temp);
        try {
            bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closing in finally frees the stream even when compress throws.
            out.close();
        }
        // A failed rename throws before the row is saved, so the record is not pointed at a file
        // that was not moved into place.
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot rename " + temp + " to " + file);
        }
        // The row is switched to the new file only after it is in place; the file it named before
        // is then deleted off this thread.
        File replaced = _recordManager.saveRecord(descriptor, file);
        if (replaced != null) {
            deleteInBackground(Collections.singletonList(replaced));
        }
    }

    @Override
    public synchronized void trimCache(List<Folio> foliosToKeep) throws InterruptedException {
        Set<String> ids = new HashSet<String>();
        // Locking the list copies the ids while no other holder of the same lock changes it.
        synchronized (foliosToKeep) {
            for (Folio folio : foliosToKeep) {
                ids.add(folio.getId());
            }
        }
        try {
            // Rows are removed on this thread and their files on the executor; a database error is
            // only logged.
            deleteInBackground(_recordManager.removeRecordsExcept(ids));
        } catch (SQLException e) {
            DpsLog.e(PREVIEW_IMAGES, e, "[Disk cache] cannot trim");
        }
    }

    private File findFile(PreviewDescriptor descriptor) {
        try {
            FolioPreviewRecord record = _recordManager.findRecord(descriptor);
            // A row for another version counts as a miss, and so does one whose file is gone from
            // disk.
            if (record != null && record.version == descriptor.version && record.cachedImageFile != null
                    && record.cachedImageFile.exists()) {
                return record.cachedImageFile;
            }
        } catch (SQLException e) {
            // A database error is logged and reported as a miss.
            DpsLog.e(PREVIEW_IMAGES, e, "[Disk cache] cannot read the record of %s", descriptor);
        }
        return null;
    }

    private void deleteInBackground(final List<File> files) {
        // Nothing is posted for an empty list.
        if (files.isEmpty()) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    // A failed deletion is logged and not retried.
                    if (!file.delete()) {
                        DpsLog.w(PREVIEW_IMAGES, "[Disk cache] cannot delete %s", file);
                    }
                }
            }
        });
    }
}
