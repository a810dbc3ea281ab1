package com.syrovia.wtonative.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A stored part of a folio that is neither an article nor a section.
 */
@DatabaseTable(tableName = "otherFolioPart")
public class OtherFolioPart extends FolioPart {

    @Inject static PersistenceManager _persistenceManager;

    OtherFolioPart() {
    }

    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        return _persistenceManager.getDao(OtherFolioPart.class);
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }
}
