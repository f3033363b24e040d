/*
 * Contract for recording stats: summing or averaging a double under a scope, stat name and long
 * key, and logging a value map by type.
 */
package com.adventnet.zoho.search.stats.handler;

import com.adventnet.zoho.search.stats.object.MIStatsENUM;

import java.util.HashMap;

public interface StatsClient {
    void sum(MIStatsENUM.ScopeConstants scope, String statName, long key, double value);
    void average(MIStatsENUM.ScopeConstants scopeConstants,String statName, long key, double value);
    void log (String type,HashMap<String, Object> valueHash);
}
