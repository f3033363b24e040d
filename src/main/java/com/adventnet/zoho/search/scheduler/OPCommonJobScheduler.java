/*
 * Runs three JVM-local upkeep steps each time the job executes, in a fixed order. It first expires
 * keys in the in-memory cache, then deletes hidden blocks through the local file client, then
 * calls that client's block-size update. All three are static calls, so the job keeps no state of
 * its own and ignores the job ID it receives.
 */
package com.adventnet.zoho.search.scheduler;

import com.adventnet.zoho.search.cache.op.InMemoryCacheClient;
import com.adventnet.zoho.search.fs.op.LocalFSClient;
import com.adventnet.zoho.search.taskengine.scheduler.AbstractRunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPCommonJobScheduler extends AbstractRunnableJob {
	private static final Logger LOGGER = Logger.getLogger(OPCommonJobScheduler.class.getName());
	
    @Override
    public void execute(long jobID) throws Exception {
        /*
         * JVM common tasks
         */
        try {
            // Each step has its own try block, so an exception from one is logged at SEVERE and
            // the later steps still run; none of them is rethrown to the caller.
            InMemoryCacheClient.expire();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while expiring the key in In-memory cache",e);
        }
        try {
            LocalFSClient.deleteHiddenBlocks();
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while delete the hidden blocks",e);
        }
        try{
            LocalFSClient.updateBlockSize();
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while updating the block Size",e);
        }
    }

}
