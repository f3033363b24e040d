/*
 * Implements TaskEngineClient on top of the Scheduler and Persistence beans, which each method
 * looks up from BeanUtil on every call. Jobs enter through addRepetitiveJob. It first stores the
 * repetition as a Schedule row with a Periodic or Calendar child. Next it has OPTaskEngineDBUtil
 * write the task and its link rows, and then it schedules a Task_Input for the job. addOneTimeJob
 * reuses this path with a one-shot calendar repetition. Later calls find a job again by its id
 * stored as a string, follow TASK_ID to Task_Input or Scheduled_Task, and find repetitions by
 * SCHEDULE_NAME, so a repetition's name must be stored before its task is created.
 */
package com.adventnet.zoho.search.taskengine.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.zoho.search.taskengine.handler.TaskEngineClient;
import com.adventnet.zoho.search.taskengine.object.CalendarJobMeta;
import com.adventnet.zoho.search.taskengine.object.JobInfo;
import com.adventnet.zoho.search.taskengine.object.JobMeta;
import com.adventnet.zoho.search.taskengine.object.OneTimeJobInfo;
import com.adventnet.zoho.search.taskengine.object.PeriodicJobMeta;
import com.adventnet.zoho.search.taskengine.object.RepetitiveJobInfo;
import com.adventnet.zoho.search.taskengine.object.TaskEngineENUM;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONObject;

/**
 * Holds no fields, so instances share nothing beyond the looked-up beans and the database.
 */
public class OPTaskEngineClient implements TaskEngineClient{
	
	 @Override
	 public void addOneTimeJob(OneTimeJobInfo oneTimeJobInfo) throws Exception {
		  // A one-time job is stored as a repetitive job with a calendar repetition of type NONE,
		  // named "OTJ_<jobId>" so that each one-time job has a schedule of its own.
		  CalendarJobMeta calendarJobMeta = getCalendarJobParamsForOTJ(oneTimeJobInfo);
		   RepetitiveJobInfo repetitiveJobInfo = new RepetitiveJobInfo(oneTimeJobInfo.getJobId(), oneTimeJobInfo.getThreadPoolName());
		   
		  repetitiveJobInfo.setRepetitionName(calendarJobMeta.getRepetitionName());
		   repetitiveJobInfo.setJobClass(oneTimeJobInfo.getClassName());
		   // Maps to reschedule mode 2 in addRepetitiveJob.
		   repetitiveJobInfo.setReschedulePolicy(TaskEngineENUM.ReschedulePolicy.EXECUTION_FINISH_TIME);
		   repetitiveJobInfo.setTransactionTimeout(oneTimeJobInfo.getTransactionTimeOut());
		   repetitiveJobInfo.setJobMeta(calendarJobMeta);
		   // With admin status true, addRepetitiveJob does not call updateAdminStatus after
		   // scheduling.
		   repetitiveJobInfo.setAdminStatus(true);
		   
		  addRepetitiveJob(repetitiveJobInfo);
	     
	     }
	 
	 private static CalendarJobMeta getCalendarJobParamsForOTJ(OneTimeJobInfo oneTimeJobInfo) {
	    	
	    	// The repetition name is built from the job id, so job 42 gets the name "OTJ_42";
	    	// adding the same job id twice gives two Schedule rows with the same name.
	    	CalendarJobMeta calendarJobMeta = new CalendarJobMeta(oneTimeJobInfo.getThreadPoolName(), "OTJ_" + oneTimeJobInfo.getJobId());
	    	calendarJobMeta.setRepetitionType(TaskEngineENUM.RepetitionType.NONE);
	    		
	    	long scheduleTime = oneTimeJobInfo.getTimeOfExecution();
	    	Date resultdate = new Date(scheduleTime);
	    	// The time of day of getTimeOfExecution, in the default time zone, is carried over as
	    	// hours, minutes and seconds, and its day as the execution date. For example, 14:05:09
	    	// gives hours 14, minutes 5 and seconds 9.
	    	calendarJobMeta.setExecutionDate(scheduleTime);
	    	int hours = resultdate.getHours();
	    	int minutes = resultdate.getMinutes();
	    	int seconds = resultdate.getSeconds();
	    	
	    	calendarJobMeta.setHours(hours);
			calendarJobMeta.setMinutes(minutes);
			calendarJobMeta.setSeconds(seconds);
			// An empty array makes addCalenderRepetition skip setDaysOfWeek, because it checks the
			// length.
			calendarJobMeta.setDaysOfWeek(new int[0]);
			return calendarJobMeta;
		}

