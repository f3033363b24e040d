/*
 * Stand-in for a table of the maker's query framework, which can't be had.
 */
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
