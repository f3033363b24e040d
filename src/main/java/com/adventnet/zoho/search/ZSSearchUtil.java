package com.adventnet.zoho.search;

import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.fs.object.SocketWrapper;
import com.adventnet.zoho.search.internal.ZSComponent;

public class ZSSearchUtil {

	/**
	 * Has the data node at the block's first location run the handler method. The method key goes
	 * in the attemptCount place, where the socket selects the method by it.
	 */
	public Object sendRequestToDataNode(BlockInfo blockInfo, int oprType, int methodKey, Object[] args, String handlerClassName, boolean isSocketAuthenticationEnabled) throws Exception {
		SocketWrapper socket = ZSComponent.getFSMethodClient().getSocket();
		try {
			return socket.getIndexResponse(isSocketAuthenticationEnabled, blockInfo, blockInfo.getLocations()[0], oprType, methodKey, handlerClassName, args);
		} finally {
			socket.close();
		}
	}
}