	 @Override
	 public void addRepetitiveJob(RepetitiveJobInfo repetitiveJobInfo) throws Exception {
	    	
	    	// When jobMeta is null or is neither subclass, no Schedule row is written here, and
	    	// createScheduleTaskTable then needs a Schedule already stored under the repetition
	    	// name.
	    	JobMeta jobMeta = repetitiveJobInfo.getJobMeta(); 
	    	// Scheduler reschedule mode: 1 = from execution start time, 2 = from execution finish time
	    	TaskEngineENUM.ReschedulePolicy reschedulePolicy = repetitiveJobInfo.getReschedulePolicy();
	    	// Any policy other than EXECUTION_START_TIME, including null, keeps mode 2.
	    	int rsp_Policy = 2;
			if (reschedulePolicy == TaskEngineENUM.ReschedulePolicy.EXECUTION_START_TIME) {
				rsp_Policy = 1;
			}
			
	    	 if(jobMeta != null) {
	        	
	    		if(jobMeta instanceof PeriodicJobMeta) 
	    			addPeriodicRepetition((PeriodicJobMeta)jobMeta, reschedulePolicy);
	    		else if(jobMeta instanceof CalendarJobMeta)
	    			addCalenderRepetition((CalendarJobMeta) jobMeta);
	        }
	    	
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	
	    	// Must come after the repetition rows are added, because it reads the Schedule row
	    	// back by repetition name to link the task to it.
	    	OPTaskEngineDBUtil.createScheduleTaskTable(repetitiveJobInfo,persistence); 
	    	
	    	Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	        DataObject taskInputDO = persistence.constructDataObject();
	        // An otherwise empty Task_Input row goes to scheduleTask as the task's input.
	        Row taskInputRow = new Row("Task_Input");
	        taskInputDO.addRow(taskInputRow);
	        
		    // The task is registered under the job id as a string; updateAdminStatus, deleteJob
		    // and getSchedulerDetails all look the task up by that same string.
		    scheduler.scheduleTask(repetitiveJobInfo.getRepetitionName(), ""+repetitiveJobInfo.getJobId(), taskInputDO,rsp_Policy,0,repetitiveJobInfo.getTransactionTimeout(), repetitiveJobInfo.getThreadPoolName());
	        // This runs after scheduleTask because updateAdminStatus reads the Task_Input row that
	        // scheduling creates.
	        if(!repetitiveJobInfo.IsAdminStatus())
	        	updateAdminStatus(repetitiveJobInfo);
	        
	    }
	 
	
	 /**
	  * Builds the Schedule and Periodic rows in one DataObject and stores both with a single
	  * pers.add call.
	  */
	 public void addPeriodicRepetition(PeriodicJobMeta periodicJobMeta, TaskEngineENUM.ReschedulePolicy reschedulePolicy) throws Exception {
    	 	
    	 	Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
    	 	DataObject data = pers.constructDataObject();
 			
        	Row scheduleRow = new Row("Schedule");
        	scheduleRow.set(2, periodicJobMeta.getRepetitionName());
        	
        	Row periodicRow = new Row("Periodic");
        	// The value is copied from the new Schedule row before either row is added, so the two
        	// rows reach the DataObject already linked.
        	periodicRow.set(1, scheduleRow.get(1));											// foreign key SCHEDULE_ID
        	periodicRow.set(4, periodicJobMeta.getPeriodicity());
        	periodicRow.set(5, periodicJobMeta.getUnitOfTime());
        	
        	data.addRow(scheduleRow);
        	data.addRow(periodicRow);
        	pers.add(data);
	 }
	 
