/*
 * Passes one text through four components, each taken from ZSComponent. The text is written as a
 * file into a local file-system block, read back and listed. It is then stored in a cache pool,
 * once directly and once through a queued pipeline, and encrypted and decrypted with a salt. Last,
 * a repetitive job is scheduled and the code waits for one run. The steps share only the text.
 * Within a step, order matters: the cache pool is initialised before clients of it are requested,
 * and the block id is taken from the writer after its stream is closed.
 */
import com.adventnet.zoho.search.cache.handler.CacheClient;
import com.adventnet.zoho.search.cache.object.CacheType;
import com.adventnet.zoho.search.endecrypt.handler.EnDecryptClient;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.internal.ZSComponent;
import com.adventnet.zoho.search.scheduler.OPCommonJobScheduler;
import com.adventnet.zoho.search.taskengine.handler.TaskEngineClient;
import com.adventnet.zoho.search.taskengine.object.PeriodicJobMeta;
import com.adventnet.zoho.search.taskengine.object.RepetitiveJobInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Does a search server's part: takes each component through ZSComponent and uses it on a text.
 */
public class ComponentsExample {

    public static void main(String[] args) throws Exception {
        // Only the first argument is used; with none, a built-in greeting is the text.
        String text = args.length > 0 ? args[0] : "hello, search";

        // 1. Write the text into a block of the local file system, read it back and list the folder.
        FSClient writer = ZSComponent.getFSClientForWrite("example", "docs", "notes", null, 2, (short) 1);
        // overwrite true replaces a file of the same name, and gzipWrite false stores the bytes as
        // given, which is why the read below passes false for gzip.
        JSONObject file = new JSONObject().put("filePath", "greeting.txt").put("overwrite", true).put("replicationCount", 1).put("gzipWrite", false);
        try (OutputStream out = writer.write(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Names the block the last write landed in; the reader below is built with this id so that
        // it can find the file.
        String blockId = writer.getBlockId();
        System.out.println("fs: wrote greeting.txt into block " + blockId);
        FSClient reader = ZSComponent.getFSClient("example", "docs", "notes", blockId, 2, false);
        try (InputStream in = reader.read("greeting.txt", blockId, false, false)) {
            System.out.println("fs: read back \"" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\"");
        }
        // Listing the empty path lists the writer's folder, one BlockInfo per file with its block
        // and size in bytes.
        for (BlockInfo info : reader.list("")) {
            System.out.println("fs: listed " + info.getFileName() + " in " + info.getBlockId() + ", " + info.getSize() + " bytes");
        }

        // 2. Set and get it in a cache pool, plainly and through a pipeline.
        ZSComponent.getCacheClient().init("default", "example", 0);
        // A client can only be had for a pool that init has created; for an unknown pool
        // getCacheClient throws, as CacheIT checks.
        CacheClient cache = ZSComponent.getCacheClient("example", 0, CacheType.BASIC);
        // set returns "OK" on success, so this prints that status and then the stored text.
        System.out.println("cache: set " + cache.set("greeting", text) + ", get \"" + cache.get("greeting") + "\"");
        // A closed client refuses further calls, so a new client is taken for the pipeline.
        cache.close();
        // A PIPELINE client queues each call instead of running it; exec runs the queue in order
        // and returns one result per call, here "OK" and then the upper-cased text.
        CacheClient pipeline = ZSComponent.getCacheClient("example", 0, CacheType.PIPELINE);
        pipeline.set("greeting", text.toUpperCase());
        pipeline.get("greeting");
        System.out.println("cache: pipeline exec " + pipeline.exec());
        pipeline.close();

        // 3. Encrypt and decrypt it.
        EnDecryptClient crypto = ZSComponent.getEnDecryptClient();
        // Encryption and decryption ciphers must come from the same salt; decrypting with another
        // salt does not give the text back.
        String encrypted = crypto.encrypt(crypto.getEncryptCipher("example-salt"), text);
        System.out.println("crypto: encrypted " + encrypted);
        System.out.println("crypto: decrypted \"" + crypto.decrypt(crypto.getDecryptCipher("example-salt"), encrypted) + "\"");

        // 4. Schedule the housekeeping job every second, wait for one run, then delete the job.
        TaskEngineClient taskEngine = ZSComponent.getTaskEngineClient();
        PeriodicJobMeta periodic = new PeriodicJobMeta("example-pool", "example-housekeeping");
        periodic.setPeriodicity(1);
        // The numeric id and thread pool name identify the job, and the meta carries its
        // periodicity. The job class is what the scheduler runs on each repetition.
        RepetitiveJobInfo job = new RepetitiveJobInfo(1L, "example-pool");
        job.setRepetitionName("example-housekeeping");
        job.setJobClass(OPCommonJobScheduler.class.getName());
        job.setJobMeta(periodic);
        job.setAdminStatus(true);
        taskEngine.addRepetitiveJob(job);
        // Kept as a snapshot: nextExec moves on after each run, and the loop below detects a run
        // by the change.
        JSONObject details = taskEngine.getSchedulerDetails(job);
        System.out.println("taskengine: scheduled " + details);
        // Polls every 100 ms until nextExec differs from the snapshot; if the job never runs, this
        // never ends.
        while (taskEngine.getSchedulerDetails(job).getString("nextExec").equals(details.getString("nextExec"))) {
            Thread.sleep(100);
        }
        System.out.println("taskengine: ran once, now " + taskEngine.getSchedulerDetails(job));
        taskEngine.deleteJob(job);
        System.out.println("taskengine: job deleted");
    }
}
