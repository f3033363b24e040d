/*
 * Runs index and search requests in the current process rather than over a network: the connection
 * methods do nothing, and each request maps a handler class name to an implementation, finds a
 * public method by a numeric key and invokes it on a fresh instance. While it runs, the block's
 * path, client type and chunk id sit in LocalFSUtil.threadLocal for LocalFSMethodClient to read.
 * Method maps are cached per class.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.fs.object.SocketWrapper;
import com.adventnet.zoho.search.util.SearchGridUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LocalFSSocket extends SocketWrapper {
	
	/**
	 * This method cache is keyed by indexer class name, then by getMethKey. It is static, so every
	 * LocalFSSocket instance shares it, from any thread.
	 */
	private static ConcurrentHashMap<String,HashMap<Integer,Method>> classNameVsMethodArgs = new ConcurrentHashMap<String,HashMap<Integer,Method>>();

	@Override
	public void connect(String uri, int socketTimeOut) throws IOException {
		return;
	}

	@Override
	public void setSoTimeout(int timeOut) throws SocketException {
		return;
	}

	@Override
	public void close() throws IOException {
		return;
		
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return null;
	}

	/**
	 * The dataNode argument arrives here as indexer and names the class to run; serObj must be an
	 * Object[], because getResponse casts it to one for the call.
	 */
	@Override
	public Object getSearchResponse(boolean isSocketAuthenticationEnabled,
			BlockInfo fInfo, int oprType, int attemptCount, String indexer,
			Serializable serObj) throws Exception {
		try {
			return getResponse(fInfo, attemptCount, indexer, serObj);
		} catch(InvocationTargetException e) {
			// Only exceptions thrown inside the invoked method reach here: an FSException cause
			// becomes its error code as a Long, an UncheckedIOException cause rethrows the wrapper
			// itself, and any other cause gives a fixed Long constant.
			if(e.getCause() instanceof FSException) {
				return (long)((FSException)e.getCause()).getErrorCode();
			} else if(e.getCause() instanceof UncheckedIOException) {
				throw e;
			}
			return Long.valueOf(-889528039L);
		}
	}

	@Override
	public void isNodeAvailable() throws Exception {
		return; //do nothing
	}

	@Override
	public Object getIndexResponse(final boolean isSocketAuthenticationEnabled,
			 BlockInfo fInfo,  String dataNode, final int oprType,
			 int attemptCount,  String indexer,  Object[] obj)
			throws Exception {
		try {
			return getResponse(fInfo, attemptCount, indexer, obj);
		} catch(InvocationTargetException e) {
			// For an FSException cause this default is replaced by JSON parsed from the exception
			// message, so that message must be JSON object text or the constructor throws, and the
			// result carries STATUS only if the message did.
			JSONObject statusJSON = new JSONObject();
			statusJSON.put("STATUS","FAILURE");
			if(e.getCause() instanceof FSException) {
				statusJSON = new JSONObject(e.getCause().getMessage());
			} else if(e.getCause() instanceof UncheckedIOException) {
				throw e;
			}
			return statusJSON;
		}
	}
	
	private Object getResponse(BlockInfo blockInfo, int attemptCount,
			String indexer, Serializable obj)
			throws Exception {
		try {
			LocalFSUtil.threadLocal.remove();
			String chunkId = blockInfo.getBlockId();
			String dataDir = LocalFSUtil.getDataDir(chunkId);
			String blockPath = blockInfo.getAbsolutePath();
			// A path without "blk_" gets the block name appended, for example "idx/a" becomes
			// "idx/a" + File.separator + getBlockName(chunkId); the result is then joined to the
			// chunk's data dir and converted to forward slashes. absolutePath and the block id
			// must be non-null.
			if(!blockPath.contains("blk_")) {
				String blkName = LocalFSUtil.getBlockName(chunkId);
				blockPath = blockPath + File.separator + blkName;
			}
			blockPath = LocalFSUtil.concatPath(dataDir, blockPath);
			blockPath = LocalFSUtil.convertIntoForwardSlashPath(blockPath);
			int currentClient = LocalFSClient.COMMON_DFS_CLIENT;
			String[] locs = blockInfo.getLocations();
			// currentClient defaults to the common client. Otherwise it is the text after the first
			// colon of the first location, for example "node1:3" gives 3. A location with no colon,
			// or a non-numeric part after it, throws.
			if(locs != null && locs.length > 0) {
				currentClient = Integer.parseInt(locs[0].split(":")[1]);
			}
			PathInfo threadLocalInfo = new PathInfo(blockPath, currentClient, chunkId);
			LocalFSUtil.threadLocal.set(threadLocalInfo);
			// Handler class names are mapped to implementation classes here; any other name is
			// loaded as given.
			if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene4IndexHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene4.Lucene4Indexer";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene9IndexHandler")) {
				indexer = "com.adventnet.zoho.dfslucene9.OPLucene9Indexer";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene4IndexStatsHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene4.Lucene4IndexStatsCollector";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene9IndexStatsHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene9.Lucene9IndexStatsCollector";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene4OldSearchHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene4.Lucene4OldSearcher";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene4NewSearchHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene4.Lucene4NewSearcher";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene9SearchHandler")) {
				indexer = "com.adventnet.zoho.dfslucene9.OPLucene9Searcher";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene9VectorIndexHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene9.Lucene9VectorIndexer";
			} else if(indexer.equals("com.adventnet.zoho.search.dfs.Lucene9ChunkIndexHandler")) {
				indexer = "com.adventnet.zoho.search.dfslucene9.Lucene9ChunkIndexer";
			}
			Class<?> classInstance = Class.forName(indexer);
			 if(!classNameVsMethodArgs.containsKey(indexer)) {
	        	 classNameVsMethodArgs.put(indexer, loadMethodsInClass(indexer));
	         }
	    	 HashMap<Integer,Method> methodMap = classNameVsMethodArgs.get(indexer);
	    	 // attemptCount serves as the method key, so callers must pass the getMethKey value of
	    	 // a public method of the class; an unknown key leaves method null and the next line
	    	 // throws.
	    	 Method method = methodMap.get(attemptCount);
	    	 // A new instance is made through the no-arg constructor on every request, and obj's
	    	 // elements become the method's arguments.
	    	 Object response = method.invoke(classInstance.getDeclaredConstructor().newInstance(), (Object[])obj);
	    	 JSONObject toReturn = new JSONObject();
	    	 toReturn.put("STATUS", "SUCCESS");
	    	 // A JSONObject result is returned itself with STATUS set to SUCCESS, a String is
	    	 // returned unchanged, and anything else, including null from a void method, is
	    	 // replaced by {"STATUS":"SUCCESS"}.
	    	 if(response instanceof JSONObject) {
	    		 JSONObject respJSON = (JSONObject)response;
	    		 respJSON.put("STATUS", "SUCCESS");
	    		 return respJSON;
	    	 } else if(response instanceof String) {
	    		 return response;
	    	 }
	    	 return toReturn;
		} finally {
			// Removing here and at the start means the PathInfo is visible only while the invoked
			// method runs, even when it throws.
			LocalFSUtil.threadLocal.remove();
		}
	}
	
	private static int getMethKey(Method method) {
		return SearchGridUtil.getMethodKey(method.getName(), method.getParameterTypes());
	}
	
	/**
	 * getMethods includes inherited public methods; if two share a key, the later one in the array
	 * replaces the earlier.
	 */
	private static HashMap<Integer,Method> loadMethodsInClass(String implClass) throws Exception{
		HashMap<Integer,Method> methodMap = new HashMap<Integer,Method>();
		Class<?> cls=Class.forName(implClass);
		Method[] methArray=cls.getMethods();
		for(int i=0;i<methArray.length;i++) {
			int key=getMethKey(methArray[i]);
			methodMap.put(key, methArray[i]);
		}
		return methodMap;
	}

}