	 public void addCalenderRepetition(CalendarJobMeta calendarJobMeta) throws Exception {
    	 
    	 	Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
    	 	DataObject data = pers.constructDataObject();
    	 	
    	 	Row scheduleRow = new Row("Schedule");
	    	scheduleRow.set(2, calendarJobMeta.getRepetitionName());
	    	
	    	CalendarRowConfig calRowConf = new CalendarRowConfig();
	    	// Any repetition type not listed, including NONE and null, becomes schedule type
	    	// "NONE".
	    	if(calendarJobMeta.getRepetitionType() == TaskEngineENUM.RepetitionType.DAILY)
	    		calRowConf.setScheduleType("DAILY");
	    	else if(calendarJobMeta.getRepetitionType() == TaskEngineENUM.RepetitionType.WEEKLY)
	    		calRowConf.setScheduleType("WEEKLY");
	    	else if(calendarJobMeta.getRepetitionType() == TaskEngineENUM.RepetitionType.MONTHLY)
	    		calRowConf.setScheduleType("MONTHLY");
	    	else if(calendarJobMeta.getRepetitionType() == TaskEngineENUM.RepetitionType.YEARLY)
	    		calRowConf.setScheduleType("YEARLY");
	    	else
	    		calRowConf.setScheduleType("NONE");
	    	
	    	calRowConf.setExecutionTime(calendarJobMeta.getHours(), calendarJobMeta.getMinutes(), calendarJobMeta.getSeconds());
	    	calRowConf.setExecutionDate(calendarJobMeta.getExecutionDate());
	    	
	    	if(calendarJobMeta.getDaysOfWeek().length > 0)
	    		calRowConf.setDaysOfWeek(calendarJobMeta.getDaysOfWeek());
	    	
	    	// The calendar row takes its link from the unsaved Schedule row, the same way the
	    	// Periodic row does in addPeriodicRepetition.
	    	Row calendarRow = calRowConf.toCalendarRow();
        	calendarRow.set(1, scheduleRow.get(1));											// foreign key SCHEDULE_ID
	    	data.addRow(scheduleRow);
        	data.addRow(calendarRow);
        	
        	pers.add(data);
	 }
     @Override
     public void updateAdminStatus(RepetitiveJobInfo repetitiveJobInfo) throws Exception {
	    	Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	DataObject object = OPTaskEngineDBUtil.getDataObject("TaskEngine_Task", "TASK_ID", "TASK_NAME", ""+repetitiveJobInfo.getJobId(),persistence);
	    	Row row = object.getFirstRow("TaskEngine_Task");
	    	
	    	long taskId = row.getLong("TASK_ID");
	    	
	    	object = OPTaskEngineDBUtil.getDataObject("Task_Input", "INSTANCE_ID", "TASK_ID", taskId,persistence);
	    	row = object.getFirstRow("Task_Input");
	    	
	    	long taskInputId = row.getLong("INSTANCE_ID");
	    	
	    	if(repetitiveJobInfo.IsAdminStatus())
	    		scheduler.setTaskInputAdminStatus(taskInputId, 3);
	    	else
	    		scheduler.setTaskInputAdminStatus(taskInputId, 4);
	    }

	    @Override
	    public void updatePeriodicity(PeriodicJobMeta periodicJobMeta) throws Exception {
	    	Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	// Loads the named schedule through the "Schedule_Pers" personality and changes only
	    	// TIME_PERIOD. The unit of time is kept, and the scheduler applies the change through
	    	// updateSchedule.
	    	DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"),periodicJobMeta.getRepetitionName(),0));
	    	scheduleDO.set("Periodic", "TIME_PERIOD", (long)periodicJobMeta.getPeriodicity());
	    	scheduler.updateSchedule(scheduleDO);
	    }

	    @Override
	    public int getPeriodicity(PeriodicJobMeta periodicJobMeta) throws Exception {
	    	
	    	Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
	    	
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Periodic"));
	    	selectQuery.addSelectColumn(new Column("Periodic", "TIME_PERIOD"));
	    	
	    	DataObject object = OPTaskEngineDBUtil.getDataObject("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", periodicJobMeta.getRepetitionName(),pers);
	    	Row row = object.getFirstRow("Schedule");
	    	long scheduleId = row.getLong("SCHEDULE_ID");
	    	// Selects by column index 1 of Periodic, the column that addPeriodicRepetition fills
	    	// with the Schedule link.
	    	Criteria criteria = new Criteria(new Column("Periodic",1), scheduleId, 0);
	    	
	    	selectQuery.setCriteria(criteria);
			DataObject scheduleObject = pers.get(selectQuery);
			Row scheduleRow = scheduleObject.getFirstRow("Periodic");
	    	
	    	// Unboxes the stored TIME_PERIOD as an Integer.
	    	return (Integer) scheduleRow.get("TIME_PERIOD");
	    }

