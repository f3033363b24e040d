/*
 * Balancer that does nothing: moveBlock moves nothing and always returns false, and
 * initDFSAndDnMap and close have no effect.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.handler.FSBalancer;

public class LocalFSBalancer implements FSBalancer{

	@Override
	public boolean moveBlock(String block_id, String fromLocations,
			String toLocation) {
		return false;
	}

	@Override
	public void initDFSAndDnMap(String nnId) throws Exception {
		// DO nothing 
	}

	@Override
	public void close() throws Exception {
		//Nothing to do
	}

}
