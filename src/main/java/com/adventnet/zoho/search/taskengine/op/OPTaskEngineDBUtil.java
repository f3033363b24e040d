/*
 * Static query helpers for OPTaskEngineClient. createScheduleTaskTable writes a job's task row,
 * its link to an already stored Schedule, and its retry row. getDataObject is the single-condition
 * select behind every lookup chain in the client, whose callers use only the first row returned.
 */
package com.adventnet.zoho.search.taskengine.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.search.taskengine.object.RepetitiveJobInfo;

public class OPTaskEngineDBUtil {

	/**
	 * Reads the Schedule by repetition name and uses its first row, so the schedule must already
	 * exist. All three new rows are stored together in one pers.add call.
	 */
	public static void createScheduleTaskTable(RepetitiveJobInfo repetitiveJobInfo,Persistence pers) throws Exception {
		DataObject data = pers.constructDataObject();
	   
	    Row taskengineRow = new Row("TaskEngine_Task");
	    taskengineRow.set(2, ""+repetitiveJobInfo.getJobId());
	    taskengineRow.set(3, repetitiveJobInfo.getJobClass());
	    
	    SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("Schedule"));
        selectQuery.addSelectColumn(new Column("Schedule", "*"));
        
        Criteria criteria = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), repetitiveJobInfo.getRepetitionName(), 0);
        selectQuery.setCriteria(criteria);
        
	    DataObject scheduleObject = pers.get(selectQuery);
	    Row scheduleRow = scheduleObject.getFirstRow("Schedule");
                
	    Row scheduledTaskRow = new Row("Scheduled_Task");
	    // Both link rows take their task value from the unsaved TaskEngine_Task row, so they are
	    // tied to it before anything is stored.
	    scheduledTaskRow.set(1,scheduleRow.get(1));
	    scheduledTaskRow.set(2,taskengineRow.get(1));
        
	    scheduledTaskRow.set("RETRY_HANDLER","com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
	    Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
	    scheduledTaskRetryRow.set(1,scheduleRow.get(1));
	    scheduledTaskRetryRow.set(2,taskengineRow.get(1));
	    
	    // Every task gets these same fixed retry values; none of them comes from
	    // RepetitiveJobInfo.
	    scheduledTaskRetryRow.set("RETRY_COUNT",5);
	    scheduledTaskRetryRow.set("RETRY_FACTOR",5);
	    scheduledTaskRetryRow.set("RETRY_TIME_PERIOD",10);
	    scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME","seconds");
	    
	    data.addRow(taskengineRow);
	    data.addRow(scheduledTaskRetryRow);
	    data.addRow(scheduledTaskRow);
	    pers.add(data);
		
		
	}
 	
	/**
	 * Selects selectColumn, which may be "*", from tableName where columnName matches value using
	 * comparator 0, the same comparator every lookup in this code uses.
	 */
	public static DataObject getDataObject(String tableName,String selectColumn,
			String columnName,Object value,Persistence persistence) throws Exception{
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.addSelectColumn(new Column(tableName,selectColumn));
        
        Criteria criteria = new Criteria(new Column(tableName,columnName), value, 0);
        
        selectQuery.setCriteria(criteria);
        
        return persistence.get(selectQuery);
		
	}
}
