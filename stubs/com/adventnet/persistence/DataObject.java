/*
 * Stand-in for a data object of the maker's persistence framework, which can't be had: rows of
 * any tables, in the order they were added.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {

    final List<Row> rows = new ArrayList<Row>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** Null when the data object holds no row of the table. */
    public Row getFirstRow(String tableName) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                return row;
            }
        }
        return null;
    }

    /** Sets the column on every row of the table. */
    public void set(String tableName, String columnName, Object value) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                row.set(columnName, value);
            }
        }
    }
}
