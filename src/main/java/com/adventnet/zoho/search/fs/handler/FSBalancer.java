/*
 * Declares moving a block from one location string to another, setup for an id, and shutdown.
 */
package com.adventnet.zoho.search.fs.handler;

public interface FSBalancer {
	
	public boolean moveBlock(String block_id, String fromLocations, String toLocation);
	
	public void initDFSAndDnMap(String nnId) throws Exception;
	
	public void close() throws Exception;

}
