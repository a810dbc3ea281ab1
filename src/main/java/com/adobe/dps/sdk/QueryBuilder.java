/*
 * Turns a Bundle of optional query keys into an ORMLite query builder for a given DAO. Each key is
 * applied only when present, so an empty bundle yields the DAO's plain select-all builder.
 * ORDER_BY holds a nested Bundle with COLUMN_NAME and ASCENDING, and WHERE holds a raw SQL
 * condition string.
 */
package com.adobe.dps.sdk;

import android.os.Bundle;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * QueryBuilder is helper object which creates an ORMLite QueryBuilder from a bundle of custom query parameters.
 * The keys are the constants declared below.
 */
class QueryBuilder {

    protected static final String OFFSET = "OFFSET";

    protected static final String LIMIT = "LIMIT";

    protected static final String WHERE = "WHERE";

    protected static final String ORDER_BY = "ORDER_BY";

    protected static final String COLUMN_NAME = "COLUMN_NAME";

    protected static final String ASCENDING = "ASCENDING";

    /**
     * @return QueryBuilder according to the specified parameters.
     */
    static <T, ID> com.j256.ormlite.stmt.QueryBuilder<T, ID> createQueryBuilder(Dao<T, ID> dao, Bundle queryParams) throws SQLException {
        // Only the DAO is checked here; queryParams is used directly below.
        if (dao == null) {
            throw new IllegalArgumentException("The provided DAO was null");
        }
        com.j256.ormlite.stmt.QueryBuilder<T, ID> query = dao.queryBuilder();

        // The presence check matters because getLong returns 0 for a missing key, which would
        // otherwise impose a limit of zero rows.
        if (queryParams.containsKey(LIMIT)) {
            long limit = queryParams.getLong(LIMIT);
            query.limit(limit);
        }

        if (queryParams.containsKey(OFFSET)) {
            long offset = queryParams.getLong(OFFSET);
            query.offset(offset);
        }

        if (queryParams.containsKey(ORDER_BY)) {
            // getBundle can return null if the value stored under ORDER_BY is not a Bundle;
            // processOrderBy then leaves the query unchanged.
            query = processOrderBy(query, queryParams.getBundle(ORDER_BY));
        }

        if (queryParams.containsKey(WHERE)) {
            // The string is added verbatim as a raw SQL clause after WHERE, with no parsing or
            // escaping here.
            query.where().raw(queryParams.getString(WHERE));
        }

        return query;
    }

    private static <T, ID> com.j256.ormlite.stmt.QueryBuilder<T, ID> processOrderBy(com.j256.ormlite.stmt.QueryBuilder<T, ID> query, Bundle orderByParams) {
        // Without COLUMN_NAME no ordering is added, even if ASCENDING is set.
        if (orderByParams != null && orderByParams.containsKey(COLUMN_NAME)) {
            // ASCENDING defaults to true when absent; for example, a bundle of {COLUMN_NAME:
            // "date", ASCENDING: false} becomes orderBy("date", false), a descending sort.
            boolean isAscending = orderByParams.getBoolean(ASCENDING, true);
            query.orderBy(orderByParams.getString(COLUMN_NAME), isAscending);
        }
        return query;
    }

}
