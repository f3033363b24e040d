/*
 * Stand-in for a row of the maker's persistence framework, which can't be had. It knows the
 * tables this project uses; the ids of Schedule, TaskEngine_Task and Task_Input are given when
 * the row is made.
 */
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Row {

    /** Column names by 1-based index; null marks a column that nothing here uses. */
    private static final Map<String, String[]> COLUMNS = Map.of(
            "Schedule", new String[]{"SCHEDULE_ID", "SCHEDULE_NAME"},
            "Periodic", new String[]{"SCHEDULE_ID", null, null, "TIME_PERIOD", "UNIT_OF_TIME"},
            "Calendar", new String[]{"SCHEDULE_ID", "REPEAT_FREQUENCY", "TIME_OF_DAY", "DAYS_OF_WEEK", "EXECUTION_DATE"},
            "TaskEngine_Task", new String[]{"TASK_ID", "TASK_NAME", "CLASS_NAME"},
            "Scheduled_Task", new String[]{"SCHEDULE_ID", "TASK_ID", "RETRY_HANDLER"},
            "ScheduledTask_Retry", new String[]{"SCHEDULE_ID", "TASK_ID", "RETRY_COUNT", "RETRY_FACTOR", "RETRY_TIME_PERIOD", "RETRY_UNIT_OF_TIME"},
            "Task_Input", new String[]{"INSTANCE_ID", "TASK_ID", "SCHEDULE_ID", "SCHEDULE_TIME", "ADMIN_STATUS"});

    private static final Set<String> ID_TABLES = Set.of("Schedule", "TaskEngine_Task", "Task_Input");

    private static final AtomicLong LAST_ID = new AtomicLong();

    private final String tableName;

    private final Map<String, Object> values = new HashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
        if (ID_TABLES.contains(tableName)) {
            values.put(getColumnName(tableName, 1), LAST_ID.incrementAndGet());
        }
    }

    /** A copy, so that stored rows change only through Persistence. */
    Row(Row row) {
        this.tableName = row.tableName;
        this.values.putAll(row.values);
    }

    public static String getColumnName(String tableName, int columnIndex) {
        return COLUMNS.get(tableName)[columnIndex - 1];
    }

    public String getTableName() {
        return tableName;
    }

    public void set(int columnIndex, Object value) {
        set(getColumnName(tableName, columnIndex), value);
    }

    /** A column keeps the type of its first value: a number set later is converted to it. */
    public void set(String columnName, Object value) {
        Object oldValue = values.get(columnName);
        if (oldValue instanceof Integer && value instanceof Number) {
            value = ((Number) value).intValue();
        } else if (oldValue instanceof Long && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(columnName, value);
    }

    public Object get(int columnIndex) {
        return get(getColumnName(tableName, columnIndex));
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public long getLong(String columnName) {
        return ((Number) get(columnName)).longValue();
    }

    public int getInt(String columnName) {
        return ((Number) get(columnName)).intValue();
    }

    public String getString(String columnName) {
        return (String) get(columnName);
    }

    public Timestamp getTimestamp(String columnName) {
        return (Timestamp) get(columnName);
    }
}
