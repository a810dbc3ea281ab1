package com.syrovia.wtonative.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.model.vo.SectionDescriptor;
import com.syrovia.wtonative.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A separately downloaded piece of a folio. Sections order by their position in the folio and are
 * equal by their local storage id, so a section read back from the database matches the folio's.
 */
@DatabaseTable(tableName = "section")
public class Section extends FolioPart implements Comparable<Section> {

    @Inject static PersistenceManager _persistenceManager;

    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize;

    Section() {
    }

    Section(Folio folio, String id, int index) {
        super(folio, id, index);
    }

    public static Dao<Section, String> getDao() throws SQLException {
        return _persistenceManager.getDao(Section.class);
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    public long getDownloadSize() {
        return _downloadSize;
    }

    /**
     * Points a section read on its own (which holds only its folio's id) at the full folio.
     */
    public void associateFolio(Folio folio) {
        _folio = folio;
    }

    boolean applyDescriptor(SectionDescriptor descriptor) {
        boolean changed = false;
        if (descriptor.currentServerVersion != null && descriptor.currentServerVersion != _currentServerVersion) {
            _currentServerVersion = descriptor.currentServerVersion;
            changed = true;
        }
        if (descriptor.downloadSize != null && descriptor.downloadSize != _downloadSize) {
            _downloadSize = descriptor.downloadSize;
            changed = true;
        }
        return changed;
    }

    @Override
    public int compareTo(Section other) {
        int result = Integer.compare(_index, other._index);
        return result != 0 ? result : _localStorageId.compareTo(other._localStorageId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Section && _localStorageId.equals(((Section) other)._localStorageId);
    }

    @Override
    public int hashCode() {
        return _localStorageId.hashCode();
    }
}
