/*
 * Emulates a key-value command set of strings, hashes, sets and lists on in-process Cache
 * instances keyed by BytesRef. init builds a pool's cache into a static map, and the constructor
 * binds a client to that cache and counts it as active until close. Most String overloads encode
 * to bytes and call the byte[] overloads, which wrap keys in BytesRef and reach private helpers
 * that type-check and then read or change the stored value in place. PIPELINE and TRANSACTION
 * clients queue data commands, and exec replays them through a reflective method table. Expiry
 * deadlines sit in a static per-pool map that the static expire() sweeps.
 */
package com.adventnet.zoho.search.cache.op;

import com.adventnet.zoho.search.cache.handler.CacheClient;
import com.adventnet.zoho.search.cache.object.CacheType;
import com.adventnet.zoho.search.util.SearchGridUtil;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheOptions;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.commons.CloseableIterator;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.util.BytesRef;
import org.json.JSONObject;

/**
 * The bound cache, mode flags and queued commands belong to each instance. The pool caches, active
 * count, expiry deadlines and method table are static and shared by all clients of this class.
 * Clients bound to the same pool share the stored values, so one client's writes are seen by
 * another.
 */
public class InMemoryCacheClient implements CacheClient {

    private static final Logger LOGGER = Logger.getLogger(InMemoryCacheClient.class.getName());

    /**
     * Bound by the constructor to the pool's cache and kept after close. It stays null on a client
     * made with the no-argument constructor, which is how close tells a counted client from an
     * uncounted one.
     */
    Cache<BytesRef, Object> cache = null;

    /**
     * Number of clients built for a pool and not yet closed, summed over all pools; it is changed
     * only through the two synchronized static methods below.
     */
    private static int numActive = 0;
    /**
     * Maps a pool name to its cache; init fills it, and the constructor and the static expire()
     * read it. A second init for a name replaces the entry, and clients made before that keep the
     * cache they were given.
     */
    private static HashMap<String, Cache<BytesRef, Object>> cacheInstanceMap = new HashMap<String, Cache<BytesRef, Object>>();

    /**
     * Maps a pool name to a map of key to absolute deadline in epoch milliseconds. setExpire makes
     * the inner map on first use. A key leaves it when the plain two-argument set overwrites it,
     * when del removes it, or when the sweep removes it.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<BytesRef, Long>> keyExpireMap = new ConcurrentHashMap<String, ConcurrentHashMap<BytesRef, Long>>();

    /**
     * Chosen once by the constructor: true for PIPELINE and TRANSACTION, which makes the data
     * commands queue instead of running until exec.
     */
    private boolean isMultiCommand = false;
    /**
     * Set by close; from then on validateState rejects every operation helper.
     */
    private boolean isClosed = false;
    /**
     * Set when exec finishes, even when it finishes by an exception; like isClosed, it makes
     * validateState throw.
     */
    private boolean isExecuted = false;

    /**
     * Selects this client's inner map in keyExpireMap, so deadlines set through one pool never
     * touch another pool's keys.
     */
    private String poolName;

    /**
     * Commands recorded while queueing, in call order; exec replays them in this order and then
     * replaces the list with an empty one.
     */
    private List<TransactionLog> transactionLogList = new ArrayList<TransactionLog>();

    /**
     * Tells checkKeyInCache what to expect under a key: MAP means a HashMap of BytesRef to byte[],
     * SET a Set of BytesRef, LIST a List of BytesRef, and NORMAL a byte[] string value.
     */
    private enum KeyType {
        MAP, SET, LIST, NORMAL
    }

    /**
     * Maps a method key to a public method of this class; exec uses it to find the overload a
     * queued command named. If the static loader throws, it stays the empty map created here.
     */
    private static HashMap<Integer, Method> hashVsMethodMap = new HashMap<Integer, Method>();

    // Set while exec() replays the queued commands, so they run instead of being queued again
    private boolean isStarted = false;

    static {
        // Runs once when the class is initialised. A failure is logged and not rethrown, so the
        // class still loads.
        try {
            hashVsMethodMap = loadMethodsInClass(InMemoryCacheClient.class.getName());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while populating InMemoryCacheClient", e);
        }
    }

    /**
     * init must have run for poolName, or this throws before counting, so numActive only counts
     * clients that got a cache.
     */
    public InMemoryCacheClient(String poolName, int clusterNumber, CacheType cacheType) throws Exception {
        this.poolName = poolName;
        cache = cacheInstanceMap.get(poolName);
        if (cache == null) {
            throw new Exception("cache is not initialized for the poolName" + poolName);
        }
        incrementNumActive();
        // Any other cache type runs each command at once.
        if (cacheType == CacheType.PIPELINE || cacheType == CacheType.TRANSACTION) {
            isMultiCommand = true;
        }
    }

    /**
     * Leaves cache null, so such a client is never counted and close on it changes no count.
     */
    public InMemoryCacheClient() {
        //dummy construction
    }

    @Override
    public void init(String categoryName, String poolname, int db) throws Exception {
        // Initial capacity is 500 and the limit is 10000 entries, for the pool named poolname
        // only; categoryName and db do not affect the result. The local cache shadows the field,
        // so this client's own binding does not change.
        CacheOptions<BytesRef, Object> options = CacheOptions.<BytesRef, Object>builder().initialCapacity(500).maximumSize(10000L).build();
        Cache<BytesRef, Object> cache = options.create(poolname);

        // A second init for the same name replaces the map entry; existing clients keep the
        // earlier cache.
        cacheInstanceMap.put(poolname, cache);
    }

    // Returns the cached value, failing if it is not of the expected kind
    private Object checkKeyInCache(final BytesRef key, KeyType keyType) throws Exception {
        // A null result passes for any kind, so callers treat a missing key as empty. Otherwise
        // each clause rules out one matching pair. A byte[] checked with NORMAL makes the last
        // clause false, so the value is returned. A byte[] checked with MAP leaves every clause
        // true, so it throws.
        Object response = cache.get(key);
        if (response != null &&
                (!(response instanceof List) || keyType != KeyType.LIST) &&
                (!(response instanceof HashMap) || keyType != KeyType.MAP) &&
                (!(response instanceof Set) || keyType != KeyType.SET) &&
                (!(response instanceof byte[]) || keyType != KeyType.NORMAL)) {
            throw new Exception("WRONGTYPE Operation against a key holding the wrong kind of value");
        }
        return response;
    }

