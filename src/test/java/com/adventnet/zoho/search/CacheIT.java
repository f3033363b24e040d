/*
 * Integration tests for the cache client that ZSComponent hands out. One pool is created once for
 * the class, and each test opens a fresh BASIC client before it runs and closes it after. The
 * tests cover string, hash, set and list commands, expiry, queued pipelines and transactions, and
 * the rules on key kinds, client state and pools. All tests share the one pool and nothing is
 * cleared between them, so each test prefixes its own keys.
 */
package com.adventnet.zoho.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.cache.handler.CacheClient;
import com.adventnet.zoho.search.cache.object.CacheType;
import com.adventnet.zoho.search.cache.op.InMemoryCacheClient;
import com.adventnet.zoho.search.internal.ZSComponent;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CacheIT {

    /**
     * Pool shared by every test, created at database 0 by createPool.
     */
    private static final String POOL = "cache-it";

    private CacheClient client;

    /**
     * Must run before any client is opened, because getCacheClient throws for a pool that init has
     * not created.
     */
    @BeforeAll
    static void createPool() throws Exception {
        ZSComponent.getCacheClient().init("default", POOL, 0);
    }

    @BeforeEach
    void open() throws Exception {
        client = ZSComponent.getCacheClient(POOL, 0, CacheType.BASIC);
    }

    @AfterEach
    void close() {
        client.close();
    }

    @Test
    void plainValues() throws Exception {
        // setnx returns 0 when the key already exists and 1 when it set it.
        assertEquals("OK", client.set("plain:a", "1"));
        assertEquals("1", client.get("plain:a"));
        assertNull(client.get("plain:missing"));
        assertEquals(0L, client.setnx("plain:a", "2"));
        assertEquals(1L, client.setnx("plain:b", "2"));
        assertEquals("OK", client.setex("plain:c", "3", 100));
        // With a trailing true, set acts only if the key is absent. It gives null for the existing
        // plain:a, which keeps "1", and "OK" for the new plain:d.
        assertNull(client.set("plain:a", "9", 100, true));
        assertEquals("OK", client.set("plain:d", "4", 100, true));
        assertEquals("1", client.get("plain:a"));
        // incrBy on a missing key starts from 0: 0+5=5, then 5-2=3. The number is stored as the
        // string "3".
        assertEquals(5L, client.incrBy("plain:n", 5));
        assertEquals(3L, client.incrBy("plain:n", -2));
        assertEquals("3", client.get("plain:n"));
        // keys takes a glob pattern: * matches any run of characters and ? matches exactly one.
        assertEquals(Set.of("plain:a", "plain:b", "plain:c", "plain:d", "plain:n"), client.keys("plain:*"));
        assertEquals(Set.of("plain:n"), client.keys("pl?in:n"));
        assertTrue(client.exists("plain:b"));
        // Counts only keys that existed: plain:b and plain:c count, plain:missing does not, so 2.
        assertEquals(2L, client.del("plain:b", "plain:c", "plain:missing"));
        assertFalse(client.exists("plain:b"));
    }

    @Test
    void hashesSetsAndLists() throws Exception {
        // hset returns 1 for a new field and 0 when it replaced a value. The map form counts new
        // fields only, so replacing f1 and adding f2 gives 1.
        assertEquals(1L, client.hset("hash", "f1", "v1"));
        assertEquals(0L, client.hset("hash", "f1", "v1b"));
        assertEquals(1L, client.hset("hash", new HashMap<String, String>(Map.of("f1", "v1c", "f2", "v2"))));
        assertEquals(0L, client.hsetnx("hash", "f2", "other"));
        assertEquals(1L, client.hsetnx("hash", "f3", "v3"));
        assertEquals("v1c", client.hget("hash", "f1"));
        // Multi-field hget keeps the order of the fields asked for and puts null where a field is
        // missing.
        assertEquals(Arrays.asList("v2", null, "v3"), client.hget("hash", new String[]{"f2", "none", "f3"}));
        assertEquals(Map.of("f1", "v1c", "f2", "v2", "f3", "v3"), client.hgetAll("hash"));
        assertEquals(Set.of("f1", "f2", "f3"), client.hkeys("hash"));
        assertTrue(client.hexists("hash", "f3"));
        // hincrBy on a missing field starts from 0: 10, then 10-3=7. The count field is the fourth
        // field seen by hlen.
        assertEquals(10L, client.hincrBy("hash", "count", 10));
        assertEquals(7L, client.hincrBy("hash", "count", -3));
        assertEquals(4L, client.hlen("hash"));
        assertEquals(2L, client.hdel("hash", "f1", "f2", "none"));
        assertEquals(Set.of("f3", "count"), client.hkeys("hash"));

        // sset counts members actually added. The repeated a counts once, giving 2; in the second
        // call only c is new, giving 1.
        assertEquals(2L, client.sset("set", "a", "b", "a"));
        assertEquals(1L, client.sset("set", "b", "c"));
        assertEquals(Set.of("a", "b", "c"), client.sget("set"));
        assertTrue(client.sexists("set", "c"));
        assertEquals(List.of(true, false), client.sexists("set", new String[]{"a", "z"}));
        assertEquals(1L, client.sdel("set", "a", "z"));
        assertEquals(Set.of("b", "c"), client.sget("set"));

        // Lists keep duplicates. lrange bounds are inclusive, and negative ones count from the
        // end, so -2..-1 is the last two; a start past the stop gives an empty list.
        assertEquals(4L, client.rpush("list", "a", "b", "a", "c"));
        assertEquals(List.of("a", "b", "a", "c"), client.lrange("list", 0, -1));
        assertEquals(List.of("a", "c"), client.lrange("list", -2, -1));
        assertEquals(List.of("b", "a"), client.lrange("list", 1, 2));
        assertEquals(List.of(), client.lrange("list", 3, 1));
        // A count of 5 allows five removals, but only two a's exist, leaving b, c. An end index
        // past the list is clamped, as lrange 0..10 shows.
        assertEquals(2L, client.lrem("list", 5, "a"));
        assertEquals(List.of("b", "c"), client.lrange("list", 0, 10));
        assertEquals(2L, client.llen("list"));
        // Each value goes to the head in turn, so x then y gives y, x, b, c, and the call returns
        // the new length 4.
        assertEquals(4L, client.lpush("list", "x", "y"));
        assertEquals(List.of("y", "x", "b", "c"), client.lrange("list", 0, -1));
        // 1..-2 keeps the second through the second-to-last element: x, b.
        assertEquals("OK", client.ltrim("list", 1, -2));
        assertEquals(List.of("x", "b"), client.lrange("list", 0, -1));
        assertEquals(1L, client.lpush("new-list", "z"));
        assertEquals(List.of("z"), client.lrange("new-list", 0, -1));
        // A list command on a key holding a set or a hash fails with a message starting WRONGTYPE.
        assertTrue(assertThrows(Exception.class, () -> client.lpush("set", "x")).getMessage().startsWith("WRONGTYPE"));
        assertTrue(assertThrows(Exception.class, () -> client.ltrim("hash", 0, 0)).getMessage().startsWith("WRONGTYPE"));
    }

    @Test
    void theSweepRemovesKeysWhoseDeadlineHasPassed() throws Exception {
        client.set("expiry:due", "1");
        // A deadline of 0 seconds makes the key due at once; expire returns 1 because the key
        // exists, and 0 for the missing key below.
        assertEquals(1L, client.expire("expiry:due", 0));
        client.setex("expiry:later", "2", 100);
        // A later plain set clears this deadline. Likewise, deleting expiry:deleted and rewriting
        // it as a list drops its old deadline, so the sweep must leave both keys.
        client.setex("expiry:reset", "3", 0);
        client.set("expiry:reset", "4");
        client.setex("expiry:deleted", "5", 0);
        client.del("expiry:deleted");
        client.rpush("expiry:deleted", "rewritten");
        assertEquals(0L, client.expire("expiry:missing", 0));
        // Gives the zero-second deadlines time to pass before the sweep.
        Thread.sleep(5);

        // Runs the static sweep directly; afterwards only expiry:due is gone.
        InMemoryCacheClient.expire();
        assertFalse(client.exists("expiry:due"));
        assertEquals("2", client.get("expiry:later"));
        assertEquals("4", client.get("expiry:reset"));
        assertEquals(List.of("rewritten"), client.lrange("expiry:deleted", 0, -1));
    }

    @Test
    void pipelinesAndTransactionsRunTheirQueueAtExec() throws Exception {
        // The same eight calls are queued on a pipeline and then on a transaction, and both must
        // give the same results.
        for (CacheType type : new CacheType[]{CacheType.PIPELINE, CacheType.TRANSACTION}) {
            String key = "queued:" + type;
            CacheClient queue = ZSComponent.getCacheClient(POOL, 0, type);
            queue.set(key, "5");
            queue.incrBy(key, 2);
            queue.get(key);
            queue.hset(key + ":h", "f", "v");
            queue.rpush(key + ":l", "x", "y");
            queue.lpush(key + ":l", "w");
            queue.ltrim(key + ":l", 0, 1);
            queue.del(key, key + ":h");
            // Nothing queued has run before exec, so the plain client still sees no value.
            assertNull(client.get(key));
            List<Object> results = queue.exec();
            // One result per queued call, in order: set "OK", 5+2=7, get "7", hset of a new field
            // 1, rpush length 2, lpush length 3, ltrim "OK", and del 2 for the two keys removed.
            assertEquals(Arrays.asList("OK", 7L, "7", 1L, 2L, 3L, "OK", 2L), results);
            assertEquals(List.of("w", "x"), client.lrange(key + ":l", 0, -1));
            // After exec, the queue client refuses further calls.
            assertThrows(Exception.class, () -> queue.get(key));
            queue.close();
        }
        // A BASIC client has no queue, and its exec returns null.
        assertNull(client.exec());

        CacheClient failing = ZSComponent.getCacheClient(POOL, 0, CacheType.PIPELINE);
        client.set("queued:plain", "v");
        failing.hget("queued:plain", "f");
        // A queued call that fails only surfaces at exec, wrapped in InvocationTargetException
        // whose cause carries the WRONGTYPE message; here hget hits a plain string.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class, failing::exec);
        assertTrue(failure.getCause().getMessage().startsWith("WRONGTYPE"));
        failing.close();
    }

    @Test
    void rulesOnKindsStatesAndPools() throws Exception {
        client.set("rules:plain", "v");
        client.rpush("rules:list", "x");
        Exception wrongType = assertThrows(Exception.class, () -> client.hget("rules:plain", "f"));
        assertTrue(wrongType.getMessage().startsWith("WRONGTYPE"));
        // Reading a list as a plain value, or adding set members to it, also fails. The byte-array
        // get returns the stored value's bytes.
        assertThrows(Exception.class, () -> client.get("rules:list"));
        assertThrows(Exception.class, () -> client.sset("rules:list", "x"));
        assertArrayEquals("v".getBytes(), client.get("rules:plain".getBytes()));

        assertEquals("PONG", client.ping());
        // Only the category passed to init, "default", exists.
        assertTrue(client.isCategoryExists("default"));
        assertFalse(client.isCategoryExists("other"));
        // getNumActive counts open clients of the pool: a second client adds one, closing it takes
        // it back, and the closed client then refuses calls.
        int active = client.getNumActive();
        CacheClient second = ZSComponent.getCacheClient(POOL, 0, CacheType.BASIC);
        assertEquals(active + 1, client.getNumActive());
        second.close();
        assertEquals(active, client.getNumActive());
        assertThrows(Exception.class, () -> second.get("rules:plain"));
        assertThrows(Exception.class, () -> ZSComponent.getCacheClient("no-such-pool", 0, CacheType.BASIC));
    }
}
