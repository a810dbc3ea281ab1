/*
 * Stores a subscription as one row keyed by product id, through the DAO that the statically
 * injected PersistenceManager hands out. Static injection must have run before getDao, persist or
 * unpersist are called, or the manager field is still null.
 */
package com.syrovia.wtonative.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.persistence.Persistable;
import com.syrovia.wtonative.persistence.PersistenceManager;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A stored subscription of the user, by product id.
 */
@DatabaseTable(tableName = "subscription")
public class Subscription implements Persistable {

    @Inject static PersistenceManager _persistenceManager;

    /**
     * The product id is the primary key, so there is at most one row per product.
     */
    @DatabaseField(columnName = "productId", id = true)
    private String _productId;

    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;

    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;

    Subscription() {
    }

    public static Dao<Subscription, String> getDao() throws SQLException {
        return _persistenceManager.getDao(Subscription.class);
    }

    @Override
    public void persist() throws SQLException {
        // createOrUpdate matches on product id, so persisting twice with the same id updates the
        // existing row instead of adding one.
        getDao().createOrUpdate(this);
    }

    @Override
    public void unpersist() throws SQLException {
        getDao().delete(this);
    }
}
