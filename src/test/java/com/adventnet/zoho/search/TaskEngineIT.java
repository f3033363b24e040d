package com.adventnet.zoho.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.zoho.search.cache.handler.CacheClient;
import com.adventnet.zoho.search.cache.object.CacheType;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.scheduler.OPCommonJobScheduler;
import com.adventnet.zoho.search.taskengine.handler.TaskEngineClient;
import com.adventnet.zoho.search.taskengine.object.OneTimeJobInfo;
import com.adventnet.zoho.search.taskengine.object.PeriodicJobMeta;
import com.adventnet.zoho.search.taskengine.object.RepetitiveJobInfo;
import com.adventnet.zoho.search.taskengine.op.OPTaskEngineDBUtil;
import com.adventnet.zoho.search.taskengine.scheduler.AbstractRunnableJob;
import com.adventnet.zoho.search.util.ServerUtil;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskEngineIT {

    private static final String POOL = "taskengine-it";

    private static TaskEngineClient taskEngine;

    @BeforeAll
    static void client() throws Exception {
        taskEngine = ZSComponent.getTaskEngineClient();
    }

    /** Counts its runs, and records the time of the last, by task id. */
    public static class CountingJob extends AbstractRunnableJob {

        static final Map<Long, AtomicInteger> RUNS = new ConcurrentHashMap<Long, AtomicInteger>();

        static final Map<Long, Long> LAST_RUN = new ConcurrentHashMap<Long, Long>();

        @Override
        public void execute(long taskId) {
            LAST_RUN.put(taskId, System.currentTimeMillis());
            RUNS.computeIfAbsent(taskId, id -> new AtomicInteger()).incrementAndGet();
        }
    }

    private static RepetitiveJobInfo periodicJob(long jobId, String repetitionName, String jobClass) throws Exception {
        PeriodicJobMeta periodic = new PeriodicJobMeta(POOL, repetitionName);
        periodic.setPeriodicity(1);
        RepetitiveJobInfo job = new RepetitiveJobInfo(jobId, POOL);
        job.setRepetitionName(repetitionName);
        job.setJobClass(jobClass);
        job.setJobMeta(periodic);
        job.setAdminStatus(true);
        taskEngine.addRepetitiveJob(job);
        return job;
    }

    private static long taskId(long jobId) throws Exception {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        return OPTaskEngineDBUtil.getDataObject("TaskEngine_Task", "TASK_ID", "TASK_NAME", "" + jobId, persistence).getFirstRow("TaskEngine_Task").getLong("TASK_ID");
    }

    private static int runs(long taskId) {
        return CountingJob.RUNS.getOrDefault(taskId, new AtomicInteger()).get();
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    void periodicJobRunsEveryPeriodAndItsPeriodChanges() throws Exception {
        RepetitiveJobInfo job = periodicJob(101L, "te-periodic", CountingJob.class.getName());
        long taskId = taskId(101L);
        assertTrue(waitFor(() -> runs(taskId) >= 2));

        JSONObject details = taskEngine.getSchedulerDetails(job);
        assertEquals("periodic", details.getString("repetition"));
        assertEquals("true", details.getString("status"));
        assertEquals("te-periodic", details.getString("name"));
        assertEquals("1", details.getString("periodicity"));
        assertNotNull(java.sql.Timestamp.valueOf(details.getString("nextExec")));

        PeriodicJobMeta periodic = new PeriodicJobMeta(POOL, "te-periodic");
        assertEquals(1, taskEngine.getPeriodicity(periodic));
        periodic.setPeriodicity(30);
        taskEngine.updatePeriodicity(periodic);
        assertEquals(30, taskEngine.getPeriodicity(periodic));
        assertEquals("30", taskEngine.getSchedulerDetails(job).getString("periodicity"));
        taskEngine.deleteRepetition(job);
    }

    @Test
    void oneTimeJobsRunOnceEachAtItsOwnTime() throws Exception {
        long[] jobIds = {102L, 107L};
        long[] dueTimes = {System.currentTimeMillis() + 2000, System.currentTimeMillis() + 4000};
        OneTimeJobInfo[] jobs = new OneTimeJobInfo[2];
        for (int i = 0; i < 2; i++) {
            jobs[i] = new OneTimeJobInfo(jobIds[i], POOL);
            jobs[i].setClassName(CountingJob.class.getName());
            jobs[i].setTimeOfExecution(dueTimes[i]);
            taskEngine.addOneTimeJob(jobs[i]);
        }
        OneTimeJobInfo nextDay = new OneTimeJobInfo(108L, POOL);
        nextDay.setClassName(CountingJob.class.getName());
        nextDay.setTimeOfExecution(dueTimes[0] + 24 * 3600 * 1000L);
        taskEngine.addOneTimeJob(nextDay);
        long firstTask = taskId(102L);
        long secondTask = taskId(107L);
        long nextDayTask = taskId(108L);
        assertEquals("calender", taskEngine.getSchedulerDetails(jobs[1]).getString("repetition"));
        assertEquals("true", taskEngine.getSchedulerDetails(jobs[1]).getString("status"));
        assertEquals(0, runs(firstTask) + runs(secondTask));
        assertTrue(waitFor(() -> runs(firstTask) == 1 && runs(secondTask) == 1));
        Thread.sleep(1500);
        assertEquals(1, runs(firstTask));
        assertEquals(1, runs(secondTask));
        assertTrue(Math.abs(CountingJob.LAST_RUN.get(firstTask) - dueTimes[0]) < 1500);
        assertTrue(Math.abs(CountingJob.LAST_RUN.get(secondTask) - dueTimes[1]) < 1500);
        assertEquals(0, runs(nextDayTask));
        taskEngine.deleteJob(jobs[0]);
        taskEngine.deleteJob(jobs[1]);
        taskEngine.deleteJob(nextDay);
    }

    @Test
    void pausedJobDoesNotRunUntilResumed() throws Exception {
        RepetitiveJobInfo job = periodicJob(103L, "te-pause", CountingJob.class.getName());
        long taskId = taskId(103L);
        assertTrue(waitFor(() -> runs(taskId) >= 1));

        job.setAdminStatus(false);
        taskEngine.updateAdminStatus(job);
        assertEquals("false", taskEngine.getSchedulerDetails(job).getString("status"));
        Thread.sleep(300);
        int paused = runs(taskId);
        Thread.sleep(2200);
        assertEquals(paused, runs(taskId));

        job.setAdminStatus(true);
        taskEngine.updateAdminStatus(job);
        assertEquals("true", taskEngine.getSchedulerDetails(job).getString("status"));
        assertTrue(waitFor(() -> runs(taskId) > paused));
        taskEngine.deleteRepetition(job);
    }

    @Test
    void deletedJobsAndRepetitionsRunNoMore() throws Exception {
        RepetitiveJobInfo first = periodicJob(104L, "te-delete-job", CountingJob.class.getName());
        RepetitiveJobInfo second = periodicJob(105L, "te-delete-repetition", CountingJob.class.getName());
        long firstTask = taskId(104L);
        long secondTask = taskId(105L);
        assertTrue(waitFor(() -> runs(firstTask) >= 1 && runs(secondTask) >= 1));

        taskEngine.deleteJob(first);
        taskEngine.deleteRepetition(second);
        Thread.sleep(300);
        int firstRuns = runs(firstTask);
        int secondRuns = runs(secondTask);
        Thread.sleep(2200);
        assertEquals(firstRuns, runs(firstTask));
        assertEquals(secondRuns, runs(secondTask));
        taskEngine.deleteRepetition(first);
    }

    @Test
    void housekeepingJobExpiresKeysRemovesMarkedBlocksAndRecordsSizes() throws Exception {
        ZSComponent.getCacheClient().init("default", POOL, 0);
        CacheClient cache = ZSComponent.getCacheClient(POOL, 0, CacheType.BASIC);
        cache.setex("due", "1", 0);

        Path index = Paths.get(ServerUtil.getServerHomeURL(), "LuceneIndex");
        boolean indexExisted = Files.exists(index);
        String store = "te-it-" + UUID.randomUUID();
        FSClient fs = ZSComponent.getFSClientForWrite(store, "svc", "idx", null, 2, (short) 1);
        try (OutputStream out = fs.write(new JSONObject().put("filePath", "kept.txt").put("overwrite", true).put("replicationCount", 1).put("gzipWrite", false))) {
            out.write("123".getBytes());
        }
        String keptBlock = LocalFSUtil.getBlockName(fs.getBlockId());
        Path folder = index.resolve("2/" + store + "/idx");
        Path marked = Files.createDirectories(folder.resolve("blk_999998"));
        Files.writeString(marked.resolve("x.dat"), "x");
        Files.createFile(folder.resolve(".blk_999998_deleted"));
        Path sizes = index.resolve("2/.blockinfo/blocksize.txt");

        RepetitiveJobInfo job = periodicJob(106L, "te-housekeeping", OPCommonJobScheduler.class.getName());
        try {
            assertTrue(waitFor(() -> {
                try {
                    return Files.exists(sizes) && Files.readAllLines(sizes).contains(keptBlock + "=3");
                } catch (Exception e) {
                    return false;
                }
            }));
            assertFalse(cache.exists("due"));
            assertFalse(Files.exists(marked));
        } finally {
            taskEngine.deleteRepetition(job);
            cache.close();
            new NIOHandler().delete(indexExisted ? index.resolve("2/" + store) : index);
        }
    }
}
