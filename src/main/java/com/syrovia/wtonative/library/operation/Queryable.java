package com.syrovia.wtonative.library.operation;

import java.sql.SQLException;

/**
 * Looks up a persisted object by its id, for {@link PersistenceUtils#readPersistedObjectCollection}.
 */
public interface Queryable<T> {
    T queryForId(String id) throws SQLException;
}
