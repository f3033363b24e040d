/*
 * Stand-in for the task type of the maker's task engine, which can't be had: what a scheduled
 * job's class implements.
 */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext);

    void stopTask();
}
