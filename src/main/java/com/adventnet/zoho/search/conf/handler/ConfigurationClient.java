/*
 * Looks up a configuration value by name and returns it as a String.
 */
package com.adventnet.zoho.search.conf.handler;

public interface ConfigurationClient {

    public String get(String name);
}
