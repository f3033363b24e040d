package com.adventnet.zoho.search.util;

/**
 * Application properties, read from the JVM's system properties (-Dname=value).
 */
public class AppResourcesProperties {

	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
