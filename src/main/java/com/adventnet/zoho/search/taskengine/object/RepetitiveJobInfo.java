/*
 * Describes a repeating job: the job class to run, its admin status, repetition name, reschedule
 * policy, transaction timeout and an attached JobMeta, on top of the inherited id and pool. Every
 * one of these is set after construction through setters, and only the reschedule policy has a
 * non-default starting value.
 */
package com.adventnet.zoho.search.taskengine.object;

public class RepetitiveJobInfo extends JobInfo {

    private String jobClass;

    /**
     * Boxed Boolean, so it stays null until setAdminStatus is called; unboxing the getter's result
     * before then throws a NullPointerException.
     */
    private Boolean isAdminStatus;

    /**
     * Kept apart from the repetition name inside jobMeta; setting one never changes the other, so
     * the two can disagree.
     */
    private String repetitionName;
    
    /**
     * Jobs that never call setReschedulePolicy use EXECUTION_FINISH_TIME.
     */
    private TaskEngineENUM.ReschedulePolicy reschedulePolicy = TaskEngineENUM.ReschedulePolicy.EXECUTION_FINISH_TIME;

    private int transactionTimeout;

    private JobMeta jobMeta;

    public RepetitiveJobInfo( long jobId, String threadPoolName ) {
        super(jobId, threadPoolName);
    }

    /**
     * Uses JobInfo's pool-only constructor, so jobId is 0 for jobs built this way.
     */
    public RepetitiveJobInfo( String threadPoolName ) {
        super(threadPoolName);
    }
    
    public TaskEngineENUM.ReschedulePolicy getReschedulePolicy() {
        return reschedulePolicy;
    }

    public void setReschedulePolicy(TaskEngineENUM.ReschedulePolicy reschedulePolicy) {
        this.reschedulePolicy = reschedulePolicy;
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public void setJobMeta( JobMeta jobMeta ) {
        this.jobMeta = jobMeta;

    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass( String jobClass ) {
        this.jobClass = jobClass;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }

    public void setTransactionTimeout( int transactionTimeout ) {
        this.transactionTimeout = transactionTimeout;
    }

    public String getRepetitionName() {
        return repetitionName;
    }

    public void setRepetitionName( String repetitionName ) {
        this.repetitionName = repetitionName;

    }

    public Boolean IsAdminStatus() {
        return isAdminStatus;

    }

    public void setAdminStatus( Boolean isAdminStatus ) {
        this.isAdminStatus = isAdminStatus;
    }

}