    @Override
    public void close() {
        // Only an open client built for a pool was counted, so only its first close uncounts it.
        if (cache != null && !isClosed) {
            decrementNumActive();
        }
        // Set even on an uncounted client, so later calls on it also fail in validateState.
        isClosed = true;
    }

    /**
     * Synchronized on the class, so clients opened and closed at the same time on different
     * threads do not lose counts.
     */
    private static synchronized void incrementNumActive() {
        numActive++;
    }

    private static synchronized void decrementNumActive() {
        numActive--;
    }

    @Override
    public int getNumActive() throws Exception {
        // A closed or executed client throws here instead of reporting the shared count.
        validateState();
        return numActive;
    }

    @Override
    public int getMaxShard(String serverCategory) throws Exception {
        // No shard or memory data is tracked in-process, so this method and the next two return
        // fixed values.
        return -1;
    }

    @Override
    public long getSpecificKeyMemoryUsage(String key) throws Exception {
        return -1;
    }

    @Override
    public JSONObject getPoolMemoryUsage() throws Exception {
        return null;
    }

    @Override
    public String ping() throws Exception {
        // Answers locally once the state check passes; no server is contacted.
        validateState();
        return "PONG";
    }

    @Override
    public List<Object> exec() throws Exception {
        // Replays the queued commands in call order with isStarted set, so each replayed call runs
        // for real instead of queueing itself again. Results come back in the same order as the
        // commands. Afterwards isExecuted is set, and every later call that reaches validateState
        // throws, so a pipeline or transaction client serves a single exec, even one that failed.
        // Outside multi-command mode this only logs and returns null.
        validateState();

        if (isMultiCommand) {
            // isStarted stays true after this, so later calls on this client skip queueing and go
            // on to fail in validateState.
            isStarted = true;
            List<Object> transactionResponse = new ArrayList<Object>();
            try {
                for (int i = 0; i < transactionLogList.size(); i++) {
                    TransactionLog transactionLog = transactionLogList.get(i);
                    // The key comes from the same getMethodKey call, on a name and parameter-type
                    // list, that loadMethodsInClass used, so each queued command maps to the
                    // public overload that recorded it.
                    Method method = hashVsMethodMap.get(transactionLog.getMethKey());
                    // Queued primitive arguments were boxed when recorded and are unboxed again by
                    // invoke. If a replayed call throws, the exception arrives wrapped in
                    // InvocationTargetException and the remaining commands do not run.
                    Object result = method.invoke(this, transactionLog.getArgs());
                    transactionResponse.add(result);
                }
            } finally {
                // Runs even when a replay throws. The client is marked executed and the queue is
                // dropped, so a second exec fails in validateState instead of replaying again.
                isExecuted = true;
                transactionLogList = new ArrayList<TransactionLog>();
            }
            return transactionResponse;
        }
        // A basic client never queues anything, so this path has no effect beyond the warning.
        LOGGER.log(Level.WARNING, "For basic cachetype in cacheclient, exec method is not supported");
        return null;
    }

    @Override
    public boolean isCategoryExists(final String category) {
        // Only the name default counts as existing; a null category throws NullPointerException
        // from equals.
        return category.equals("default");
    }

    @Override
    public Long expire(final String key, final int seconds) throws Exception {
        // In queue mode this records a method key built from this overload's exact name and
        // parameter types, together with the raw arguments, and returns the placeholder 1 instead
        // of a result. The real value appears in exec's list at this command's position. Every
        // data command below starts with the same branch. Queueing skips validateState, so a
        // closed client still accepts commands, and only exec then fails.
        if (isMultiCommand && !isStarted) {
            String methodName = "expire";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, int.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, seconds);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        // Encodes with the platform default charset, unlike the UTF-8 used by the setex, setnx and
        // hset String overloads.
        return expire(key.getBytes(), seconds);
    }

