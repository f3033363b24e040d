/*
 * Stand-in for the task context of the maker's task engine, which can't be had.
 */
package com.adventnet.taskengine;

public class TaskContext {

    private final long taskId;

    public TaskContext(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskID() {
        return taskId;
    }
}
