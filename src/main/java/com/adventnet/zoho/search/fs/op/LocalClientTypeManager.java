/*
 * Returns the fixed client types from LocalFSClient constants, ignoring the service name, and a
 * grid name per type.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.handler.FSClientTypeManager;

public class LocalClientTypeManager implements FSClientTypeManager {

	@Override
	public int getMainDFSClient() {
		return LocalFSClient.MAIN_DFS_CLIENT;
	}

	@Override
	public int getRemoteDFSClient() {
		return LocalFSClient.REMOTE_DFS_CLIENT;
	}

	@Override
	public int getCommonDFSClient(String serviceName) throws Exception {
		return LocalFSClient.COMMON_DFS_CLIENT;
	}

	/**
	 * Only the main and remote types get a grid name; any other type returns null. serviceName,
	 * storeName and createFlag are unused.
	 */
	@Override
	public String getDFSGridName(String serviceName,String storeName,int clientType,boolean createFlag) throws Exception {
		if(clientType == LocalFSClient.MAIN_DFS_CLIENT) {
			return "NN_Search:";
		}
		else if(clientType == LocalFSClient.REMOTE_DFS_CLIENT) {
			return "NNRSB1:";
		}
		
		return null;
		
	}

}
