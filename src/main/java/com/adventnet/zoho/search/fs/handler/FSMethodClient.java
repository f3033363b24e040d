/*
 * Supplies context for code that works on the file system: the current path and chunk id, location
 * info for a grid name, a socket wrapper, and a get/set pair for passing thread-local state to
 * child threads.
 */
package com.adventnet.zoho.search.fs.handler;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.object.LocationInfo;
import com.adventnet.zoho.search.fs.object.SocketWrapper;

public interface FSMethodClient {
	
	public String getCurrentPath() throws FSException;
	
	public String getChunkId() throws FSException;
	
	public LocationInfo[] getLocationInfoForGridName(String gridName) throws FSException;
	
	public SocketWrapper getSocket() throws Exception;
	
	public void populateDrNNDetails(String gridName, String nnIp) throws FSException;
	
	public Object getThreadLocalForChildThread();
	
	public void setThreadLocalForChildThread(Object obj);

}