    @Override
    public Long expire(final byte[] key, final int seconds) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "expire";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, int.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, seconds);
            transactionLogList.add(transactionLog);
            return 1L;
        }

        // Only a key that holds a value gets a deadline. The result is 1 in that case, and 0 for a
        // missing key, which stores no deadline.
        long response = 0;
        BytesRef bytesRef = new BytesRef(key);
        if (cache.get(bytesRef) != null) {
            setExpire(bytesRef, seconds);
            response = 1;
        }
        return response;
    }

    /**
     * Stores the current time plus the given seconds as an absolute time; at now = 1,000,000 ms
     * and 30 seconds the deadline is 1,030,000 ms. A later call replaces the earlier deadline.
     */
    private void setExpire(final BytesRef key, final int expiryTimes) throws Exception {
        validateState();
        ConcurrentHashMap<BytesRef, Long> map = keyExpireMap.computeIfAbsent(poolName, pool -> new ConcurrentHashMap<BytesRef, Long>());
        // The 1000L makes the product a long; with an int 1000, 3,000,000 seconds would overflow
        // past the int limit.
        map.put(key, System.currentTimeMillis() + (expiryTimes * 1000L));
    }

    // Removes every key whose expiry time has passed, across all pools
    public static void expire() {
        try {
            // Any thread may call this sweep. The maps are ConcurrentHashMap instances, so
            // removing entries while walking their key sets is allowed. A deadline must be
            // strictly passed, so a key with deadline T still exists at T.
            for (String poolName : keyExpireMap.keySet()) {
                ConcurrentHashMap<BytesRef, Long> expireMap = keyExpireMap.get(poolName);
                for (BytesRef key : expireMap.keySet()) {
                    if (System.currentTimeMillis() > expireMap.get(key)) {
                        Cache<BytesRef, Object> cache = cacheInstanceMap.get(poolName);
                        if (cache != null) {
                            cache.remove(key);
                            expireMap.remove(key);
                        } else {
                            // This throw lands in the catch below and ends the whole sweep, so
                            // pools later in the walk wait for the next call.
                            throw new Exception("cache is not initialized for the poolName " + poolName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cache is not initialized", e);
        }
    }

    @Override
    public String set(final String key, final String value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "set";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        // Key and value are encoded with the platform default charset before the byte[] overload
        // runs.
        return set(key.getBytes(), value.getBytes());
    }

    @Override
    public String setex(final String key, final String value, final int expiryTimes) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "setex";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class, int.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value, expiryTimes);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        // Encodes with UTF-8. get(String) decodes with the default charset, so values round-trip
        // unchanged when the default is UTF-8.
        return setex(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8), expiryTimes);
    }

    @Override
    public Long setnx(final String key, final String value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "setnx";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return setnx(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String set(final byte[] key, final byte[] value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "set";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        // Dropping any earlier deadline before storing leaves a plain set without expiry; -1 then
        // tells setForBasic not to add one.
        checkKeyInExpireMap(new BytesRef(key));
        return setForBasic(new BytesRef(key), value, -1, false);
    }

    /**
     * Removes this key's deadline in this client's pool, if it has one. A pool with no deadlines
     * yet has no inner map, and the call does nothing.
     */
    private void checkKeyInExpireMap(final BytesRef key) {
        ConcurrentHashMap<BytesRef, Long> expireMap = keyExpireMap.get(poolName);
        if (expireMap != null && expireMap.get(key) != null) {
            expireMap.remove(key);
        }
    }

    @Override
    public String setex(final byte[] key, final byte[] value, final int expiryTimes) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "setex";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class, int.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value, expiryTimes);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        // Does not clear an old deadline first. A zero or positive expiryTimes replaces it in
        // setForBasic, while -1 stores the value and keeps whatever deadline the key had.
        return setForBasic(new BytesRef(key), value, expiryTimes, false);
    }

    @Override
    public Long setnx(final byte[] key, final byte[] value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "setnx";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        // In if-absent mode setForBasic returns the string 1 or 0, which is parsed here into the
        // count of keys written.
        return Long.parseLong(setForBasic(new BytesRef(key), value, -1, true));
    }

    @Override
    public String set(final String key, final String value, final int expiryTimes, final boolean isNotExist) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "set";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class, int.class, boolean.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value, expiryTimes, isNotExist);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        return set(key.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8), expiryTimes, isNotExist);
    }

    @Override
    public String set(final byte[] key, final byte[] value, final int expiryTimes, final boolean isNotExist) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "set";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class, int.class, boolean.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value, expiryTimes, isNotExist);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        BytesRef bytesRef = new BytesRef(key);
        // Wraps the key and defers to the options helper; the String overload above encodes both
        // key and value as UTF-8 before reaching here.
        return setForBasicInCaseOfSetParams(bytesRef, value, expiryTimes, isNotExist);
    }

    /**
     * Does the if-absent check itself and calls setForBasic with isNotExist false, because
     * setForBasic's own if-absent branch would store without applying expiryTimes. A key that
     * exists returns null and is left as it is; otherwise the answer is OK.
     */
    private String setForBasicInCaseOfSetParams(final BytesRef key, final byte[] value, final int expiryTimes, final boolean isNotExist) throws Exception {
        if (isNotExist) {
            Object response = cache.get(key);
            if (response == null) {
                return setForBasic(key, value, expiryTimes, false);
            } else {
                return null;
            }
        } else {
            return setForBasic(key, value, expiryTimes, false);
        }
    }

    /**
     * Writes over any kind of stored value without a type check. In if-absent mode it answers 1
     * when it wrote and 0 when the key already held something; otherwise it answers OK.
     */
    private String setForBasic(final BytesRef key, final byte[] value, final int expiryTimes, final boolean isNotExist) throws Exception {
        validateState();
        String result = "0";
        // This branch never sets a deadline, whatever expiryTimes is.
        if (isNotExist) {
            Object response = cache.get(key);
            if (response == null) {
                cache.put(key, value);
                result = "1";
            }
            return result;
        } else {
            cache.put(key, value);
            // -1 means no expiry. Zero gives a deadline of the current millisecond, so the first
            // sweep after it removes the key. A negative value other than -1 gives a deadline
            // already in the past.
            if (expiryTimes != -1) {
                setExpire(key, expiryTimes);
            }
            return "OK";
        }
    }

    @Override
    public Long hset(final String key, final String field, final String value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return hset(key.getBytes(StandardCharsets.UTF_8), field.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Long hsetnx(final String key, final String field, final String value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hsetnx";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return hsetnx(key.getBytes(StandardCharsets.UTF_8), field.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Long hset(final byte[] key, final byte[] field, final byte[] value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        // Keys and fields are wrapped in BytesRef because Lucene's BytesRef compares and hashes by
        // content, while two byte[] arrays with the same bytes are different map keys.
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefField = new BytesRef(field);
        return setForMap(bytesRefKey, bytesRefField, value, false);
    }

    @Override
    public Long hsetnx(final byte[] key, final byte[] field, final byte[] value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hsetnx";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefField = new BytesRef(field);
        return setForMap(bytesRefKey, bytesRefField, value, true);
    }

    @Override
    public Long hset(final String key, final HashMap<String, String> map) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, HashMap.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, map);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        // An empty map is refused with an error before any conversion or write, so no empty hash
        // is created.
        if (map.size() == 0) {
            throw new Exception("ERR wrong number of arguments for hset command");
        }
        HashMap<byte[], byte[]> byteMap = new HashMap<byte[], byte[]>();

        for (String field : map.keySet()) {
            // Values are encoded as UTF-8 like the fields. A null value in the map throws
            // NullPointerException here before anything is stored.
            byteMap.put(field.getBytes(StandardCharsets.UTF_8), map.get(field).getBytes(StandardCharsets.UTF_8));
        }

        return hset(key.getBytes(StandardCharsets.UTF_8), byteMap);
    }

    @Override
    public Long hset(final byte[] key, final HashMap<byte[], byte[]> map) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, HashMap.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, map);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        if (map.size() == 0) {
            throw new Exception("ERR wrong number of arguments for hset command");
        }
        BytesRef bytesRef = new BytesRef(key);

        // Fields with equal bytes collapse into one entry here, and the one met later in iteration
        // wins.
        HashMap<BytesRef, byte[]> bytesRefMap = new HashMap<BytesRef, byte[]>();
        for (byte[] bfield : map.keySet()) {
            bytesRefMap.put(new BytesRef(bfield), map.get(bfield));
        }
        return setForMap(bytesRef, bytesRefMap);
    }

    /**
     * Bulk hset answers how many of the given fields were new to the hash; existing fields are
     * overwritten but not counted.
     */
    private Long setForMap(final BytesRef key, final HashMap<BytesRef, byte[]> bytesRefHashMap) throws Exception {
        validateState();
        Long count = 0L;
        // Called only for its throw on a non-hash value; the value is fetched again on the next
        // step.
        checkKeyInCache(key, KeyType.MAP);

        HashMap<BytesRef, byte[]> map = checkAndInitializeMapInCache(key);

        // A new or empty hash means every incoming field is new, so the count is the size of the
        // incoming map. With an existing hash {a} and incoming {a, b}, the loop counts only b and
        // returns 1.
        if (map.size() == 0) {
            count = (long) bytesRefHashMap.size();
        } else {
            for (Object mapField : bytesRefHashMap.keySet()) {
                if (!map.containsKey(mapField)) {
                    count++;
                }
            }
        }
        map.putAll(bytesRefHashMap);
        return count;
    }

    /**
     * Callers run checkKeyInCache first, so the unchecked cast only meets a HashMap or null. A new
     * map is put into the cache before it is filled, and callers then fill it in place without
     * putting it again.
     */
    private HashMap<BytesRef, byte[]> checkAndInitializeMapInCache(final BytesRef key) {
        HashMap<BytesRef, byte[]> map = (HashMap<BytesRef, byte[]>) cache.get(key);
        if (map == null) {
            map = new HashMap<BytesRef, byte[]>();
            cache.put(key, map);
        }
        return map;
    }

    /**
     * Answers 1 when the field was new and 0 otherwise. In if-absent mode an existing field keeps
     * its value; otherwise the value is replaced either way.
     */
    private Long setForMap(final BytesRef key, final BytesRef field, final byte[] value, final boolean isNotExist) throws Exception {
        validateState();
        checkKeyInCache(key, KeyType.MAP);
        Long count = 0L;

        HashMap<BytesRef, byte[]> map = checkAndInitializeMapInCache(key);

        if (isNotExist) {
            if (!map.containsKey(field)) {
                map.put(field, value);
                count++;
            }
        } else {
            if (!map.containsKey(field)) {
                count++;
            }
            map.put(field, value);
        }
        return count;
    }

    @Override
    public Long sset(final String key, final String... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        // Members are encoded one by one into a parallel array in the same order, then stored
        // through the byte[] overload.
        byte[][] bmembers = new byte[members.length][];
        int i = 0;
        for (String member : members) {
            bmembers[i] = member.getBytes(StandardCharsets.UTF_8);
            i++;
        }
        return sset(key.getBytes(StandardCharsets.UTF_8), bmembers);
    }

    @Override
    public Long sset(final byte[] key, final byte[]... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sset";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRef = new BytesRef(key);
        return setForSet(bytesRef, members);
    }

    /**
     * Counts members that were not in the set before they were added. On an empty key, sset(k, a,
     * a) answers 1, because the second a is already present by the time it is checked.
     */
    private Long setForSet(final BytesRef key, final byte[]... bmembers) throws Exception {
        validateState();
        Long count = 0L;

        Set<BytesRef> set = (Set<BytesRef>) checkKeyInCache(key, KeyType.SET);
        // The new set is put into the cache before the members are checked. A null member that
        // throws below therefore leaves the key holding the members added so far, or an empty set.
        if (set == null) {
            set = new HashSet<BytesRef>();
            cache.put(key, set);
        }
        for (byte[] member : bmembers) {
            if (member == null) {
                throw new Exception("null is not a valid argument");
            }
            BytesRef bytesRef = new BytesRef(member);
            if (!set.contains(bytesRef)) {
                set.add(bytesRef);
                count++;
            }
        }
        return count;
    }

    @Override
    public Long rpush(final String key, final String... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "rpush";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        byte[][] bmembers = new byte[members.length][];
        int i = 0;
        for (String member : members) {
            bmembers[i] = member.getBytes(StandardCharsets.UTF_8);
            i++;
        }
        return rpush(key.getBytes(StandardCharsets.UTF_8), bmembers);
    }

    @Override
    public Long lpush(final String key, final String... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "lpush";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        validateState();
        // This String overload does its own work instead of calling a byte[] overload, so it runs
        // the state and type checks itself.
        BytesRef bytesRefKey = new BytesRef(key.getBytes(StandardCharsets.UTF_8));
        List<BytesRef> list = (List<BytesRef>) checkKeyInCache(bytesRefKey, KeyType.LIST);
        if (list == null) {
            list = new ArrayList<BytesRef>();
            cache.put(bytesRefKey, list);
        }
        // Each member goes to the head in turn, so the last one given ends up first.
        for (String member : members) {
            list.add(0, new BytesRef(member.getBytes(StandardCharsets.UTF_8)));
        }
        // Answers the list length after the push, not the number added; lpush(k, a, b, c) on an
        // empty key stores [c, b, a] and answers 3.
        return (long) list.size();
    }

    @Override
    public Long rpush(final byte[] key, final byte[]... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "rpush";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        validateState();
        BytesRef bytesRefKey = new BytesRef(key);
        List<BytesRef> list = (List<BytesRef>) checkKeyInCache(bytesRefKey, KeyType.LIST);
        if (list == null) {
            list = new ArrayList<BytesRef>();
            cache.put(bytesRefKey, list);
        }
        for (byte[] member : members) {
            BytesRef bytesRef = new BytesRef(member);
            list.add(bytesRef);
        }
        // As with lpush, the answer is the new total length; members are appended in the order
        // given.
        return (long) list.size();
    }

    @Override
    public List<String> lrange(final String key, final long start, final long stop) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "lrange";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, long.class, long.class});
            // The queued placeholder is an empty list, the same as the answer for a missing key,
            // so the real range comes only from exec.
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, start, stop);
            transactionLogList.add(transactionLog);
            return new ArrayList<String>();
        }
        // Each element is decoded with the platform default charset, although the key was encoded
        // as UTF-8.
        List<byte[]> byteResponseList = listOfRange(key.getBytes(StandardCharsets.UTF_8), start, stop);
        List<String> responseList = new ArrayList<String>();
        for (byte[] byteResponse : byteResponseList) {
            responseList.add(new String(byteResponse));
        }
        return responseList;
    }

    @Override
    public List<byte[]> lrange(final byte[] key, final long start, final long stop) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "lrange";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, long.class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, start, stop);
            transactionLogList.add(transactionLog);
            return new ArrayList<byte[]>();
        }
        List<byte[]> response = listOfRange(key, start, stop);
        return response;
    }

    // Negative indexes count from the end of the list, as in Redis LRANGE
    private List<byte[]> listOfRange(final byte[] key, long start, long stop) throws Exception {
        validateState();
        BytesRef bytesRefKey = new BytesRef(key);
        List<BytesRef> valueList = (List<BytesRef>) checkKeyInCache(bytesRefKey, KeyType.LIST);
        if (valueList == null) {
            return Collections.<byte[]>emptyList();
        }
        // Worked through for size 5: start -2 and stop -1 become 3 and 4. Start -9 becomes -4 and
        // is raised to 0. Stop 10 is lowered to 4. Start 3 with stop 1 gives an empty list.
        int size = valueList.size();
        if (start < 0) {
            start = size + start;
        }
        if (stop < 0) {
            stop = size + stop;
        }
        if (start < 0) {
            start = 0;
        }
        if (start >= size) {
            return Collections.<byte[]>emptyList();
        }
        if (stop >= size) {
            stop = size - 1;
        }

        if (start > stop) {
            return Collections.<byte[]>emptyList();
        }

        List<byte[]> response = new ArrayList<byte[]>();
        // subList's end is exclusive, hence stop + 1. The casts are in range because start and
        // stop now lie between 0 and size - 1.
        for (BytesRef bmembers : valueList.subList((int) start, (int) stop + 1)) {
            response.add(bmembers.bytes);
        }
        return response;
    }

    @Override
    public Long llen(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "llen";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return llen(key.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Long llen(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "llen";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        validateState();
        BytesRef bytesRefKey = new BytesRef(key);
        List<BytesRef> valueList = (List<BytesRef>) checkKeyInCache(bytesRefKey, KeyType.LIST);
        // A missing key has length 0; a key of another kind throws in checkKeyInCache.
        long response;
        if (valueList == null) {
            response = 0;
        } else {
            response = valueList.size();
        }
        return response;
    }

    @Override
    public Long lrem(final String key, final long count, final String value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "lrem";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, long.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, count, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return lrem(key.getBytes(StandardCharsets.UTF_8), count, value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Long lrem(final byte[] key, final long count, final byte[] value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "lrem";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, long.class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, count, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        validateState();
        BytesRef bytesRefKey = new BytesRef(key);
        long response = 0;
        List<BytesRef> valueList = (List<BytesRef>) checkKeyInCache(bytesRefKey, KeyType.LIST);
        if (valueList != null && valueList.size() > 0) {
            // Removes at most count occurrences, and each remove takes the first equal element
            // from the head. [a, b, a, a] with count 2 and value a becomes [b, a] and answers 2. A
            // count of 0 or below removes nothing, and the loop runs count times even after the
            // matches run out.
            for (int i = 0; i < count; i++) {
                if (valueList.remove(new BytesRef(value))) {
                    response++;
                }
            }
        }
        return response;
    }

    @Override
    public String ltrim(final String key, final long start, final long stop) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "ltrim";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, long.class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, start, stop);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        // Keeps only the elements that LRANGE with the same bounds would return.
        byte[] bkey = key.getBytes(StandardCharsets.UTF_8);
        // The range is taken before the list is cleared, since it must come from the untrimmed
        // list. listOfRange also runs validateState and the type check, and answers empty for a
        // missing key, which then stays missing.
        List<byte[]> keptList = listOfRange(bkey, start, stop);
        List<BytesRef> valueList = (List<BytesRef>) checkKeyInCache(new BytesRef(bkey), KeyType.LIST);
        if (valueList != null) {
            // Clearing in place keeps the same list object under the key; an empty range leaves
            // the key holding an empty list.
            valueList.clear();
            for (byte[] kept : keptList) {
                valueList.add(new BytesRef(kept));
            }
        }
        return "OK";
    }

    @Override
    public String get(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "get";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            // In queue mode the placeholder is the text SUCCESS, not a stored value.
            return "SUCCESS";
        }
        // A missing key gives null, while a hash, set or list under the key throws.
        Object value = getForNormal(new BytesRef(key.getBytes(StandardCharsets.UTF_8)));
        if (value != null) {
            value = new String((byte[]) value);
        }
        return (String) value;
    }

    @Override
    public byte[] get(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "get";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return "SUCCESS".getBytes();
        }
        BytesRef bytesRef = new BytesRef(key);
        byte[] bvalue = (byte[]) getForNormal(bytesRef);
        return bvalue;
    }

    /**
     * Shared read path for both get overloads: a state check, then a typed fetch that yields a
     * byte[] or null.
     */
    private Object getForNormal(final BytesRef key) throws Exception {
        validateState();
        return checkKeyInCache(key, KeyType.NORMAL);
    }

    @Override
    public String hget(final String key, final String field) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field);
            transactionLogList.add(transactionLog);
            return "SUCCESS";
        }
        Object bvalue = getForMap(new BytesRef(key.getBytes(StandardCharsets.UTF_8)), new BytesRef(field.getBytes(StandardCharsets.UTF_8)));
        if (bvalue != null) {
            bvalue = new String((byte[]) bvalue);
        }
        return (String) bvalue;
    }

    @Override
    public byte[] hget(final byte[] key, final byte[] field) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field);
            transactionLogList.add(transactionLog);
            return "SUCCESS".getBytes();
        }
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefField = new BytesRef(field);
        byte[] bvalue = (byte[]) getForMap(bytesRefKey, bytesRefField);
        return bvalue;
    }

    @Override
    public List<String> hget(final String key, final String[] fields) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, fields);
            transactionLogList.add(transactionLog);
            return new ArrayList<String>();
        }
        byte[][] bfields = new byte[fields.length][];
        int i = 0;
        for (String field : fields) {
            // Fields use the platform default charset while the key uses UTF-8, so a field is
            // found only if it was stored with the same bytes.
            bfields[i] = field.getBytes();
            i++;
        }

        // Given a byte[][], getForMap answers a list in field order with null for each missing
        // field, and that null passes through below.
        List<byte[]> blist = (List<byte[]>) getForMap(new BytesRef(key.getBytes(StandardCharsets.UTF_8)), bfields);
        List<String> list = new ArrayList<String>();
        for (byte[] value : blist) {
            if (value != null) {
                list.add(new String(value));
            } else {
                list.add(null);
            }
        }
        return list;
    }

    @Override
    public List<byte[]> hget(final byte[] key, final byte[][] fields) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, fields);
            transactionLogList.add(transactionLog);
            return new ArrayList<byte[]>();
        }

        BytesRef bytesRef = new BytesRef(key);

        List<byte[]> blist = (List<byte[]>) getForMap(bytesRef, fields);
        return blist;
    }

    @Override
    public Map<String, String> hgetAll(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hgetAll";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashMap<String, String>();
        }
        Map<String, String> map = new HashMap<String, String>();
        // A missing key gives an empty map instead of null. The key here is encoded with the
        // platform default charset.
        Map<BytesRef, byte[]> bmap = getForMap(new BytesRef(key.getBytes()));

        for (BytesRef bfield : bmap.keySet()) {
            map.put(new String(bfield.bytes), new String(bmap.get(bfield)));
        }
        return map;
    }

    @Override
    public Map<byte[], byte[]> hgetAll(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hgetAll";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashMap<byte[], byte[]>();
        }
        BytesRef bytesRef = new BytesRef(key);
        HashMap<byte[], byte[]> bmap = new HashMap<byte[], byte[]>();
        HashMap<BytesRef, byte[]> bytesRefMap = getForMap(bytesRef);
        for (BytesRef bytesRefField : bytesRefMap.keySet()) {
            // The result map is keyed by byte[], which compares by identity, so lookups in it work
            // only with these same arrays, not with equal copies.
            bmap.put(bytesRefField.bytes, bytesRefMap.get(bytesRefField));
        }
        return bmap;
    }

    /**
     * Answers the stored hash itself or, for a missing key, a fresh empty map that is not stored;
     * callers copy the entries out.
     */
    private HashMap<BytesRef, byte[]> getForMap(final BytesRef key) throws Exception {
        validateState();
        HashMap<BytesRef, byte[]> parentMap = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);
        if (parentMap == null) {
            parentMap = new HashMap<BytesRef, byte[]>();
        }
        return parentMap;
    }

    // field is either a single BytesRef or a byte[][] of several fields
    private Object getForMap(final BytesRef key, final Object field) throws Exception {
        validateState();
        HashMap<BytesRef, byte[]> parentMap = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);
        if (parentMap == null) {
            parentMap = new HashMap<BytesRef, byte[]>();
        }

        // A single BytesRef field gives its value or null, and an argument that is neither form
        // gives null.
        if (field instanceof BytesRef) {
            return parentMap.get(field);
        }
        if (field instanceof byte[][]) {
            List<byte[]> list = new ArrayList<byte[]>();
            byte fields[][] = (byte[][]) field;
            for (byte[] bfield : fields) {
                BytesRef bytesRef = new BytesRef(bfield);
                if (parentMap.containsKey(bytesRef)) {
                    list.add(parentMap.get(bytesRef));
                } else {
                    list.add(null);
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public Set<String> sget(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashSet<String>();
        }
        Set<String> set = new HashSet<String>();
        Set<BytesRef> bset = getForSet(new BytesRef(key.getBytes()));

        for (BytesRef bmember : bset) {
            set.add(new String(bmember.bytes));
        }
        return set;
    }

    @Override
    public Set<byte[]> sget(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sget";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashSet<byte[]>();
        }
        BytesRef bytesRef = new BytesRef(key);
        // The result holds byte[] members, which compare by identity, so it suits iteration rather
        // than contains checks with fresh arrays.
        Set<byte[]> bset = new HashSet<byte[]>();
        Set<BytesRef> bytesRefSet = getForSet(bytesRef);
        for (BytesRef bytesRefMember : bytesRefSet) {
            bset.add(bytesRefMember.bytes);
        }
        return bset;
    }

    /**
     * Like getForMap, a missing key yields an empty set that is not stored, so callers never see
     * null.
     */
    private Set<BytesRef> getForSet(final BytesRef key) throws Exception {
        validateState();
        Set<BytesRef> parentSet = (Set<BytesRef>) checkKeyInCache(key, KeyType.SET);
        if (parentSet == null) {
            parentSet = new HashSet<BytesRef>();
        }
        return parentSet;
    }

    @Override
    public long del(final String... keys) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "del";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String[].class});
            // The keys array is wrapped in an Object[] so the varargs constructor stores it as one
            // argument. Passed bare, a String[] would be spread into separate arguments, and
            // invoke would see the wrong argument count for del(String...).
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, new Object[]{keys});
            transactionLogList.add(transactionLog);
            return 1L;
        }
        byte[][] bkeys = new byte[keys.length][];
        int i = 0;
        for (String key : keys) {
            bkeys[i] = key.getBytes();
            i++;
        }
        return del(bkeys);
    }

    @Override
    public long del(final byte[]... keys) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "del";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[][].class});
            // The same wrapping applies here: a byte[][] is itself an Object[] and would otherwise
            // become the argument list.
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, new Object[]{keys});
            transactionLogList.add(transactionLog);
            return 1L;
        }
        List<BytesRef> bytesRefList = new ArrayList<BytesRef>();
        for (byte[] key : keys) {
            bytesRefList.add(new BytesRef(key));
        }

        return delForNormal(bytesRefList);
    }

    /**
     * Removes a key of any kind and counts only keys that existed. A key named twice counts once,
     * since the second lookup finds nothing: del(a, a) with a present answers 1.
     */
    private long delForNormal(final List<BytesRef> keys) throws Exception {
        validateState();
        long count = 0;
        for (BytesRef key : keys) {
            Object value = cache.get(key);
            if (value != null) {
                // The key's deadline goes with it, so a value written later under it stays.
                cache.remove(key);
                checkKeyInExpireMap(key);
                count++;
            }
        }
        return count;
    }

    @Override
    public long hdel(final byte[] key, final byte[]... fields) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hdel";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, fields);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRef = new BytesRef(key);
        return delForMap(bytesRef, fields);
    }

    @Override
    public long hdel(final String key, final String... fields) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hdel";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, fields);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        byte[][] bfields = new byte[fields.length][];
        int i = 0;
        for (String field : fields) {
            bfields[i] = field.getBytes();
            i++;
        }
        return hdel(key.getBytes(), bfields);
    }

    /**
     * Counts removed fields, and a missing key counts 0 for every field. Removing the last field
     * leaves an empty hash under the key instead of deleting it.
     */
    private long delForMap(final BytesRef key, final byte[]... fields) throws Exception {
        validateState();
        long count = 0;
        HashMap<BytesRef, byte[]> mainCacheMap = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);
        for (byte[] field : fields) {
            BytesRef bytesRef = new BytesRef(field);
            if (mainCacheMap != null && mainCacheMap.containsKey(bytesRef)) {
                mainCacheMap.remove(bytesRef);
                count++;
            }
        }
        return count;
    }

    @Override
    public long sdel(final String key, final String... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sdel";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        byte[][] bmembers = new byte[members.length][];
        int i = 0;
        for (String member : members) {
            bmembers[i] = member.getBytes();
            i++;
        }
        return sdel(key.getBytes(), bmembers);
    }

    @Override
    public long sdel(final byte[] key, final byte[]... members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sdel";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRef = new BytesRef(key);
        return delForSet(bytesRef, members);
    }

    /**
     * Set.remove answers whether the member was present, so one call both removes the member and
     * decides the count.
     */
    private long delForSet(final BytesRef key, final byte[]... members) throws Exception {
        validateState();
        long count = 0;
        Set<BytesRef> mainCacheset = (Set<BytesRef>) checkKeyInCache(key, KeyType.SET);
        for (byte[] member : members) {
            BytesRef bytesRef = new BytesRef(member);
            if (mainCacheset != null && mainCacheset.remove(bytesRef)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Set<String> keys(String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "keys";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashSet<String>();
        }
        Set<String> set = new HashSet<String>();
        Set<byte[]> bset = keysForNormal(key.getBytes());
        for (byte[] bkey : bset) {
            set.add(new String(bkey));
        }
        return set;
    }

    @Override
    public Set<byte[]> keys(byte[] bkey) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "keys";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, bkey);
            transactionLogList.add(transactionLog);
            return new HashSet<byte[]>();
        }
        Set<byte[]> bset = keysForNormal(bkey);
        return bset;
    }

    /**
     * Decodes each key with the platform default charset and returns fresh arrays from getBytes,
     * not the stored key arrays.
     */
    private void keysIterator(final CloseableIterator<Entry<BytesRef, Object>> iterator, final Pattern pattern, final Set<byte[]> set) {
        while (iterator.hasNext()) {
            Entry<BytesRef, Object> entry = iterator.next();
            BytesRef bytesRef = entry.key();
            byte[] byteKey = bytesRef.bytes;
            String strKey = new String(byteKey);
            Matcher matcher = pattern.matcher(strKey);
            // matches() needs the whole key to fit the pattern, so a* finds abc but not xabc.
            if (matcher.matches()) {
                set.add(strKey.getBytes());
            }
        }
    }

    // Glob-style pattern: '*' matches any run of characters, '?' a single one
    private Set<byte[]> keysForNormal(final byte[] bkey) throws Exception {
        validateState();
        Set<byte[]> set = new HashSet<byte[]>();
        String key = new String(bkey);
        // Only * and ? are translated, and every other character keeps its regex meaning: user:*
        // becomes user:.*, and a.b also matches axb. A pattern that is not a valid regex throws
        // PatternSyntaxException here.
        String regex = key.replace("*", ".*").replace("?", ".");
        Pattern pattern = Pattern.compile(regex);

        // try-with-resources closes the cache iterator even when matching throws.
        try (CloseableIterator<Entry<BytesRef, Object>> iterator = cache.iterator()) {
            keysIterator(iterator, pattern, set);
        }

        return set;
    }

    @Override
    public Set<String> hkeys(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hkeys";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashSet<String>();
        }
        Set<String> set = new HashSet<String>();
        Set<BytesRef> bset = keysForMap(new BytesRef(key.getBytes()));

        for (BytesRef field : bset) {
            set.add(new String(field.bytes));
        }
        return set;
    }

    @Override
    public Set<byte[]> hkeys(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hkeys";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return new HashSet<byte[]>();
        }
        BytesRef bytesRef = new BytesRef(key);
        Set<byte[]> bset = new HashSet<byte[]>();
        Set<BytesRef> bytesRefSet = keysForMap(bytesRef);
        for (BytesRef bytesRefField : bytesRefSet) {
            bset.add(bytesRefField.bytes);
        }
        return bset;
    }

    /**
     * Copies the field names into a new set, so callers cannot change the stored hash through the
     * result; a missing key gives an empty set.
     */
    private Set<BytesRef> keysForMap(final BytesRef key) throws Exception {
        validateState();
        Set<BytesRef> set = new HashSet<BytesRef>();
        HashMap<BytesRef, byte[]> map = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);

        if (map != null) {
            for (BytesRef mapField : map.keySet()) {
                set.add(mapField);
            }
        }
        return set;
    }

    @Override
    public boolean exists(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "exists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return true;
        }
        return exists(key.getBytes());
    }

    @Override
    public boolean exists(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "exists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return true;
        }
        BytesRef bytesRef = new BytesRef(key);
        return existsForNormal(bytesRef);
    }

    /**
     * A value of any kind counts, with no type check, so a hash, set or list key also answers
     * true.
     */
    private boolean existsForNormal(final BytesRef key) throws Exception {
        validateState();
        boolean isExists = false;
        Object value = cache.get(key);
        if (value != null) {
            isExists = true;
        }
        return isExists;
    }

    @Override
    public boolean hexists(final String key, final String field) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field);
            transactionLogList.add(transactionLog);
            return true;
        }
        return hexists(key.getBytes(), field.getBytes());
    }

    @Override
    public boolean hexists(final byte[] key, final byte[] field) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field);
            transactionLogList.add(transactionLog);
            return true;
        }
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefField = new BytesRef(field);
        return existsForMap(bytesRefKey, bytesRefField);
    }

    /**
     * A missing key answers false, and a key holding a non-hash value throws in checkKeyInCache.
     */
    private boolean existsForMap(final BytesRef key, final BytesRef field) throws Exception {
        validateState();
        boolean response = false;
        HashMap<BytesRef, byte[]> map = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);

        if (map != null && map.containsKey(field)) {
            response = true;
        }
        return response;
    }

    @Override
    public boolean sexists(final String key, final String member) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, member);
            transactionLogList.add(transactionLog);
            return true;
        }
        return sexists(key.getBytes(), member.getBytes());
    }

    @Override
    public List<Boolean> sexists(final String key, final String[] members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return new ArrayList<Boolean>();
        }
        byte[][] bmembers = new byte[members.length][];
        int i = 0;
        for (String member : members) {
            bmembers[i] = member.getBytes();
            i++;
        }
        return sexists(key.getBytes(), bmembers);
    }

    @Override
    public boolean sexists(final byte[] key, final byte[] member) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, member);
            transactionLogList.add(transactionLog);
            return true;
        }
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefMember = new BytesRef(member);
        // The single-member call to existsForSet yields a Boolean, which this cast unboxes.
        return (boolean) existsForSet(bytesRefKey, bytesRefMember);
    }

    @Override
    public List<Boolean> sexists(final byte[] key, final byte[][] members) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "sexists";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[][].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, members);
            transactionLogList.add(transactionLog);
            return new ArrayList<Boolean>();
        }
        BytesRef bytesRef = new BytesRef(key);
        return (List<Boolean>) existsForSet(bytesRef, members);
    }

    // members is either a single BytesRef (returns Boolean) or a byte[][] (returns List<Boolean>)
    private Object existsForSet(final BytesRef key, final Object members) throws Exception {
        validateState();
        // The raw Set and the Object argument let one helper serve both overloads; a missing key
        // answers false for every member.
        Set set = (Set) checkKeyInCache(key, KeyType.SET);
        Object response;
        if (members instanceof byte[][]) {
            List<Boolean> list = new ArrayList<Boolean>();
            byte[][] bmembers = (byte[][]) members;
            for (byte[] member : bmembers) {
                BytesRef bytesRef = new BytesRef(member);
                if (set != null && set.contains(bytesRef)) {
                    list.add(true);
                } else {
                    list.add(false);
                }
            }
            response = list;
        } else {
            // Here members is the BytesRef built by the caller, and the set compares it by
            // content.
            if (set != null && set.contains(members)) {
                response = true;
            } else {
                response = false;
            }
        }
        return response;
    }

    @Override
    public long incrBy(final String key, final long value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "incrBy";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return incrBy(key.getBytes(), value);
    }

    @Override
    public long incrBy(final byte[] key, final long value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "incrBy";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRef = new BytesRef(key);
        return incrByForNormal(bytesRef, value);
    }

    /**
     * Parses the stored decimal text, adds value, and stores the result back as text bytes. With 5
     * stored and value 3 it stores 8 and answers 8; with no key it stores and answers value
     * itself, as if starting from 0. Text that is not a long throws NumberFormatException before
     * anything is written, and the sum wraps on overflow as long arithmetic does. Any deadline on
     * the key is left in place.
     */
    private long incrByForNormal(final BytesRef key, final long value) throws Exception {
        validateState();
        byte[] byteParentValue = null;
        String parentValue = null;
        long response, incrValue = 0;
        Object val = checkKeyInCache(key, KeyType.NORMAL);
        if (val != null) {
            byteParentValue = (byte[]) val;
        }
        if (byteParentValue != null) {
            parentValue = new String(byteParentValue);
        }
        if (parentValue == null) {
            parentValue = "" + value;
            response = value;
        } else {
            incrValue = Long.parseLong(parentValue);
            incrValue += value;
            parentValue = String.valueOf(incrValue);
            response = incrValue;
        }

        byteParentValue = parentValue.getBytes();
        cache.put(key, byteParentValue);
        return response;
    }

    @Override
    public long hincrBy(final String key, final String field, final long value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hincrBy";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class, String.class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return hincrBy(key.getBytes(), field.getBytes(), value);
    }

    @Override
    public long hincrBy(final byte[] key, final byte[] field, final long value) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hincrBy";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class, byte[].class, long.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key, field, value);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRefKey = new BytesRef(key);
        BytesRef bytesRefField = new BytesRef(field);
        return incrByForMap(bytesRefKey, bytesRefField, value);
    }

    /**
     * Same arithmetic for one hash field. A missing hash is created and put into the cache before
     * the field is read, and a missing field starts as value itself, as if from 0.
     */
    private long incrByForMap(final BytesRef key, final BytesRef field, final long value) throws Exception {
        validateState();
        HashMap<BytesRef, byte[]> parentMap = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);
        if (parentMap == null) {
            parentMap = new HashMap<BytesRef, byte[]>();
            cache.put(key, parentMap);
        }

        byte[] byteParentValue;
        String parentValue;
        long response;
        if (!parentMap.containsKey(field)) {
            parentValue = "" + value;
            response = value;
        } else {
            byteParentValue = parentMap.get(field);
            parentValue = new String(byteParentValue);
            long incrValue = Long.parseLong(parentValue);
            incrValue += value;
            parentValue = String.valueOf(incrValue);
            response = incrValue;
        }

        byteParentValue = parentValue.getBytes();
        parentMap.put(field, byteParentValue);
        return response;
    }

    @Override
    public long hlen(final String key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hlen";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{String.class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        return hlen(key.getBytes());
    }

    @Override
    public long hlen(final byte[] key) throws Exception {
        if (isMultiCommand && !isStarted) {
            String methodName = "hlen";
            int methodKey = SearchGridUtil.getMethodKey(methodName, new Class[]{byte[].class});
            TransactionLog transactionLog = new InMemoryCacheClient.TransactionLog(methodKey, key);
            transactionLogList.add(transactionLog);
            return 1L;
        }
        BytesRef bytesRef = new BytesRef(key);
        return hlen(bytesRef);
    }

    /**
     * Reached from hlen(byte[]); answers the field count, or 0 for a missing key.
     */
    private long hlen(final BytesRef key) throws Exception {
        validateState();
        HashMap<BytesRef, byte[]> map = (HashMap<BytesRef, byte[]>) checkKeyInCache(key, KeyType.MAP);
        long response;
        if (map == null) {
            response = 0;
        } else {
            response = map.size();
        }
        return response;
    }

    /**
     * The guard that every operation helper calls first. Queue-mode branches return before
     * reaching it, so a closed or executed client is reported only by exec or by a direct run.
     */
    private void validateState() throws Exception {
        if (isExecuted || isClosed) {
            throw new Exception("Client is already closed or executed");
        }
    }

    // Maps each public method's key (name and parameter types) to the method, for replaying queued commands
    private static HashMap<Integer, Method> loadMethodsInClass(final String implClassName) throws Exception {
        HashMap<Integer, Method> methodMap = new HashMap<Integer, Method>();
        Class clazz = Class.forName(implClassName);

        // getMethods lists only public methods, inherited ones included, so replay can reach only
        // public overloads; every queued key therefore names a public signature. If two methods
        // shared a key, the one met later would replace the other.
        Method[] methArray = clazz.getMethods();
        for (int i = 0; i < methArray.length; i++) {
            Method method = methArray[i];
            int methKey = SearchGridUtil.getMethodKey(method.getName(), method.getParameterTypes());
            methodMap.put(methKey, methArray[i]);
        }
        return methodMap;
    }

    /**
     * Inner class that holds one queued call: its method key and the argument array as given.
     * Arrays and maps in args are kept by reference, not copied, so the replay sees any changes
     * the caller makes to them before exec.
     */
    private class TransactionLog {
        private int methKey;
        private Object[] args;

        TransactionLog(final int methKey, final Object... args) {
            this.methKey = methKey;
            this.args = args;
        }

        public int getMethKey() {
            return methKey;
        }

        public Object[] getArgs() {
            return args;
        }
    }

}
