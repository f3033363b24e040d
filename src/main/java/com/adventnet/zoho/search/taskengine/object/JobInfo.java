/*
 * Carries a job's id and thread pool name, both fixed at construction with no setters.
 */
package com.adventnet.zoho.search.taskengine.object;

public class JobInfo {

    private long jobId;

    private String threadPoolName;

    public JobInfo( long jobId, String threadPoolName ) {
        this.jobId = jobId;

        this.threadPoolName = threadPoolName;
    }

    /**
     * Leaves jobId at the long default 0, so getJobId returns 0 for jobs built this way.
     */
    public JobInfo( String threadPoolName ) {

        this.threadPoolName = threadPoolName;
    }

    public long getJobId() {
        return jobId;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

}
