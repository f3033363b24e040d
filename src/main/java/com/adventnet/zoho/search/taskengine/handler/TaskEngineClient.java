package com.adventnet.zoho.search.taskengine.handler;

import com.adventnet.zoho.search.taskengine.object.JobInfo;
import com.adventnet.zoho.search.taskengine.object.OneTimeJobInfo;
import com.adventnet.zoho.search.taskengine.object.PeriodicJobMeta;
import com.adventnet.zoho.search.taskengine.object.RepetitiveJobInfo;

import org.json.JSONObject;

/**
 * Jobs are addressed either by JobInfo (job id and thread pool name) or by PeriodicJobMeta (thread
 * pool and repetition name), so callers must build the type each method takes. The admin status on
 * RepetitiveJobInfo is a Boolean that stays null until setAdminStatus is called. Every method may
 * throw any Exception.
 */
public interface TaskEngineClient {

    /**
     * This method is to add one time scheduler job
     *
     * @param onetimejob OneTimeJobInfo object
     */
    void addOneTimeJob(OneTimeJobInfo onetimejob) throws Exception;

    /**
     * This method is to add repetetive scheduler job
     *
     * @param repetitiveJobInfo RepetitiveJobInfo object
     */
    void addRepetitiveJob(RepetitiveJobInfo repetitiveJobInfo) throws Exception;

    /**
     * This method is to stop or start the scheduler job using the adminstatus. If
     * adminstatus is false, scheduler job will be stoped. If adminstatus is true,
     * scheduler job will be started.
     *
     * @param jobInfo RepetitiveJobInfo object
     */
    void updateAdminStatus(RepetitiveJobInfo jobInfo) throws Exception;

    /**
     * To update the periodicity of the scheduler job
     *
     * @param jobInfo PeriodicJobMeta object
     */
    void updatePeriodicity(PeriodicJobMeta jobInfo) throws Exception;

    /**
     * Get the periodicity of the scheduler job
     *
     * @param jobInfo PeriodicJobMeta object
     * @return the periodcity of the given scheduler job
     */
    int getPeriodicity(PeriodicJobMeta jobInfo) throws Exception;

    /**
     * To delete the jobs
     *
     * @param jobInfo JobInfo object
     */
    void deleteJob(JobInfo jobInfo) throws Exception;

    /**
     * To delete the repetition
     *
     * @param jobInfo RepetitiveJobInfo object
     */
    void deleteRepetition(RepetitiveJobInfo jobInfo) throws Exception;

    /**
     * To get the scheduler details
     *
     * @param jobInfo JobInfo object
     * @return scheduler details as JSONObject
     */
    JSONObject getSchedulerDetails(JobInfo jobInfo) throws Exception;

}
