package com.syrovia.wtonative.persistence;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the DAOs of the stored classes. Each DAO keeps an object cache, so reading a row that
 * is already in memory gives back that same object.
 */
@Singleton
public class PersistenceManager {

    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public PersistenceManager() {
    }

    public <T> Dao<T, String> getDao(Class<T> type) throws SQLException {
        Dao<T, String> dao = _helper.getDao(type);
        dao.setObjectCache(true);
        return dao;
    }
}
