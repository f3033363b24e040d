/*
 * Names three modes of cache work: pipeline, transaction and basic.
 */
package com.adventnet.zoho.search.cache.object;

public enum CacheType {
    PIPELINE,
    TRANSACTION,
    BASIC
}
