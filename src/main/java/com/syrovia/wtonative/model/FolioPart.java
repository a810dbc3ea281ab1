package com.syrovia.wtonative.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.syrovia.wtonative.persistence.Persistable;
import com.syrovia.wtonative.utils.ModificationKey;

import java.sql.SQLException;
import java.util.UUID;

/**
 * A part of a folio (an article, a downloadable section or another part), stored in its own table
 * with a reference to its folio. Its owners include the owners of its folio.
 */
public abstract class FolioPart extends ContentImpl implements Persistable {
    public static final String LOCAL_STORAGE_ID = "localStorageId";
    public static final String ID = "id";
    public static final String FOLIO = "folioId";
    public static final String INDEX = "partIndex";

    @DatabaseField(columnName = LOCAL_STORAGE_ID, id = true)
    protected String _localStorageId = UUID.randomUUID().toString();

    @DatabaseField(columnName = ID)
    protected String _id;

    @DatabaseField(columnName = FOLIO, foreign = true)
    protected Folio _folio;

    /** The position of this part in its folio's list, so the order survives a restart. */
    @DatabaseField(columnName = INDEX)
    protected int _index;

    @DatabaseField(columnName = "installed")
    protected boolean _installed;

    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion;

    /** ORMLite builds parts from rows with this constructor. */
    protected FolioPart() {
    }

    protected FolioPart(Folio folio, String id, int index) {
        _folio = folio;
        _id = id;
        _index = index;
    }

    @Override
    protected ContentImpl getParent() {
        return _folio;
    }

    public String getId() {
        return _id;
    }

    public String getLocalStorageId() {
        return _localStorageId;
    }

    public Folio getFolio() {
        return _folio;
    }

    public int getCurrentServerVersion() {
        return _currentServerVersion;
    }

    public boolean isInstalled() {
        return _installed;
    }

    public void setInstalled(ModificationKey key, boolean installed) {
        checkKey(key);
        _installed = installed;
    }

    protected abstract Dao<? extends FolioPart, String> getInternalDao() throws SQLException;

    @SuppressWarnings("unchecked")
    @Override
    public void persist() throws SQLException {
        ((Dao<FolioPart, String>) getInternalDao()).createOrUpdate(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void unpersist() throws SQLException {
        ((Dao<FolioPart, String>) getInternalDao()).delete(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + ", " + _localStorageId + "]";
    }
}