	    @Override
	    public  void deleteJob(JobInfo jobInfo) throws Exception {
	    	Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	DataObject object = OPTaskEngineDBUtil.getDataObject("TaskEngine_Task", "TASK_ID", "TASK_NAME", ""+jobInfo.getJobId(),persistence);
	    	Row row = object.getFirstRow("TaskEngine_Task");
	    	
	    	long taskId = row.getLong("TASK_ID");
	    	
	    	object = OPTaskEngineDBUtil.getDataObject("Scheduled_Task", "*","TASK_ID", taskId,persistence);
	    	row = object.getFirstRow("Scheduled_Task");
	    	long scheduleId = row.getLong("SCHEDULE_ID");
	    	scheduler.unscheduleTask(scheduleId, taskId);
	    }

	    @Override
	    public void deleteRepetition(RepetitiveJobInfo repetitiveJobInfo) throws Exception {
	    	Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	// Looks up the repetition by name and removes the first matching schedule.
	    	DataObject object = OPTaskEngineDBUtil.getDataObject("Schedule", "SCHEDULE_ID", "SCHEDULE_NAME", repetitiveJobInfo.getRepetitionName(),persistence);
	    	Row row = object.getFirstRow("Schedule");
	    	
	    	long scheduleId = row.getLong("SCHEDULE_ID");

	    	scheduler.removeSchedule(scheduleId);
	    	
	    }
	    
	    
	    
	    @Override
	    public JSONObject getSchedulerDetails(JobInfo jobInfo) throws Exception {
	    	
	    	JSONObject jobDetails = new JSONObject();
	    	Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	DataObject object = OPTaskEngineDBUtil.getDataObject("TaskEngine_Task", "TASK_ID", "TASK_NAME", ""+jobInfo.getJobId(),persistence);
	    	Row row = object.getFirstRow("TaskEngine_Task");
	    	
	    	long taskId = row.getLong("TASK_ID");
	    	
	    	object = OPTaskEngineDBUtil.getDataObject("Task_Input", "*", "TASK_ID", taskId,persistence);
	    	row = object.getFirstRow("Task_Input");
	    	Timestamp nextExec = row.getTimestamp("SCHEDULE_TIME");
	    	long scheduleId = row.getLong("SCHEDULE_ID");
	    	int status = row.getInt("ADMIN_STATUS");
	    	boolean adminStatus = false;
	    	if(status == 3)
	    		adminStatus = true;
	    	object = OPTaskEngineDBUtil.getDataObject("Schedule", "*", "SCHEDULE_ID", scheduleId,persistence);
	    	row = object.getFirstRow("Schedule");
	    	String repetitionName = row.getString("SCHEDULE_NAME");
	    	// A Periodic row decides the periodic case; only when it is absent is a Calendar row
	    	// checked.
	    	object = OPTaskEngineDBUtil.getDataObject("Periodic", "*", "SCHEDULE_ID", scheduleId,persistence);
	    	row = object.getFirstRow("Periodic");
	    	if(row != null) {
				long periodicity = row.getLong("TIME_PERIOD");
				
				jobDetails.put("repetition", "periodic");
				jobDetails.put("status", ""+adminStatus);
				jobDetails.put("name", repetitionName);
				jobDetails.put("periodicity", ""+periodicity);
				jobDetails.put("nextExec", ""+nextExec);
			}
	    	else {
	    		object = OPTaskEngineDBUtil.getDataObject("Calendar", "REPEAT_FREQUENCY", "SCHEDULE_ID", scheduleId,persistence);
	    		row = object.getFirstRow("Calendar");
	    		if(row != null) {
					// The calendar case reports no periodicity and no nextExec.
					jobDetails.put("repetition", "calender");
					jobDetails.put("status", ""+adminStatus);
					jobDetails.put("name", repetitionName);
				}
	    		else
	    			return null;
			}
	    	return jobDetails;
	    	
	    	
	    }
}
