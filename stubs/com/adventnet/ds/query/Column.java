/*
 * Stand-in for a column of the maker's query framework, which can't be had. A column given by
 * its 1-based index is resolved to its name; "*" names all columns.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

public class Column {

    private final String tableName;

    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public Column(String tableName, int columnIndex) {
        this(tableName, Row.getColumnName(tableName, columnIndex));
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
