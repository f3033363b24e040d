/*
 * Adds a job class name, an execution time and a transaction timeout to the job id and pool, each
 * filled in after construction through setters.
 */
package com.adventnet.zoho.search.taskengine.object;

public class OneTimeJobInfo extends JobInfo {

    private String className;
    private long timeOfExecution;
    private int transactionTimeOut;

    /**
     * Only id and pool are set here; className stays null and timeOfExecution and
     * transactionTimeOut stay 0 until their setters are called.
     */
    public OneTimeJobInfo( long jobId, String threadPoolName ) {
        super(jobId, threadPoolName);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName( String className ) {
        this.className = className;
    }

    public long getTimeOfExecution() {
        return timeOfExecution;
    }

    public void setTimeOfExecution( long timeOfExecution ) {
        this.timeOfExecution = timeOfExecution;
    }

    public int getTransactionTimeOut() {
        return transactionTimeOut;
    }

    public void setTransactionTimeOut( int transactionTimeOut ) {
        this.transactionTimeOut = transactionTimeOut;
    }
}
