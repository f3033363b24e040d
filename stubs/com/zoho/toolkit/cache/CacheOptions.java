/*
 * Stand-in for the cache options of the maker's toolkit cache library, which can't be had. The
 * caches it creates are Guava caches bounded by maximumSize.
 */
package com.zoho.toolkit.cache;

import com.google.common.cache.CacheBuilder;

public class CacheOptions<K, V> {

    private final int initialCapacity;
    private final long maximumSize;

    private CacheOptions(int initialCapacity, long maximumSize) {
        this.initialCapacity = initialCapacity;
        this.maximumSize = maximumSize;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<K, V>();
    }

    /** The name only tells the caches apart for their owner; it is not kept here. */
    public Cache<K, V> create(String name) {
        return new Cache<K, V>(CacheBuilder.newBuilder().initialCapacity(initialCapacity).maximumSize(maximumSize).<K, V>build());
    }

    public static class Builder<K, V> {
        private int initialCapacity = 16;
        private long maximumSize = Long.MAX_VALUE;

        public Builder<K, V> initialCapacity(int initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public Builder<K, V> maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public CacheOptions<K, V> build() {
            return new CacheOptions<K, V>(initialCapacity, maximumSize);
        }
    }
}
