/*
 * Holds a path string, a client type number and a block id, all set in the constructor and read
 * only through getters, with no setters.
 */
package com.adventnet.zoho.search.fs.op;

public class PathInfo {
	private String pathInfo;
	private int currentClient;
	private String blockId;

	public PathInfo(String pathInfo, int currentClient, String blockId) {
		this.pathInfo = pathInfo;
		this.currentClient = currentClient;
		this.blockId = blockId;
	}

	public String getBlockId() {
		return blockId;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public int getCurrentClient() {
		return currentClient;
	}

}
