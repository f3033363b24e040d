package com.adventnet.zoho.search.util;

import com.adventnet.zoho.search.conf.handler.ConfigurationClient;
import com.adventnet.zoho.search.internal.ZSComponent;

public class SearchGridUtil {

	/**
	 * The key is the hash of the method name followed by each parameter type's name, the same
	 * key that LocalFSSocket looks a handler method up by.
	 */
	public static int getMethodKey(String methodName, Class[] paramTypes) {
		StringBuilder mBuild = new StringBuilder(methodName);
		for (Class paramType : paramTypes) {
			mBuild.append(paramType.getName());
		}
		return mBuild.toString().hashCode();
	}

	/**
	 * The configured value for the name, or defaultValue when there is no configuration client or
	 * no value.
	 */
	public static Object getConfValue(String name, String defaultValue) {
		ConfigurationClient configurationClient = ZSComponent.getConfigurationClient();
		String value = configurationClient == null ? null : configurationClient.get(name);
		return value == null ? defaultValue : value;
	}
}
