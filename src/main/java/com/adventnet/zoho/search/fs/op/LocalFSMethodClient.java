/*
 * Serves the path and chunk id from the current thread: getCurrentPath and getChunkId read the
 * PathInfo that LocalFSSocket.getResponse puts on LocalFSUtil.threadLocal only while an invoked
 * method runs. Grid lookups give an empty array, populateDrNNDetails does nothing, and getSocket
 * returns a fresh LocalFSSocket on each call.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSMethodClient;
import com.adventnet.zoho.search.fs.object.LocationInfo;
import com.adventnet.zoho.search.fs.object.SocketWrapper;

public class LocalFSMethodClient implements FSMethodClient {

	@Override
	public String getCurrentPath() throws FSException {
		PathInfo threadLocalInfo = LocalFSUtil.threadLocal.get();
		return threadLocalInfo.getPathInfo();
	}

	@Override
	public String getChunkId() throws FSException {
		PathInfo threadLocalInfo = LocalFSUtil.threadLocal.get();
		return threadLocalInfo.getBlockId();
	}

	@Override
	public LocationInfo[] getLocationInfoForGridName(String gridName)	throws FSException {
		return new LocationInfo[0];
	}

	@Override
	public SocketWrapper getSocket() {
		return new LocalFSSocket();
	}

	@Override
	public void populateDrNNDetails(String gridName, String clusterIp)	throws FSException {
		// DO nothing
	}

	@Override
	public Object getThreadLocalForChildThread() {
		return null;
	}

	@Override
	public void setThreadLocalForChildThread(Object obj) {
		//do Nothing
	}

}
