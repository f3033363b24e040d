/*
 * Stand-in for the calendar row builder of the maker's task engine, which can't be had. The time
 * of day is kept in seconds after midnight; days of week are java.util.Calendar's, Sunday = 1;
 * the execution date in epoch milliseconds on the first day to run, 0 for none.
 */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

public class CalendarRowConfig {

    private String scheduleType;

    private int timeOfDay;

    private int[] daysOfWeek = new int[0];

    private long executionDate;

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        this.timeOfDay = hours * 3600 + minutes * 60 + seconds;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setExecutionDate(long executionDate) {
        this.executionDate = executionDate;
    }

    public Row toCalendarRow() {
        Row row = new Row("Calendar");
        row.set("REPEAT_FREQUENCY", scheduleType);
        row.set("TIME_OF_DAY", timeOfDay);
        row.set("DAYS_OF_WEEK", daysOfWeek);
        row.set("EXECUTION_DATE", executionDate);
        return row;
    }
}
