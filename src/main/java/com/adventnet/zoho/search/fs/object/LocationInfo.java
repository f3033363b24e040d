package com.adventnet.zoho.search.fs.object;

/**
 * Where a grid's name node runs. The local file system has none, so it returns no LocationInfo.
 */
public class LocationInfo {
}
