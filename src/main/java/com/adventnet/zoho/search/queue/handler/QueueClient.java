/*
 * Contract for a queue producer that publishes a keyed byte payload with an int action code, plus
 * an init hook.
 */
package com.adventnet.zoho.search.queue.handler;

public interface QueueClient {
    public void produce(String queueName, int action, String key, byte[] data) throws Exception;

    public void init() throws Exception;
}
