/*
 * Describes when a calendar-based repeating job runs: a repetition kind, a time of day in hours,
 * minutes and seconds, days of the week, and an optional first-run date. The thread pool and
 * repetition names are held by JobMeta. Every field is a plain settable value, and nothing here
 * checks ranges or combinations.
 */
package com.adventnet.zoho.search.taskengine.object;

public class CalendarJobMeta extends JobMeta {

    private TaskEngineENUM.RepetitionType repetitionType;

    private int hours;

    private int minutes;

    private int seconds;

    /**
     * Stored and returned as the same array the caller passed, so later changes to that array show
     * up here.
     */
    private int[] daysOfWeek;

    /**
     * Epoch milliseconds on the day of the first run; stays 0, for the next time of day, until
     * setExecutionDate is called.
     */
    private long executionDate;

    public CalendarJobMeta( String threadPoolName, String repetitionName ) {
        super(threadPoolName, repetitionName);
    }

    public TaskEngineENUM.RepetitionType getRepetitionType() {
        return repetitionType;
    }

    public void setRepetitionType( TaskEngineENUM.RepetitionType repetitionType ) {
        this.repetitionType = repetitionType;
    }

    public int getHours() {
        return hours;
    }

    public void setHours( int hours ) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes( int minutes ) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds( int seconds ) {
        this.seconds = seconds;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek( int[] daysOfWeek ) {
        this.daysOfWeek = daysOfWeek;
    }

    public long getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate( long executionDate ) {
        this.executionDate = executionDate;
    }
}
