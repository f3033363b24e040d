/*
 * Gives integer client types for main, remote and per-service common use, and resolves a grid name
 * from service, store and client type.
 */
package com.adventnet.zoho.search.fs.handler;

public interface FSClientTypeManager {
	
	public int getMainDFSClient();
	
	public int getRemoteDFSClient();
	
	public int getCommonDFSClient(String serviceName) throws Exception;
	
	public String getDFSGridName(String serviceName,String storeName, int clientType,boolean createFlag) throws Exception;
	
}
