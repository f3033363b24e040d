/*
 * Queue client whose init and produce both return at once without doing anything or throwing, so
 * payloads given to produce go nowhere.
 */
package com.adventnet.zoho.search.queue.op;

import com.adventnet.zoho.search.queue.handler.QueueClient;

public class OPQueueClient implements QueueClient {
    public void produce(String queueName, int action, String key, byte[] data) throws Exception {
    }

    public void init() throws Exception {
    }
}
