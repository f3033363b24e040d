/*
 * Serves configuration lookups by passing the name straight to Configuration.getString and
 * returning its result.
 */
package com.adventnet.zoho.search.conf.op;

import com.adventnet.zoho.search.conf.handler.ConfigurationClient;
import com.zoho.conf.Configuration;

public class OPConfigurationClient implements ConfigurationClient {
    @Override
    public String get(String name) {
        return Configuration.getString(name);
    }
}
