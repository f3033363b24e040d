package com.adventnet.zoho.search.fs.handler;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.object.BlockInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * The base interface for all FSClient
 * 
 */
public interface FSClient {
    
    /**
     * 
     * To list all the files and folder of a path
     * 
     * @param dfsfilename    Path of the file or folder
     * @return               List of fileInfo object
     * @throws FSException   Can throws an FSException if any byte[] fetching error occurs
     */
    public List<BlockInfo> list(String dfsfilename) throws FSException;
    
    /**
     * 
     * To read the data in the specified file / folder
     * 
     * @param dfsfilename     Path of the file
     * @param blockId         Id of the block holding the file
     * @param useCache        Read data from cache if true, else false
     * @param createFileInfo  If true fetches block_id too
     * @return                Byte stream of the file
     * @throws FSException    Can throws an FSException if any byte[] fetching error occurs
     */
    public InputStream read(String dfsfilename, String blockId, boolean useCache, boolean createFileInfo) throws FSException;
    
    /**
     * 
     * To write the data / folder described by the given JSON
     * 
     * @param jsonObject    Details of the file or folder to be written
     * @return              OutputStream to be used for write
     * @throws FSException  Can throws an FSException if any byte[] writing error occurs
     */
    public OutputStream write(JSONObject jsonObject) throws FSException;

    public BlockInfo getLatestBlock(String dfsfilename) throws FSException;
    
    /**
     * removeSourceFile and remoteCopy are passed as strings, not booleans, so each implementation
     * defines the values it accepts.
     */
    public String copyFile(String sourceFile, String targetBlock, String targetFile, String removeSourceFile, boolean removePath, String remoteCopy) throws FSException;
    
    public String[] listFilesOfBlock(String fileName, String blockId, String remoteCopy) throws FSException;
    
	/**
	 * Unlike the other operations, this declares plain Exception, so callers must handle failures
	 * that are not FSException.
	 */
	public boolean renameLookup(String source, String dest)	throws Exception;
	
    public void setHighPriorityForReplication(String generationId) throws FSException;
    
    public List<BlockInfo> getBlockList(boolean onlyActive) throws FSException;

    /**
     * 
     * To remove the given path from the file system
     * 
     * @param dfsfilename   Path of the file or folder
     * @throws FSException  Can throws an FSException if any byte[] deleting error occurs
     */
    public boolean delete(String dfsfilename, String blockId, boolean abandonFiles) throws FSException;

    public boolean deleteDirectory(String fileName, boolean parentCond, boolean remFile) throws FSException;

    /**
     * This bulk form of delete returns no per-file result, unlike the single-file overload, which
     * returns a boolean.
     */
    public void delete(List<String> filenames, String blockId, boolean abandonFiles) throws FSException;
    
    public boolean rename(String rootPath, String sourcePath, String destPath) throws FSException;
    
    public void deleteFilesAndBlockIfEmpty(List<String> deletableFileList, String blockId, boolean diffLocation) throws FSException;
    
    /**
     * One overload names the block explicitly and the other takes only the file name.
     */
    public void abandonFileWrite(String fileName, String blockId) throws FSException;
    
    public void abandonFileWrite(String fileName) throws FSException;

    /**
     * Read the block completely and consume each portion through consumeBytes
     */
    public void readFullBlock(String blockId, String fileName, String mssgId, FSBlockReader splitter, boolean stopWhileDropped) throws FSException;

    public BlockInfo getBlockDetails(String blockId, String path) throws FSException;

    public void completeFileWrite(String fileName, String blockId) throws FSException;

	public BlockInfo getBlockForWrite(String fileName) throws FSException;

	void close() throws Exception;

	/**
	 * This opens an atomic write. endAtomicWrite and rollbackAtomicWrite close it, and
	 * isAtomicWriteAlive reports whether one is open.
	 */
	public void startAtomicWrite(String epochId, int timeOut) throws FSException;
	
	public void endAtomicWrite() throws FSException;

	public void rollbackAtomicWrite() throws FSException;

	public boolean deleteUser() throws FSException;

	public boolean isAtomicWriteAlive();
	
	/**
	 * This is the multi-id counterpart of readFullBlock: mssg_ids takes several ids where
	 * readFullBlock takes one mssgId.
	 */
	public void readMultipleFile(String blockId, String fileName, String[] mssg_ids,
			FSBlockReader splitter, boolean stopWhileDropped, boolean acquireLocks) throws FSException;

	public String getBlockId();

}
