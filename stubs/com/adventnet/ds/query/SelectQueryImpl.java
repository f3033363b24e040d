/*
 * Stand-in for a select query of the maker's query framework, which can't be had. Whole rows are
 * returned, so the selected columns are not kept.
 */
package com.adventnet.ds.query;

public class SelectQueryImpl {

    private final Table table;

    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getTable() {
        return table;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
