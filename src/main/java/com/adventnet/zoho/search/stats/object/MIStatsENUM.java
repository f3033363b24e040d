/*
 * Holds the scope enum, GLOBAL or JVM, that stats calls take.
 */
package com.adventnet.zoho.search.stats.object;

public class MIStatsENUM {
    public enum ScopeConstants {
        GLOBAL,
        JVM
    }
}
