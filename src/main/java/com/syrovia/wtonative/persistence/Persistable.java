package com.syrovia.wtonative.persistence;

import java.sql.SQLException;

/**
 * An object that stores itself in the database.
 */
public interface Persistable {
    /** Writes (creates or updates) this object's row. */
    void persist() throws SQLException;

    /** Deletes this object's row. */
    void unpersist() throws SQLException;
}
