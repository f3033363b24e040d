package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.handler.FSClientTypeManager;

public class LocalClientTypeManager implements FSClientTypeManager {

	@Override
	public int getMainDFSClient() {
		return 2;
	}

	@Override
	public int getRemoteDFSClient() {
		return 3;
	}

	@Override
	public int getCommonDFSClient(String serviceName) throws Exception {
		return 1;
	}

	/**
	 * Grid names exist only for types 2 and 3, the main and remote codes above. Type 1, the common
	 * code, and any other value yield null.
	 */
	@Override
	public String getDFSGridName(String serviceName,String storeName,int clientType,boolean createFlag) throws Exception {
		if(clientType == 2) {
			return "NN_Search:";
		}
		else if(clientType == 3) {
			return "NNRSB1:";
		}
		
		return null;
		
	}

}
