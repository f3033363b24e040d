/*
 * Stand-in for the persistence of the maker's framework, which can't be had: the rows live in
 * memory for the life of the JVM. Rows go in and come out as copies.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Persistence {

    private final List<Row> rows = new ArrayList<Row>();

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public synchronized void add(DataObject dataObject) {
        for (Row row : dataObject.rows) {
            rows.add(new Row(row));
        }
    }

    /** The stored rows of the query's table that match its criteria. */
    public synchronized DataObject get(SelectQueryImpl query) {
        DataObject dataObject = new DataObject();
        for (Row row : rows) {
            if (row.getTableName().equals(query.getTable().getTableName()) && query.getCriteria().matches(row)) {
                dataObject.addRow(new Row(row));
            }
        }
        return dataObject;
    }

    /** The one personality here, Schedule_Pers: the matching Schedule rows with their Periodic and Calendar rows. */
    public synchronized DataObject getForPersonality(String personalityName, Criteria criteria) {
        DataObject dataObject = new DataObject();
        Set<Object> scheduleIds = new HashSet<Object>();
        for (Row row : rows) {
            if (criteria.matches(row)) {
                scheduleIds.add(row.get("SCHEDULE_ID"));
                dataObject.addRow(new Row(row));
            }
        }
        for (Row row : rows) {
            if ((row.getTableName().equals("Periodic") || row.getTableName().equals("Calendar")) && scheduleIds.contains(row.get("SCHEDULE_ID"))) {
                dataObject.addRow(new Row(row));
            }
        }
        return dataObject;
    }

    /** Replaces each stored row that has the same table and first column as a row given. */
    public synchronized void update(DataObject dataObject) {
        for (Row row : dataObject.rows) {
            rows.replaceAll(stored -> stored.getTableName().equals(row.getTableName()) && stored.get(1).equals(row.get(1)) ? new Row(row) : stored);
        }
    }

    public synchronized void delete(Criteria criteria) {
        rows.removeIf(criteria::matches);
    }
}
