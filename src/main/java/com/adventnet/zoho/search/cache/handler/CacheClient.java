/*
 * Declares the operations a key-value cache client offers: plain values, hashes (fields under one
 * key), sets named by a category key, and lists. It also covers expiry, counters, pattern key
 * lookup, existence checks, pool and memory statistics, and the lifecycle calls init, ping and
 * close. Nearly every operation comes in a String form and a byte[] form, so callers can store
 * either text or raw bytes. Every method except close declares Exception, so callers must handle
 * checked failures on each call.
 */
package com.adventnet.zoho.search.cache.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Client to perform cache operations
 */
public interface CacheClient {

    /**
     * The String and byte[] forms below pair up method for method; plain writes return a String
     * and the nx variants return a Long.
     */
    public String set(String key, String value) throws Exception;

    /**
     * seconds is an int lifetime given with the write, so very long lifetimes are bounded by the
     * int range.
     */
    public String setex(String key, String value, int seconds) throws Exception;

    public Long setnx(String key, String val) throws Exception;

    public String set(byte[] key, byte[] value) throws Exception;

    public String setex(byte[] key, byte[] value, int seconds) throws Exception;

    public Long setnx(byte[] key, byte[] val) throws Exception;

    /**
     * Combines a write with a lifetime in seconds and a boolean flag, isHandleRedisError, whose
     * effect lies with the implementing class.
     */
    public String set(String key, String val, int seconds, boolean isHandleRedisError) throws Exception;

    public String set(byte[] key, byte[] val, int seconds, boolean isHandleRedisError) throws Exception;

    public Long hset(String key, String field, String value) throws Exception;

    public Long hsetnx(String key, String field, String value) throws Exception;

    public Long hset(byte[] key, byte[] field, byte[] value) throws Exception;

    public Long hsetnx(byte[] key, byte[] field, byte[] value) throws Exception;

    /**
     * Writes several fields of one hash in one call from a map of field to value. In the byte[]
     * form, HashMap compares array keys by identity, so the map only carries pairs and is not
     * useful for look-ups.
     */
    public Long hset(String key, HashMap<String, String> fieldValues) throws Exception;

    public Long hset(byte[] key, HashMap<byte[], byte[]> fieldValues) throws Exception;

    /**
     * sset, sget, sdel and sexists act on a set named by a category key; values are passed as
     * varargs.
     */
    public Long sset(String category, String... values) throws Exception;

    public Long sset(byte[] category, byte[]... values) throws Exception;

    public Long rpush(String key, String... values) throws Exception;

    public Long rpush(byte[] key, byte[]... values) throws Exception;

    public Long lpush(String key, String... values) throws Exception;

    /**
     * start and end are long list indexes that bound the range returned.
     */
    public List<String> lrange(String key, long start, long end) throws Exception;

    public List<byte[]> lrange(byte[] key, long start, long end) throws Exception;

    public Long llen(String key) throws Exception;

    public Long llen(byte[] key) throws Exception;

    public Long lrem(String key, long count, String value) throws Exception;

    public Long lrem(byte[] key, long count, byte[] value) throws Exception;

    public String ltrim(String key, long start, long end) throws Exception;

    public String get(String key) throws Exception;

    public byte[] get(byte[] key) throws Exception;

    public String hget(String key, String field) throws Exception;

    public byte[] hget(byte[] key, byte[] field) throws Exception;

    /**
     * The array form of hget returns a List with one entry per requested field.
     */
    public List<String> hget(String key, String[] fields) throws Exception;

    public List<byte[]> hget(byte[] key, byte[][] fields) throws Exception;

    public Map<String, String> hgetAll(String key) throws Exception;

    /**
     * The returned map has byte[] keys, which compare by identity, so a look-up with a freshly
     * built array won't match; iterate the entries instead.
     */
    public Map<byte[], byte[]> hgetAll(byte[] key) throws Exception;

    public Set<String> sget(String category) throws Exception;

    public Set<byte[]> sget(byte[] category) throws Exception;

    /**
     * del, hdel and sdel take varargs and return a primitive long rather than a Long.
     */
    public long del(String... key) throws Exception;

    public long del(byte[]... key) throws Exception;

    public long hdel(byte[] key, byte[]... fields) throws Exception;

    public long hdel(String key, String... fields) throws Exception;

    public long sdel(String key, String... val) throws Exception;

    public long sdel(byte[] key, byte[]... val) throws Exception;

    public Set<String> keys(String pattern) throws Exception;

    public Set<byte[]> keys(byte[] pattern) throws Exception;

    public Set<String> hkeys(String key) throws Exception;

    public Set<byte[]> hkeys(byte[] key) throws Exception;

    public boolean exists(String key) throws Exception;

    public boolean exists(byte[] key) throws Exception;

    public boolean hexists(String key, String field) throws Exception;

    public boolean hexists(byte[] key, byte[] field) throws Exception;

    public boolean sexists(String category, String field) throws Exception;

    /**
     * Batch membership test that returns one Boolean per element of fields, in a List.
     */
    public List<Boolean> sexists(String category, String[] fields) throws Exception;

    public boolean sexists(byte[] category, byte[] field) throws Exception;

    public List<Boolean> sexists(byte[] category, byte[][] fields) throws Exception;

    /**
     * incrBy and hincrBy take a signed long delta, so negative values decrement.
     */
    public long incrBy(String key, long delta) throws Exception;

    public long incrBy(byte[] key, long delta) throws Exception;

    public long hincrBy(String key, String field, long delta) throws Exception;

    public long hincrBy(byte[] key, byte[] field, long delta) throws Exception;

    public long hlen(String key) throws Exception;

    public long hlen(byte[] key) throws Exception;

    public Long expire(String key, int seconds) throws Exception;

    public Long expire(byte[] key, int seconds) throws Exception;

    /**
     * close is the only method here that declares no checked exception.
     */
    public void close();

    public String ping() throws Exception;

    public int getNumActive() throws Exception;

    /**
     * init receives an end point, a configuration string and a cache count; getMaxShard is also
     * asked per end point.
     */
    public void init(String endPoint, String conf, int cacheCount) throws Exception;

    public int getMaxShard(String endPoint) throws Exception;

    long getSpecificKeyMemoryUsage(String key) throws Exception;

    JSONObject getPoolMemoryUsage() throws Exception;

    /**
     * exec returns its results as an untyped List<Object>.
     */
    public List<Object> exec() throws Exception;

    public boolean isCategoryExists(String category) throws Exception;

}
