/*
 * Stand-in for the scheduler of the maker's task engine, which can't be had. It keeps its state
 * in the Persistence rows and runs each scheduled task on a daemon thread of its own: periodic
 * schedules every TIME_PERIOD UNIT_OF_TIME (policy 1 counts from the start of the last run, any
 * other from its end), calendar schedules at their time of day. Admin status 3 runs, 4 skips.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final int ENABLED = 3;

    private static final int DISABLED = 4;

    /** How often a waiting task looks at its row again, in milliseconds. */
    private static final long TICK = 100;

    /**
     * Fills and stores the Task_Input row, then runs the task at each of its schedule's times on a
     * thread named after the pool. mode and transactionTimeout are not used here.
     */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInputDO, int reschedulePolicy, int mode, int transactionTimeout, String threadPoolName) throws Exception {
        long scheduleId = firstRow("Schedule", "SCHEDULE_NAME", scheduleName).getLong("SCHEDULE_ID");
        Row taskInput = taskInputDO.getFirstRow("Task_Input");
        taskInput.set("TASK_ID", firstRow("TaskEngine_Task", "TASK_NAME", taskName).getLong("TASK_ID"));
        taskInput.set("SCHEDULE_ID", scheduleId);
        taskInput.set("SCHEDULE_TIME", new Timestamp(nextTime(scheduleId, System.currentTimeMillis(), false)));
        taskInput.set("ADMIN_STATUS", ENABLED);
        persistence().add(taskInputDO);
        long instanceId = taskInput.getLong("INSTANCE_ID");
        Thread thread = new Thread(() -> run(instanceId, reschedulePolicy), threadPoolName);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void setTaskInputAdminStatus(long instanceId, int status) {
        Row taskInput = firstRow("Task_Input", "INSTANCE_ID", instanceId);
        taskInput.set("ADMIN_STATUS", status);
        update(taskInput);
    }

    /** The rows given replace the stored ones; a new period counts from the next run. */
    public void updateSchedule(DataObject scheduleDO) {
        persistence().update(scheduleDO);
    }

    /** Stops the task's runs and removes its rows. */
    public synchronized void unscheduleTask(long scheduleId, long taskId) {
        for (String tableName : new String[]{"Task_Input", "Scheduled_Task", "ScheduledTask_Retry", "TaskEngine_Task"}) {
            persistence().delete(new Criteria(new Column(tableName, "TASK_ID"), taskId, 0));
        }
    }

    /** Unschedules every task of the schedule, then removes the schedule's rows. */
    public synchronized void removeSchedule(long scheduleId) {
        Row scheduledTask;
        while ((scheduledTask = firstRow("Scheduled_Task", "SCHEDULE_ID", scheduleId)) != null) {
            unscheduleTask(scheduleId, scheduledTask.getLong("TASK_ID"));
        }
        for (String tableName : new String[]{"Schedule", "Periodic", "Calendar"}) {
            persistence().delete(new Criteria(new Column(tableName, "SCHEDULE_ID"), scheduleId, 0));
        }
    }

    private void run(long instanceId, int reschedulePolicy) {
        try {
            Row taskInput;
            // Ends once the Task_Input row is gone.
            while ((taskInput = firstRow("Task_Input", "INSTANCE_ID", instanceId)) != null) {
                if (System.currentTimeMillis() < taskInput.getTimestamp("SCHEDULE_TIME").getTime()) {
                    Thread.sleep(TICK);
                    continue;
                }
                long startTime = System.currentTimeMillis();
                if (taskInput.getInt("ADMIN_STATUS") != DISABLED) {
                    execute(taskInput.getLong("TASK_ID"));
                }
                long nextTime = nextTime(taskInput.getLong("SCHEDULE_ID"), reschedulePolicy == 1 ? startTime : System.currentTimeMillis(), true);
                synchronized (this) {
                    taskInput = firstRow("Task_Input", "INSTANCE_ID", instanceId);
                    if (nextTime == 0 || taskInput == null) {
                        return;
                    }
                    taskInput.set("SCHEDULE_TIME", new Timestamp(nextTime));
                    update(taskInput);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled task instance " + instanceId + " stopped", e);
        }
    }

    private void execute(long taskId) {
        try {
            String className = firstRow("TaskEngine_Task", "TASK_ID", taskId).getString("CLASS_NAME");
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(new TaskContext(taskId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task " + taskId + " failed", e);
        }
    }

    /**
     * The schedule's first time after the given one, or 0 when it has no more: a calendar starts on
     * its execution date when that is later; a NONE calendar runs once, DAILY each day, WEEKLY on
     * its days of week (without any, once a week), MONTHLY and YEARLY each month or year from the
     * day it was scheduled.
     */
    private long nextTime(long scheduleId, long after, boolean hasRun) {
        Row periodic = firstRow("Periodic", "SCHEDULE_ID", scheduleId);
        if (periodic != null) {
            return after + TimeUnit.valueOf(periodic.getString("UNIT_OF_TIME").toUpperCase()).toMillis(periodic.getLong("TIME_PERIOD"));
        }
        Row calendarRow = firstRow("Calendar", "SCHEDULE_ID", scheduleId);
        if (calendarRow == null || (hasRun && calendarRow.getString("REPEAT_FREQUENCY").equals("NONE"))) {
            return 0;
        }
        String frequency = calendarRow.getString("REPEAT_FREQUENCY");
        int[] daysOfWeek = (int[]) calendarRow.get("DAYS_OF_WEEK");
        boolean onDays = frequency.equals("WEEKLY") && daysOfWeek.length > 0;
        int step = frequency.equals("MONTHLY") ? Calendar.MONTH : frequency.equals("YEARLY") ? Calendar.YEAR
                : frequency.equals("WEEKLY") && !onDays ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH;
        int timeOfDay = calendarRow.getInt("TIME_OF_DAY");
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Math.max(after, calendarRow.getLong("EXECUTION_DATE")));
        next.set(Calendar.HOUR_OF_DAY, timeOfDay / 3600);
        next.set(Calendar.MINUTE, timeOfDay / 60 % 60);
        next.set(Calendar.SECOND, timeOfDay % 60);
        next.set(Calendar.MILLISECOND, 0);
        while (next.getTimeInMillis() <= after || (onDays && Arrays.stream(daysOfWeek).noneMatch(day -> day == next.get(Calendar.DAY_OF_WEEK)))) {
            next.add(step, 1);
        }
        return next.getTimeInMillis();
    }

    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    private static Row firstRow(String tableName, String columnName, Object value) {
        SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(new Criteria(new Column(tableName, columnName), value, 0));
        return persistence().get(query).getFirstRow(tableName);
    }

    private static void update(Row row) {
        DataObject dataObject = persistence().constructDataObject();
        dataObject.addRow(row);
        persistence().update(dataObject);
    }
}
