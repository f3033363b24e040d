/*
 * Stats client whose three methods have empty bodies, so sums, averages and logged maps passed to
 * it are discarded and nothing is thrown.
 */
package com.adventnet.zoho.search.stats.op;

import com.adventnet.zoho.search.stats.handler.StatsClient;
import com.adventnet.zoho.search.stats.object.MIStatsENUM;

import java.util.HashMap;

public class OPStatsClient implements StatsClient{
    public void sum(MIStatsENUM.ScopeConstants scopeConstants, String statName, long key, double value) {}
    public void average(MIStatsENUM.ScopeConstants scopeConstants, String statName, long key, double value) {}
    public void log(String type, HashMap<String, Object> valueHash) {}
}
