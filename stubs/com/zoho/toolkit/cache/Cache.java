/*
 * Stand-in for the cache of the maker's toolkit cache library, which can't be had. It hands
 * storage and the size bound on to a Guava cache.
 */
package com.zoho.toolkit.cache;

import com.zoho.toolkit.commons.CloseableIterator;

import java.util.Iterator;
import java.util.Map;

public class Cache<K, V> {

    private final com.google.common.cache.Cache<K, V> store;

    Cache(com.google.common.cache.Cache<K, V> store) {
        this.store = store;
    }

    /** Null when the key is absent. */
    public V get(K key) {
        return store.getIfPresent(key);
    }

    public void put(K key, V value) {
        store.put(key, value);
    }

    public void remove(K key) {
        store.invalidate(key);
    }

    public CloseableIterator<Entry<K, V>> iterator() {
        Iterator<Map.Entry<K, V>> entries = store.asMap().entrySet().iterator();
        return new CloseableIterator<Entry<K, V>>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public Entry<K, V> next() {
                K key = entries.next().getKey();
                return () -> key;
            }
        };
    }
}
