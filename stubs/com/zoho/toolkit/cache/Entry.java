/*
 * Stand-in for a cache entry of the maker's toolkit cache library, which can't be had. Only the
 * key is read.
 */
package com.zoho.toolkit.cache;

public interface Entry<K, V> {

    K key();
}
