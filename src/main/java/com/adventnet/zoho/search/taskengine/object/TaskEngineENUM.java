/*
 * Groups the repetition types and the two reschedule policies used by repetitive jobs.
 */
package com.adventnet.zoho.search.taskengine.object;

public class TaskEngineENUM {
    public enum RepetitionType {
        DAILY,
        WEEKLY, 
        MONTHLY,
        YEARLY,
        NONE
    }
    public enum ReschedulePolicy {
        EXECUTION_FINISH_TIME,
        EXECUTION_START_TIME
    }
}
