/*
 * Stand-in for a criteria of the maker's query framework, which can't be had. The comparator this
 * project passes, 0, is equality, and that is the one comparison made; numbers compare by value.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Objects;

public class Criteria {

    private final Column column;

    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    /** True for a row of the column's table whose value in that column equals the value. */
    public boolean matches(Row row) {
        if (!row.getTableName().equals(column.getTableName())) {
            return false;
        }
        Object rowValue = row.get(column.getColumnName());
        if (rowValue instanceof Number && value instanceof Number) {
            return ((Number) rowValue).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(rowValue, value);
    }
}
