/*
 * Static helpers for a local block store under LocalFSClient.indexDir, with one subdirectory per
 * client type, blocks kept as blk_<n> directories, and hidden .<name>_deleted marker files that
 * flag removed blocks. A block id joins the name-node prefix for a client type with the block
 * number, and getBlockId and getBlockName convert between ids and directory names. getBlockInfo
 * builds metadata for a block and gets a directory's size from an in-memory map, then from a
 * blocksize.txt file, then from a tree walk. The public doOperation runs a delete, move or rename
 * and retries while the failure is an UncheckedIOException; around the operation it sends requests
 * to the local data node handlers, but only when the OS name contains "win".
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.ZSSearchUtil;
import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.util.SearchGridUtil;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class LocalFSUtil 
{
      
    private static final Logger LOGGER = Logger.getLogger(LocalFSUtil.class.getName());
    
    /**
     * Address of this host, set once by the static block and left null if the lookup fails; it is
     * joined with a client type as "ip:clientType" to give the location of local blocks.
     */
    protected static String localhostIP = null;

    static ThreadLocal<PathInfo> threadLocal = new ThreadLocal<PathInfo>();

    /**
     * Lower-cased OS name; checks for "win" decide whether DOS hiding and the data node requests
     * run.
     */
    protected static String os = System.getProperty("os.name").toLowerCase();

    /**
     * Pause in milliseconds before each retry in doOperation, read once at class load; defaults to
     * 100.
     */
    private static long fsRetryOperationSleepTime = Long.parseLong((String) (SearchGridUtil.getConfValue("fs-retry-operation-sleep-time", "100")));

    /**
     * Bound on attempts in doOperation's retry loop; with the default 15, the first attempt can be
     * followed by at most 14 retries.
     */
    private static long fsOperationRetryCount = Long.parseLong((String) (SearchGridUtil.getConfValue("fs-operation-retry-count", "15")));


    static {
        try{
            InetAddress inetAddress = InetAddress.getLocalHost();
            localhostIP = inetAddress.getHostAddress();
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception while renaming lookup ",ex);
        }
    }
    
    /**
     * Maps a client type to the name-node prefix, colon included, that starts its block ids; any
     * other value throws. sendRequestToDataNode uses it to rebuild a block id from a blk_
     * directory name.
     */
    public static String getNameNodeString(int clientType)throws Exception
    {
        String nextNameNode = null;
        if (clientType == LocalFSClient.COMMON_DFS_CLIENT) {
            nextNameNode = "NN1:";
        }
        else if (clientType == LocalFSClient.MAIN_DFS_CLIENT) {
            nextNameNode = "NN_Search:";
        }
        else if (clientType == LocalFSClient.REMOTE_DFS_CLIENT) {
            nextNameNode = "NNRSB1:";
        }
        else if (clientType == LocalFSClient.REMOTE2_DFS_CLIENT) {
            nextNameNode = "NNG:";
        }
        else {
            throw new Exception("Invalid client given. Client Id is " + clientType);
        }
        return nextNameNode;
    }
    
    /**
     * Reverse of getNameNodeString by prefix match on the id, so "NN1:42" gives COMMON_DFS_CLIENT;
     * an id matching no prefix throws FSException.
     */
    public static int getClientType(String blockId) throws FSException {
    	int clientType;
    	
    	if(blockId.startsWith("NN1")) {
    		clientType = LocalFSClient.COMMON_DFS_CLIENT;
    	
    	}else if(blockId.startsWith("NN_Search")) {
    		clientType = LocalFSClient.MAIN_DFS_CLIENT;
    		
    	}else if(blockId.startsWith("NNRSB1")) {
    		clientType = LocalFSClient.REMOTE_DFS_CLIENT;
    		
    	}else if(blockId.startsWith("NNG")) {
    		clientType = LocalFSClient.REMOTE2_DFS_CLIENT;
    		
    	}else {
    		throw new FSException("Unknown blockid");
    	}
    	
    	return clientType;
    }
    
    /**
     * Returns the client's directory under the index root with a trailing separator, so
     * "NN_Search:7" gives indexDir/<MAIN_DFS_CLIENT value>/. Unlike getClientType, the prefix must
     * include the colon.
     */
    public static String getDataDir(String blockId) throws FSException {
    	int clientType;
    	
    	if(blockId.startsWith("NN1:")) {
    		clientType = LocalFSClient.COMMON_DFS_CLIENT;
    	
    	}else if(blockId.startsWith("NN_Search:")) {
    		clientType = LocalFSClient.MAIN_DFS_CLIENT;
    		
    	}else if(blockId.startsWith("NNRSB1:")) {
    		clientType = LocalFSClient.REMOTE_DFS_CLIENT;
    		
    	}else if(blockId.startsWith("NNG:")) {
    		clientType = LocalFSClient.REMOTE2_DFS_CLIENT;
    		
    	}else {
    		throw new FSException("Unknown blockid");
    	}
    	
    	return LocalFSClient.indexDir + File.separator + clientType + File.separator;
    }
    
	/**
	 * Returns null when originalFile is missing or a hidden ".<blockName>_deleted" marker sits
	 * beside blockFile, so deleted blocks are reported as absent. Otherwise it fills in the size,
	 * a single replica on this host, the creation time, and the three paths with forward slashes;
	 * a failure reading attributes is wrapped in FSException.
	 */
	public static BlockInfo getBlockInfo(File blockFile, File originalFile, String blockName, String namenodestr, String fileName, String absolutePath, String path, int clientType) throws FSException {

		File deleteFile = new File(blockFile.getParentFile(), "." + blockName + "_deleted");
		if(!originalFile.exists() || deleteFile.exists()) {
			return null;
		}
        String blockId = null;
        // Without a block name, the BlockInfo gets a null id.
        if(blockName != null){
             blockId = getBlockId(blockName, namenodestr);
        }
		BlockInfo blockInfo = new BlockInfo(blockId);
		
		long size = 0L;
		
		if(!originalFile.isDirectory()) {
			size = originalFile.length();
			
		}else {
			// Directories go through the cached size lookup instead of a fresh walk each time.
			size = getSizeOfDirectory(originalFile, clientType);
		}

		blockInfo.setSize(size);
		blockInfo.setLocations(localhostIP + ":" + clientType); // DataNode Info
		
		try {
			blockInfo.setReplication((short)1);

			Path paths = originalFile.toPath();
			BasicFileAttributes attr = Files.readAttributes(paths, BasicFileAttributes.class);
			long createdTime = attr.creationTime().toMillis();

			blockInfo.setCreatedTime(createdTime);
			
			blockInfo.setAbsolutePath(convertIntoForwardSlashPath(absolutePath));
			blockInfo.setPath(convertIntoForwardSlashPath(path));
			blockInfo.setFileName(convertIntoForwardSlashPath(fileName));
		}
		catch (Exception ex) {
			throw new FSException("Exception while getting a created time for blockInfo", ex);
		}
		return blockInfo;
	}
    
    /**
     * Looks up the directory name in LocalFSClient.blockVsSize under the client type; if either
     * the client's map or the block entry is missing, it falls back to getOrComputeBlockSize. The
     * computed result is not written back to the map here.
     */
    public static long getSizeOfDirectory(File dirFile, int clientType) {
    	
    	String blockName = dirFile.getName();
		if (LocalFSClient.blockVsSize.get(clientType) != null && LocalFSClient.blockVsSize.get(clientType).get(blockName) != null) {
			return LocalFSClient.blockVsSize.get(clientType).get(blockName);
		}
		else {
			return getOrComputeBlockSize(clientType, blockName,dirFile);
		}
	} 
    
    /**
     * Scans indexDir/<clientType>/.blockinfo/blocksize.txt for a "name=size" line whose name
     * equals blockName and takes the first match, so "blk_5=2048" gives 2048. Read or parse
     * errors, and a path that ZSFile rejects, are logged and leave size at -1.
     */
    private static long getOrComputeBlockSize(int clientType, String blockName, File dirFile) {
        
        BufferedReader br = null;
        long size = -1L;
        String fileName = LocalFSClient.indexDir + File.separator + clientType + File.separator + ".blockinfo" + File.separator + "blocksize.txt";
        
        try {
            File dirPath = new ZSFile(fileName);
            
            if (dirPath.exists()) {
                br = new BufferedReader(new FileReader(fileName));
                
                String sCurrentLine = null;
                while ((sCurrentLine = br.readLine()) != null) {
                    
                    String[] values = sCurrentLine.split("=");
                    
                    if(values.length > 0) {
                        String key = values[0];
                        
                        if(key.equals(blockName)){
                            size = Long.parseLong(values[1]);
                            
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception while reading blocksize.txt",ex);
            
        } finally {
            if (br != null) {
                try {
                    br.close();
                   
                } catch (Exception e) {
                   
                    LOGGER.log(Level.SEVERE,"Exception while closing the reader during update the block size",e);
                }
            }
        }
        // -1 means no entry was found, and only then is the tree walked.
        if(size == -1) {
            size = sizeOfDirectory(dirFile);
        }
        return size;
    }
    
    /**
     * Sums the sizes of regular files anywhere below path without following symbolic links, and
     * skips entries that cannot be read instead of stopping. A missing path or an exception from
     * the walk returns 0, so 0 does not tell an empty directory apart from a failure.
     */
    public static long sizeOfDirectory(File path) {

        long startTime = System.currentTimeMillis();
        // One-element array so the anonymous visitor can add to a total that the method still
        // owns.
        long[] totalSize = new long[1]; 
        Path directory = path.toPath();
        if (directory != null && Files.exists(directory)) {
            try {
                Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            
                            if(attrs.isRegularFile()) {
                                totalSize[0] += attrs.size();
                                
                            }
                            return FileVisitResult.CONTINUE;
                        }
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            return FileVisitResult.CONTINUE;
                        }   
                });
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Exception while calculating the size of the directory", ex);
                return 0L;
            }
        }else {
            return 0L;
        }
        LOGGER.log(Level.INFO,  "Time taken for size of the directory = {0} and size of the directory = {1}", new Object[]{(System.currentTimeMillis() - startTime), totalSize[0]});
        return totalSize[0];
    }    
    /**
     * Replaces the platform separator with "/", so on Windows "a\b" becomes "a/b"; where the
     * separator is already "/", the string is unchanged. Null is returned as null.
     */
    public static String convertIntoForwardSlashPath(String path) throws Exception {
        
        if (path != null) {
            return path.replace(File.separator, "/");
            
        }
        return null;   
    }
    
    /**
     * Turns a directory name into a block id from the text after the last underscore: "blk_42"
     * with "NN1:" gives "NN1:42". A name already starting with NN is returned as is, and any other
     * form throws.
     */
    public static String getBlockId(String blockName, String nameNodeStr) throws FSException {
        
        if(blockName.startsWith("blk_")) {
            String intBlockName = blockName.substring(blockName.lastIndexOf("_") + 1);
            return nameNodeStr + intBlockName;
            
        }else if(blockName.startsWith("NN")) {
            return blockName;
        }else {
        	throw new FSException("BlockName is not in the right format");
        }
    }
    
    /**
     * Inverse of getBlockId: "NN1:42" gives "blk_42" from the text after the last colon. A blk_
     * name is returned unchanged, and any other form throws.
     */
    public static String getBlockName(String blockId) throws FSException {
        
        if(blockId.startsWith("NN")) {
            String intBlockId = blockId.substring(blockId.lastIndexOf(":") + 1);
            return "blk_" + intBlockId;
        }else if(blockId.startsWith("blk_")) {
            return blockId;
        }else{
            throw new FSException("BlockId is not in a right format");
        }
    }
    
    public static String getAbsolutePath(String indexDir, String basePath) {
        
        return getAbsolutePath(indexDir, basePath, null, null);
    }
    
    /**
     * Joins indexDir and basePath, then path and fileName when they are non-blank, each step
     * through concatPath, so blank parts add no empty segments.
     */
    public static String getAbsolutePath(String indexDir, String basePath, String path, String fileName) {
        
        String absolutePath = concatPath(indexDir, basePath);
        
        if (path != null && path.trim().length() > 0) {
            absolutePath = concatPath(absolutePath, path);
        }
        
        if (fileName != null && fileName.trim().length() > 0) {
            absolutePath = concatPath(absolutePath, fileName);
        }
        return absolutePath;
    }
    
    /**
     * A null or blank side returns the other side unchanged. A separator is added only when str1
     * does not end with one and str2 does not start with one: "a" and "b" give "a/b" on Unix, and
     * "a/" and "b" also give "a/b".
     */
    public static String concatPath(String str1, String str2) {
        
        if(str1 == null || str1.trim().length() == 0) {
            return str2;
        }
        
        if(str2 == null || str2.trim().length() == 0) {
            return str1;
        }	
        String str = null;
        
        if(!str1.endsWith(File.separator) && ! str2.startsWith(File.separator)) {
            str = str1 + File.separator + str2;
            
        }else {
            str = str1 + str2;
        } 
        return str;
    }
    
    /**
     * Picks the blk_ directory directly under parentDir with the largest numeric suffix and skips
     * any that has a ".<name>_deleted" marker; with blk_3 and blk_7 plus ".blk_7_deleted", it
     * returns blk_3. Returns null if none qualifies, because the maximum starts at 0 and only a
     * strictly larger number replaces it.
     */
    public static File getLatestBlock(String parentDir) throws FSException {
        
        // A map holds the running maximum and the winning file because the forEach lambda cannot
        // reassign local variables.
        Map<String, Object> blockDetails = new HashMap<>();
        long latestBlockNo = 0L;
        blockDetails.put("maxBlockNo", latestBlockNo);
        
        // Depth 1 visits parentDir itself and its direct children, and try-with-resources closes
        // the stream. A non-numeric suffix after blk_ throws NumberFormatException, which is
        // wrapped in FSException.
        try(Stream<Path> paths = Files.walk(Paths.get(parentDir), 1)) {
            
            paths.filter(f -> Files.isDirectory(f)).forEach(f -> {
                
                File dir = f.toFile();
                String dirName = dir.getName();
                
                File dirPath = new File(dir.getParent(), "." + dirName + "_deleted");
                if (dirName.startsWith("blk_") && !dirPath.exists()) {
                    String blockNo = dirName.substring(dirName.lastIndexOf("_") + 1);
                    
                    if (Long.parseLong(blockNo) > (Long) blockDetails.get("maxBlockNo")) {
                        blockDetails.put("maxBlockNo", Long.parseLong(blockNo));
                        blockDetails.put("file", dir);
                    }
                }
            });
        } catch (Exception ex) {
            throw new FSException("Exception during getting the latest block number",ex);
        }
        return (File) blockDetails.get("file");
    }
    
    /**
     * Creates missing parent directories, then an empty file if none exists; an existing file is
     * left as it is.
     */
    public static void isExistsOrCreateNewFile(File file) throws FSException {
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception ex) {
            throw new FSException("Exception while creating a new File",ex);
        }
    }
	
    /**
     * Sets the DOS hidden attribute only when the OS name contains "win" and the file is not
     * already hidden; on other systems it does nothing.
     */
    public static void hideFileForWin(File file) throws FSException {
        
        try {
            if (os.contains("win") && !file.isHidden()) {
                Path path = file.toPath();
                Files.setAttribute(path, "dos:hidden", true);   
            }
        } catch (Exception ex) {
            throw new FSException("Exception while hiding the file",ex);
        }
    }
    
    /**
     * Works bottom-up: children are cleaned first, then the directory is listed again so that
     * children emptied by the recursion count as gone. A directory that is empty, or holds only a
     * .DS_Store entry, is deleted, and this includes dir itself.
     */
    public static void deleteEmptyDirectories(File dir) throws Exception {
        try {
            if(dir.isDirectory()){
                
                File[] files = dir.listFiles();
                if(files != null) {
                    
                    for(File childDir: files){
                        if(childDir.isDirectory()){
                            deleteEmptyDirectories(childDir);
                        }
                    }
                    
                    files = dir.listFiles();
                    
                    if(files != null && (files.length == 0 || (files.length == 1 && ".DS_Store".equals(files[0].getName())))){
                        
                        if(files.length == 1) {
                            
                            files[0].delete();
                        }
                        dir.delete();
                    }
                }
            }
        } catch (Exception ex) {
            throw new FSException("Exception while deleting empty directories",ex);
        }
    }
    
    /**
     * Walks up the ancestors, not the file itself, and returns the name of the nearest existing
     * directory starting with "blk_"; for idx/1/blk_5/seg/f it returns "blk_5". Returns null for a
     * null file or when the root is reached without a match.
     */
    public static String getBlockName(File file) {
        
        if(file == null) {
            return null;
        }
        
        File parent = file.getParentFile();
        
        if(parent == null) {
            return null;
            
        }else if(parent.exists() && parent.isDirectory() && parent.getName().startsWith("blk_")) {
            return parent.getName();
        }
        return getBlockName(parent);
    }
    
    /*
     * Before the operation, cached searchers and writers for the path are removed so the files are not held open.
     * If requested, the path is removed from the new searcher list afterwards.
     */
    public static boolean doOperation(Object[] args, String absolutePath, int clientType, FSOperation operation, boolean removePath) throws Exception { 
       
        // Returns the inner result: false when a RENAME fails.
        boolean result = doOperation(args, absolutePath, clientType, operation);

        // Reached only when the operation did not throw; on failure, the private overload has
        // already removed the path before rethrowing.
        if(removePath) {
            removePathInNewSearcherList(absolutePath, clientType);
        }
        return result;
    }
    
    /**
     * Retries only when the failure is an UncheckedIOException, either directly or as the cause of
     * the cause, and sleeps before each retry; any other exception ends the loop. Whether the
     * retries run out or stop early, the path is removed from the new-searcher lists and the last
     * exception is rethrown.
     */
    private static boolean doOperation(Object[] args, String absolutePath, int clientType, FSOperation operation) throws Exception {
    	try {
    		
    		return doDFSOperation(args, absolutePath, clientType, operation);
    		
		} catch (Exception e) {
			
			Exception origEx = e;
			if(e instanceof UncheckedIOException || (e.getCause() != null && e.getCause().getCause() instanceof UncheckedIOException) ) {
				LOGGER.log(Level.SEVERE, "Exception occurred because the file is locked. It is currently being used by another process. So retry first time", e);
				// The first attempt counts as one, so the loop allows fsOperationRetryCount - 1
				// retries.
				long count = 1L;
				
				while(count < fsOperationRetryCount) {
					try {
						Thread.sleep(fsRetryOperationSleepTime);
						return doDFSOperation(args, absolutePath, clientType, operation);
					} catch (Exception ex) {
						origEx = ex;
						if(ex instanceof UncheckedIOException || (ex.getCause() != null && ex.getCause().getCause() instanceof UncheckedIOException)) {
							count++;
							LOGGER.log(Level.SEVERE, "Exception occurred because the file is locked. It is currently being used by another process. So retrying {0} time and exception is {1}", new Object[] {count, ex});
						}else {
							break;
						}
					}
				}
			}
			removePathInNewSearcherList(absolutePath, clientType);
			throw origEx;
		}
    }
    
    /**
     * Cache eviction runs before every attempt, retries included.
     */
    private static boolean doDFSOperation(Object[] args, String absolutePath, int clientType, FSOperation operation) throws Exception {

		checkAndRemoveSearcherInCache(absolutePath, clientType);
		return doOperation(args, operation);
    }
    
	/**
	 * Sends the same eviction request first to the search handler class and then to the index
	 * handler class named in the strings.
	 */
	private static void checkAndRemoveSearcherInCache(String absolutePath, int clientType) throws Exception {
		String className = "com.adventnet.zoho.search.dfs.Lucene9SearchHandler";
		String methodName = "checkAndRemoveSearcherInCache";
		sendRequestToDataNode(absolutePath, clientType, className, methodName);
		
		className = "com.adventnet.zoho.search.dfs.Lucene9IndexHandler";
		methodName = "checkAndRemoveSearcherInCache";
		sendRequestToDataNode(absolutePath, clientType, className, methodName);
	}
    
    /**
     * args[0] is the source path for every operation, and args[1] is the destination for MOVE and
     * RENAME. DELETE and MOVE return true or throw; RENAME returns the result of File.renameTo,
     * and its ZSFile construction throws for paths outside the index folder. A null operation
     * returns false.
     */
    private static boolean doOperation(Object[] args, FSOperation operation) throws Exception {
        
        if(operation == FSOperation.DELETE) {
            String absolutePath = (String) args[0];
            delete(absolutePath);
            return true;
            
        }else if(operation == FSOperation.MOVE) {
            String srcAbsolutePath = (String) args[0];
            String destAbsolutePath = (String) args[1];
            
            FileHandler fileHandler = new NIOHandler();
            fileHandler.move(Paths.get(srcAbsolutePath), Paths.get(destAbsolutePath));
            return true;
            
        }else if(operation == FSOperation.RENAME) {
            String srcAbsolutePath = (String) args[0];
            String destAbsolutePath = (String) args[1];
            
            File srcFile = new ZSFile(srcAbsolutePath);
            File destFile = new ZSFile(destAbsolutePath);
            
            return srcFile.renameTo(destFile);
        }
        return false;
    }
    
    /**
     * The declared UncheckedIOException is the failure that doOperation treats as retryable.
     */
    protected static void delete(String srcAbsolutePath) throws UncheckedIOException {
        
    	FileHandler fileHandler = new NIOHandler();
    	fileHandler.delete(Paths.get(srcAbsolutePath));
    }
    
    /*
     * The client type of each path is the directory name right after the index directory.
     */
    public static void removePathInNewSearcherList(Set<String> pathToRemoveFromNewSearcherList) throws Exception {
        
        for(String pathToRemove : pathToRemoveFromNewSearcherList) {
            
            // With indexDir "/d/idx" and the path "/d/idx/2/blk_5/x", startIndex is the separator
            // after idx and endIndex the next separator, so value is "2". A path with no separator
            // after the client segment makes substring throw.
            int startIndex = pathToRemove.indexOf(LocalFSClient.indexDir) + LocalFSClient.indexDir.length();
            int endIndex = pathToRemove.indexOf(File.separator, startIndex + 1);
            String value = pathToRemove.substring(startIndex + 1, endIndex);
            int clientType = Integer.parseInt(value);
             
            removePathInNewSearcherList(pathToRemove, clientType);
        }
    }
    
    /**
     * Uses the same order of the two handlers as checkAndRemoveSearcherInCache, with the
     * removePathInNewSearcherList method name.
     */
    public static void removePathInNewSearcherList(String absolutePath, int clientType) throws Exception {
        String className = "com.adventnet.zoho.search.dfs.Lucene9SearchHandler";
        String methodName = "removePathInNewSearcherList";
        sendRequestToDataNode(absolutePath, clientType, className, methodName);
        
        className = "com.adventnet.zoho.search.dfs.Lucene9IndexHandler";
        methodName = "removePathInNewSearcherList";
        sendRequestToDataNode(absolutePath, clientType, className, methodName);
    }
    
    /**
     * Does nothing unless the OS name contains "win". Otherwise it reduces the path to its block
     * directory: a trailing separator is dropped, and if the last segment does not start with
     * blk_, its parent is used, so C:\idx\1\blk_5\seg gives C:\idx\1\blk_5. That directory name
     * plus the client's name-node prefix forms the block id, and a non-block name makes getBlockId
     * throw.
     */
    private static void sendRequestToDataNode(String absolutePath, int clientType, String className, String methodName) throws Exception {    
        if(os.contains("win")){
            if(absolutePath.endsWith(File.separator)) {
                absolutePath = absolutePath.substring(0, absolutePath.length()-1);
            }
            
            String dir = null;
            String tmpFile = new File(absolutePath).getName();
            
            if(!tmpFile.startsWith("blk_")) {
                dir = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
            }else {
                dir = absolutePath;
            }
            String tempBlockName = dir.substring(dir.lastIndexOf(File.separator) + 1);
            String nameNodeStr = getNameNodeString(clientType);
            String blockName = getBlockId(tempBlockName, nameNodeStr);

            // The method key is computed from the method name with a single HashMap parameter
            // type, matching the one map passed in inputArr.
            Class[] paramTypesFilesForWindows = new Class[] {HashMap.class};

            HashMap inputParams = new HashMap();
            inputParams.put("service", "ziasearch");
            inputParams.put("dfs_absolute_path", dir);

            Object[] inputArr = new Object[]{inputParams};
            int methodKey = SearchGridUtil.getMethodKey(methodName, paramTypesFilesForWindows);

            ZSSearchUtil zsSearchUtil = new ZSSearchUtil();
            BlockInfo localBlockInfo = new BlockInfo(blockName);
            localBlockInfo.setAbsolutePath(dir);

            // Targets the data node on this host for the given client type, in the same
            // "ip:clientType" form that getBlockInfo uses.
            String location = LocalFSUtil.localhostIP + ":" + clientType;
            localBlockInfo.setLocations(location);
            zsSearchUtil.sendRequestToDataNode(localBlockInfo, 1, methodKey, inputArr, className, false);
        }
    }
	
    /**
     * The three operations that doOperation dispatches on.
     */
    public enum FSOperation{
        DELETE, RENAME, MOVE
    }
}
