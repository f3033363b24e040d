/*
 * Stand-in for the configuration of the maker's framework, which can't be had. Values are the
 * JVM's system properties (-Dname=value).
 */
package com.zoho.conf;

public class Configuration {

    /** Null when the name is not set. */
    public static String getString(String name) {
        return System.getProperty(name);
    }
}
