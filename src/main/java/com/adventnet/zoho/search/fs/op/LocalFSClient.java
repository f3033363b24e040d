/*
 * Maps a distributed-file-system client interface onto folders on the local disk. Each client type
 * owns indexDir/<type>/, and under it a store path holds numbered blk_N block folders that contain
 * the files. Writes go into the newest block of the target folder; a new block, numbered from a
 * per-type latestblock.txt counter, is made once the newest exceeds the configured size. Reads,
 * lists, renames and deletes turn a block id back into its folder, and most changes are handed to
 * LocalFSUtil.doOperation. Between startAtomicWrite and endAtomicWrite or rollbackAtomicWrite,
 * writes are staged in a hidden .<atomicId> folder and writes and deletes are logged, then
 * replayed on commit; static methods refresh block sizes and remove blocks marked by hidden
 * _deleted files.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.fs.exception.FSException;
import com.adventnet.zoho.search.fs.handler.FSBlockReader;
import com.adventnet.zoho.search.fs.handler.FSClient;
import com.adventnet.zoho.search.fs.object.BlockInfo;
import com.adventnet.zoho.search.util.AppResourcesProperties;
import com.adventnet.zoho.search.util.ServerUtil;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * An instance keeps per-call state in fields: clientType, dataDir, blockId, inputStream and the
 * atomic-write flag. A call therefore depends on what earlier calls on the same instance left
 * there. Only block creation takes a lock, the static MUTEX.
 */
public class LocalFSClient implements FSClient {

    private static final Logger LOGGER = Logger.getLogger(LocalFSClient.class.getName());

    /**
     * Client type ids. The id also names the folder under indexDir and is read back with
     * Integer.parseInt by the static maintenance methods. A type id of -1 given to
     * setParamsViaClientId selects COMMON_DFS_CLIENT.
     */
    public static final int COMMON_DFS_CLIENT = 1;

    public static final int MAIN_DFS_CLIENT = 2;

    /**
     * checkAndSetPathByBlock redirects MAIN_DFS_CLIENT blocks to this type when the thread-local
     * PathInfo reports this type as the current client.
     */
    public static final int REMOTE_DFS_CLIENT = 3;
    
    public static final int REMOTE2_DFS_CLIENT = 4;

    /**
     * Prefix ending in a colon, such as "NN1:", joined with block names by LocalFSUtil.getBlockId.
     * sortByBlockId later parses the part after the colon as the block number.
     */
    private String nameNodeString;
    /**
     * Id of the block picked by the last write or getBlockForWrite. It is null until one of them
     * runs, and abandonFileWrite(String) falls back to it.
     */
    private String blockId;
    /**
     * UUID set by startAtomicWrite. It names the hidden staging folder .<atomicId> below the store
     * path, which holds data/ for staged files and log/log.txt for the operation log.
     */
    private String atomicId;
    /**
     * Always indexDir, separator, client type, separator, so it ends in a separator. The list
     * methods cut it off with length minus one, so the relative path they keep starts with a
     * separator.
     */
    private String dataDir;

    /** Name of the index directory. */
    protected static final String INDEX_DIRECTORY_NAME = "LuceneIndex";

    /**
     * While true, write stages its output, and delete and deleteDirectory only append to the
     * atomic log; endAtomicWrite and rollbackAtomicWrite clear it.
     */
    private boolean isAtomicWrite = false;

    private static String appHome = null;
    private int clientType;
    /**
     * Holds only the stream returned by the most recent read, so close() reaches that one stream.
     */
    private InputStream inputStream = null;
    /**
     * Static, so it serialises createNewBlock across every instance in the JVM. Without it, two
     * callers could read the same counter value and pick the same block number.
     */
    private static final Object MUTEX = new Object();

    /** Store-relative path: storeName followed by the service directory. */
    private String storeNamePath;
    protected static String indexDir;
    
    /**
     * Client type to block folder name to size, as computed by LocalFSUtil.sizeOfDirectory.
     * updateBlockSize clears and refills it.
     */
    protected static ConcurrentHashMap<Integer, HashMap<String, Long>> blockVsSize = new ConcurrentHashMap<>();

    protected static String os = System.getProperty("os.name").toLowerCase();

    static {
        // Resolved once at class load; every dataDir is built under indexDir, so all instances
        // share the same root.
        appHome = ServerUtil.getServerHomeURL();
        indexDir = appHome + File.separator + INDEX_DIRECTORY_NAME;
    }


     /**
     * Constructor for client creation from a cluster name
     * @param store - Store
     * @param appName - Application
     * @param clustername - Cluster name
     * @param replication - Not used
     * @param isUseRemote - Not used
     * @throws Exception when the parameters cannot be set.
     */
    public LocalFSClient(String store, String appName, String clustername, short replication, boolean isUseRemote) throws Exception{
        // appName is passed as the dfsRoot argument, so the store path becomes store/appName.
        this.setParamsViaClusterName(store, appName, clustername);       
    }
    
    /**
     * Constructor for client creation from a client type
     * @param store - Store
     * @param appName - Application
     * @param clientTypeId - Client type, -1 for the common client
     * @param isUseRemote - Not used
     * @throws Exception when the parameters cannot be set.
     */
    public LocalFSClient(String store, String appName, int clientTypeId, boolean isUseRemote) throws Exception{
        // Same as the cluster constructor, except that the client type comes from the id; appName
        // again becomes the second part of the store path.
        this.setParamsViaClientId(store, appName, clientTypeId);
    }
    
    /**
     * Constructor for client creation with value
     * @param store - Store
     * @param appName - Application
     * @param dfsRoot - Root Folder
     * @param cluster - Cluster name, may be null
     * @param repCount - ReplicationCount
     * @param clientTypeID - Used if param "cluster" is null
     * @throws Exception when the parameters cannot be set.
     */
    public LocalFSClient(String store, String appName,
            String dfsRoot, String cluster, short repCount, int clientTypeID) throws Exception{
        // A non-null cluster takes precedence over clientTypeID. appName is not passed on, and
        // dfsRoot forms the second part of the store path.
        if(cluster != null) {
            setParamsViaClusterName(store, dfsRoot, cluster);
        } else {
            setParamsViaClientId(store, dfsRoot, clientTypeID);
        }
    }

    /**
     * Constructor for client creation with value
     * @param store - Store
     * @param appName - Application
     * @param dfsRoot - Root Folder
     * @param cluster - Cluster name, may be null
     * @param clientTypeID - Used if param "cluster" is null
     * @param isRemote - Not used
     * @throws Exception when the parameters cannot be set.
     */
    public LocalFSClient(String store, String appName,
            String dfsRoot, String cluster, int clientTypeID, boolean isRemote) throws Exception{

        // Same selection as the constructor above: a non-null cluster wins, otherwise clientTypeID
        // decides the client type.
        if(cluster != null) {
            setParamsViaClusterName(store, dfsRoot, cluster);
        } else {
            setParamsViaClientId(store, dfsRoot, clientTypeID);
        }
    }

    /**
     * Sets the parameters which are used to construct the store path.
     * @param storeName - Name of the path
     */

    private void setParamsViaClientId(String storeName, String dfsRoot,
           int clientTypeID) throws Exception {
        // Converting "/" first lets callers pass forward-slash names on systems where
        // File.separator is a backslash.
        storeName = storeName.replace("/", File.separator);
        dfsRoot = dfsRoot.replace("/", File.separator);
        // Any id other than -1 is taken as is, including ids with no constant, and becomes the
        // folder name under indexDir.
        if((clientTypeID == -1)) {
            this.clientType = COMMON_DFS_CLIENT;
        } else {
            this.clientType = clientTypeID;
        }
        this.nameNodeString = LocalFSUtil.getNameNodeString(this.clientType);
        // With indexDir "/h/LuceneIndex" and client type 2, dataDir is "/h/LuceneIndex/2/" on a
        // "/" system.
        this.dataDir = indexDir + File.separator + this.clientType + File.separator;
        // For store "s1" and dfsRoot "svc" this gives "s1/svc"; every relative name the public
        // methods take is resolved below dataDir plus this path.
        storeNamePath = storeName + File.separator + dfsRoot;
    }

    private void setParamsViaClusterName(String storeName, String dfsRoot,
            String cluster)  throws Exception {
        storeName = storeName.replace("/", File.separator);
        dfsRoot = dfsRoot.replace("/", File.separator);

        // A null cluster falls back to the "NN1:" prefix and the common client type.
        if(cluster == null) {
            this.nameNodeString = "NN1:";
            this.clientType = COMMON_DFS_CLIENT;
        } else {
            // Keeps the text up to and including the last colon, so "NN2:5" gives "NN2:". With no
            // colon, lastIndexOf returns -1 and substring(0, 0) yields an empty prefix.
            this.nameNodeString = cluster.substring(0, cluster.lastIndexOf(":")+1);
            this.clientType = LocalFSUtil.getClientType(cluster);
        }
        this.dataDir = indexDir + File.separator + this.clientType + File.separator;
        storeNamePath = storeName + File.separator + dfsRoot;
    }

    /**{@inheritDoc} */
    @Override
    public void close() throws Exception {

        // Streams returned by earlier reads, and every stream returned by write, are not tracked
        // here and stay the caller's to close.
        if (this.inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while closing the inputstream", ex);
                throw new FSException("Exception while closing the inputstream", ex);
            }
        }
    }

    /**{@inheritDoc} */
    @Override
    public boolean delete(final String dfsfileName, final String blockId, final boolean dr) throws FSException {
        // The single-name form always answers true when the list form returns without throwing.
        List<String> dfsFileNameList = new ArrayList<>();
        dfsFileNameList.add(dfsfileName);
        this.delete(dfsFileNameList , blockId, dr);
        return true;
    }

    /**{@inheritDoc} */
    @Override
    public void delete(final List<String> files, final String blockId, final boolean dr ) throws FSException {
        
        try {
            // Resets clientType and dataDir from the block id, so the path is built under that
            // block's client-type folder rather than the one set at construction.
            this.checkAndSetPathByBlock(blockId);
            String blockName = LocalFSUtil.getBlockName(blockId);
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, "");
            for(String fileName :files){
                // In atomic mode each name becomes one log line and nothing on disk is removed;
                // endAtomicWrite replays the line after clearing the flag, so the replay deletes
                // directly.
                if(this.isAtomicWrite){
                    String atomicLogPath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, File.separator+"."+atomicId+File.separator+"log", "log.txt"); 
                    File file = new ZSFile(atomicLogPath);
                    LocalFSUtil.isExistsOrCreateNewFile(file);      
                    // The grandparent of log.txt is the .<atomicId> staging folder, which is the
                    // one passed to hideFileForWin.
                    LocalFSUtil.hideFileForWin(file.getParentFile().getParentFile());
                    // The line is "delete|<fileName>|<blockName>", and endAtomicWrite splits it on
                    // "|" into three fields, so names must not contain "|".
                    Files.write(file.toPath(), ("delete"+"|"+fileName+"|"+blockName+"\n").getBytes(), StandardOpenOption.APPEND);
                    continue;
                }                
                File file = new ZSFile(absolutePath,fileName);
                Object[] methodArguments = new Object[]{file.getCanonicalPath()};
                // The canonical path serves both as the operation argument and as the path
                // parameter of doOperation.
                LocalFSUtil.doOperation(methodArguments,file.getCanonicalPath(),clientType, LocalFSUtil.FSOperation.DELETE, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while delete files", ex);
            throw new FSException("File delete failed", ex);
        }

    }

    /**{@inheritDoc} */
    @Override
    public boolean deleteDirectory(String path, boolean dr, boolean pushToUserLog) throws FSException {

        // The path is relative to the store path. No block id is given, so dataDir is whatever
        // construction or the last block-based call left.
        path = path.replace("/", File.separator);
        String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, path, "");
        try {
            // Logged as "deletedirectory|-|<path>". The dash fills the file field, and
            // endAtomicWrite reads the path from the third field.
            if(this.isAtomicWrite){
                String atomicLogPath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, File.separator+"."+atomicId+File.separator+"log", "log.txt");
                File file = new ZSFile(atomicLogPath);
                LocalFSUtil.isExistsOrCreateNewFile(file);      
                LocalFSUtil.hideFileForWin(file.getParentFile().getParentFile()); 
                Files.write(file.toPath(), ("deletedirectory"+"|"+"-"+"|"+path+"\n").getBytes(), StandardOpenOption.APPEND);
                return true;
            }
            String canonicalPath = new ZSFile(absolutePath).getCanonicalPath();
            Object[] methodArguments = new Object[]{canonicalPath};
            return LocalFSUtil.doOperation(methodArguments,canonicalPath,clientType, LocalFSUtil.FSOperation.DELETE, true);          
            
        } catch (UncheckedIOException ex){
            try{
                File absoluteFile = new ZSFile(absolutePath);
                // For absolutePath ".../svc/blk_3" the marker is ".../svc/.blk_3_deleted", which
                // extractBlockPath maps back to ".../svc/blk_3".
                File dotFile = new File(absoluteFile.getParentFile(),"."+absoluteFile.getName()+"_deleted");
                LocalFSUtil.isExistsOrCreateNewFile(dotFile); 
                LocalFSUtil.hideFileForWin(dotFile);
                return true;
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, "Exception while creating the dot _deleted file", e);
                throw new FSException("Exception while creating the dot _deleted file", e);
            }
        }   
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while delete directory", ex);
            throw new FSException("Directory delete failed", ex);
        }


    }

    /**{@inheritDoc} */
    @Override
    public String getBlockId(){
        return blockId;
    }

    /**{@inheritDoc} */
    @Override
    public InputStream read(String fileName, String blockid, boolean fromDR, boolean isGzip) throws FSException {

        try {
            // Must run before the path is built, because it sets the dataDir that getAbsolutePath
            // uses below.
            this.checkAndSetPathByBlock(blockid);
            String storeNamePath = this.storeNamePath;
            String blockName = LocalFSUtil.getBlockName(blockid);
            fileName = fileName.replace("/", File.separator);
            // All segments but the last are appended to a local copy of the store path, and the
            // last is the file name. So "idx/seg1" under "s1/svc" reads seg1 from the given block
            // folder inside s1/svc/idx.
            String fileNameArray[] = this.splitWithFSPattern(fileName);
            if (fileNameArray.length > 1) {
                for (int i = 0; i < fileNameArray.length - 1; i++) {
                    storeNamePath = LocalFSUtil.concatPath(storeNamePath, fileNameArray[i]);
                }
                fileName = fileNameArray[fileNameArray.length - 1];
            }
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, fileName);
            
            File file = new ZSFile(absolutePath);
            // The FSException thrown here is caught by the catch below and wrapped in a second
            // FSException.
            if (!file.exists()) {
                LOGGER.log(Level.SEVERE, "File is not present in the given blockId {0} and fileName is {1}", new Object[]{blockid ,fileName});
                throw new FSException("File is not present in the given blockId");
            }
            if (isGzip) {
                // Kept in the field so that close() can close it. A later read replaces the
                // reference. The file stream is closed here when its gzip header is unreadable.
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    this.inputStream = new GZIPInputStream(fileInputStream);
                } catch (IOException ex) {
                    fileInputStream.close();
                    throw ex;
                }
            } else {
                this.inputStream = new FileInputStream(file);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
            throw new FSException("Exception while getting input stream", ex);
        }
        // Returns the very object stored in the field, so a caller closing it and a later close()
        // refer to the same stream.
        return this.inputStream;

    }

    /**{@inheritDoc} */
    @Override
    public OutputStream write(JSONObject attachment) throws FSException {
        // Reads filePath, overwrite, replicationCount and gzipWrite. A missing key makes the
        // JSONObject getter throw JSONException, which is not turned into an FSException because
        // it is thrown outside the write's try.
        return write(attachment.getString("filePath"),
                attachment.getBoolean("overwrite"),
                (short) attachment.getInt("replicationCount"),
                attachment.getBoolean("gzipWrite"), false); // NO I18N
    }

    private OutputStream write(String fileName, boolean isOverWrite, boolean isGzip, boolean dr) throws FSException {
        return write(fileName, isOverWrite, (short) -1, isGzip, dr);
    }

    private OutputStream write(String fileName, boolean isOverWrite, short replicationCount, boolean isGzip, boolean dr) throws FSException {

        try {
            // A local copy keeps this.storeNamePath at the store root. atomicFileName keeps the
            // full relative name for staging and the log.
            String storeNamePath = this.storeNamePath;
            fileName = fileName.replace("/", File.separator);
            String atomicFileName = fileName;
            String[] fileNameArray = splitWithFSPattern(fileName);
            if (fileNameArray.length > 1) {
                for (int i = 0; i < fileNameArray.length - 1; i++) {
                    storeNamePath = LocalFSUtil.concatPath(storeNamePath, fileNameArray[i]);
                }
                fileName = fileNameArray[fileNameArray.length - 1];
            }
            // fullPath is the folder that holds the block folders for this name, such as
            // dataDir/s1/svc/idx for "idx/seg1".
            String fullPath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath);
            File folder = new ZSFile(fullPath);

            // The existing copy may sit in an older blk_ directory while the new one goes into the
            // latest block. Removing it first keeps the name from existing in two blocks. findFile
            // returns only the first match. In an atomic write the removal is staged like a delete,
            // with the path below this.storeNamePath, so a rollback keeps the live copy.
            if (isOverWrite) {
                File file = findFile(folder, fileName);
                if (file != null && file.exists() && this.isAtomicWrite) {
                    // For store path "s1/svc", name "idx/seg1" and an existing copy in blk_3, the
                    // staged path is "/idx/blk_3/seg1", relative to the store path as
                    // deleteDirectory expects.
                    this.deleteDirectory(storeNamePath.substring(this.storeNamePath.length()) + File.separator + file.getParentFile().getName() + File.separator + fileName, dr, false);
                } else if (file != null && file.exists()) {
                    // The non-atomic removal passes the existing copy's block folder as the path
                    // parameter of doOperation.
                    String blockPath = getBlockPath(file.getCanonicalPath());
                    Object[] methodArguments = new Object[]{file.getCanonicalPath()};
                    LocalFSUtil.doOperation(methodArguments,blockPath,clientType, LocalFSUtil.FSOperation.DELETE, true);
                }
            }

            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The newest block is reused until its size exceeds DFS_DEFAULT_BLOCK_SIZE, which
            // defaults to 5368709120 bytes (5 GiB). The test is strict and runs before writing, so
            // a block at exactly the limit still takes the file, and one write can carry it past
            // the limit.
            File latestBlock = LocalFSUtil.getLatestBlock(fullPath);
            if (latestBlock == null || LocalFSUtil.getSizeOfDirectory(latestBlock, this.clientType) > Long.parseLong(AppResourcesProperties.getProperty("DFS_DEFAULT_BLOCK_SIZE", "5368709120"))) {
                latestBlock = createNewBlock(fullPath);
            }

            File targetFile;
            String blockName = latestBlock.getName();
            // Callers read the chosen block back through getBlockId; in atomic mode it is also the
            // block the staged file will be moved into on commit.
            this.blockId = LocalFSUtil.getBlockId(blockName, this.nameNodeString);
            if (!this.isAtomicWrite) {
                //Normal write flows
                String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, fileName);
                targetFile = new ZSFile(absolutePath);
                // When the name already exists in the newest block, output goes to a hidden
                // ".zs_<name>" file in that block, for example blk_4/.zs_seg1. LocalFSOutputStream
                // receives the target, the hidden file and its stream. The target itself is not
                // opened here.
                if (targetFile.exists()) {
                    File file = new ZSFile(latestBlock.getCanonicalPath() + File.separator + ".zs_" + targetFile.getName());
                    LocalFSUtil.isExistsOrCreateNewFile(file);
                    LocalFSUtil.hideFileForWin(file);
                    // The gzip stream wraps the outer layer, so compressed bytes are what reach
                    // the file stream beneath.
                    if (isGzip) {
                        return new GZIPOutputStream(new LocalFSOutputStream(targetFile, file, new FileOutputStream(file)));
                    }
                    return new LocalFSOutputStream(targetFile, file, new FileOutputStream(file));
                }
            }else{
                //Atomic write flow: staged and logged under this.storeNamePath, which endAtomicWrite
                // and deleteAtomicFolder read, keeping the name's subfolders below the data folder.
                String atomicDataPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, File.separator+"."+atomicId+File.separator+"data", atomicFileName);
                String atomicLogPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, File.separator+"."+atomicId+File.separator+"log", "log.txt");
                // For "idx/seg1" the staged file is .<atomicId>/data/idx/seg1 below the store
                // root, so two staged names with the same last segment do not collide.
                targetFile = new ZSFile(atomicDataPath);
                LocalFSUtil.isExistsOrCreateNewFile(targetFile); 
                File file = new ZSFile(atomicLogPath);
                LocalFSUtil.isExistsOrCreateNewFile(file);
                LocalFSUtil.hideFileForWin(file.getParentFile().getParentFile());
                // The block field carries the local store path with its subfolders, which
                // endAtomicWrite uses to rebuild the destination. For "idx/seg1" in "s1/svc" with
                // newest block blk_7, the line reads write|idx/seg1|s1/svc/idx/blk_7 when
                // concatPath joins with "/".
                blockName = storeNamePath+File.separator+blockName;
                Files.write(file.toPath(), ("write"+"|"+atomicFileName+"|"+blockName+"\n").getBytes(), StandardOpenOption.APPEND);
            }
            // A new name in normal mode, and every staged file, is opened directly;
            // FileOutputStream truncates anything already there.
            if (isGzip) {
                return new GZIPOutputStream(new FileOutputStream(targetFile));
            }
            return new FileOutputStream(targetFile);

        } catch (Exception ex) {
            // On failure in atomic mode the whole staging folder is removed, which discards every
            // file and log line staged so far in this atomic write, before the failure is
            // reported.
            if(this.isAtomicWrite){
                try{
                    deleteAtomicFolder();
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Exception while writing file", e);
                    throw new FSException("File write failed", e);
                }
            }
             LOGGER.log(Level.SEVERE, "Exception while writing file", ex);
            throw new FSException("File write failed", ex);
        }

    }

    private File createNewBlock(String fullPath) throws FSException{
        
        // The counter file lives at indexDir/<type>/.blockinfo/latestblock.txt, one per client
        // type rather than per folder. Block numbers therefore keep rising across every store
        // folder of that type.
        String latestBlockPath = indexDir + File.separator + this.clientType + File.separator + ".blockinfo" + File.separator + "latestblock.txt";

        OutputStream outputStream = null;
        BufferedReader bufferedReader = null;
        try {    
            synchronized(MUTEX){
                File file = new ZSFile(latestBlockPath);
                LocalFSUtil.isExistsOrCreateNewFile(file);
                LocalFSUtil.hideFileForWin(file.getParentFile());
                int blockNo = 0;
                bufferedReader = new BufferedReader(new FileReader(file));
                String line = null;
                // The first line has the form "latestblock=N". "latestblock=4" leads to blk_5 and
                // the line is rewritten as "latestblock=5". An empty file leaves 0, giving blk_1.
                if((line = bufferedReader.readLine()) != null){
                    String[] split = line.split("=");
                    String block = split[1];
                    blockNo = Integer.parseInt(block);
                }
                blockNo++;
                String blockName = "blk_" + blockNo; //blk_1,blk_2,...
                File latestBlock = new ZSFile(fullPath + File.separator + blockName);
                // A folder that already carries the new name is reused rather than recreated.
                if (!latestBlock.exists()) {
                    latestBlock.mkdirs();
                }
                // FileOutputStream truncates the file, so it holds only the new counter line.
                outputStream = new FileOutputStream(file);
                outputStream.write(("latestblock" + "=" + blockNo).getBytes());
                LOGGER.log(Level.INFO, "Creating a new block = {0}", blockName);
                return latestBlock;
            }  
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while creating a new block", e);
            throw new FSException("Exception while creating a new block", e);
        }finally{
            try{
                if(outputStream != null){
                    outputStream.close();
                }    
                if(bufferedReader != null){
                    bufferedReader.close();                    
                }
            }catch(IOException e){
                LOGGER.log(Level.SEVERE, "Exception while close output stream ", e);               
            }
        }
    }

    /**
     * Checks each direct child named blk_ for a file of that name and returns the first hit, in
     * the unspecified order of listFiles. It returns null when nothing matches or when
     * baseDirectory is not a directory.
     */
    private static File findFile(File baseDirectory, String fileName) throws Exception{
        if (baseDirectory.isDirectory()) {
            File[] files = baseDirectory.listFiles();
            for (File file : files) {
                if (file.getName().startsWith("blk_")) {
                    String absolutePath = file.getCanonicalPath() + File.separator + fileName;
                    File foundFile = new ZSFile(absolutePath);
                    if (foundFile.exists()) {
                        return foundFile;
                    }
                }
            }
        }
        return null;
    }

    /**{@inheritDoc} */
    @Override
    public String copyFile(String srcFileName, String srcBlockId, String srcFileReadMode, String destinationPath, boolean tryLocal, String destinationBlockId) throws FSException {

        // This also resets dataDir from the source block id, so the destination is placed under
        // the source block's client type.
        this.checkAndSetPathByBlock(srcBlockId);
        String srcStoreNamePath = this.storeNamePath;
        String copyStoreNamePath = this.storeNamePath;
        srcFileName = srcFileName.replace("/", File.separator);
        String fileNameArray[] = splitWithFSPattern(srcFileName);
        if (fileNameArray.length > 1) {
            for (int i = 0; i < fileNameArray.length - 1; i++) {
                srcStoreNamePath = LocalFSUtil.concatPath(srcStoreNamePath, fileNameArray[i]);
            }
            srcFileName = fileNameArray[fileNameArray.length - 1];
        }
        String srcBlockName = LocalFSUtil.getBlockName(srcBlockId);
        String srcAbsoluteName = LocalFSUtil.getAbsolutePath(this.dataDir, srcStoreNamePath, srcBlockName, srcFileName);

        // The destination name is split the same way: subfolders extend the destination store
        // path, and the last segment becomes the target file name.
        destinationPath = destinationPath.replace("/", File.separator);
        fileNameArray = splitWithFSPattern(destinationPath);
        if (fileNameArray.length > 1) {
            for (int i = 0; i < fileNameArray.length - 1; i++) {
                copyStoreNamePath = LocalFSUtil.concatPath(copyStoreNamePath, fileNameArray[i]);
            }
            destinationPath = fileNameArray[fileNameArray.length - 1];
        }

        File path;
        try {
            path = new ZSFile(this.dataDir, copyStoreNamePath);
        } catch (Exception ex) {
            throw new FSException("Exception while copying the file", ex);
        }
        if (!path.exists()) {
            path.mkdirs();
        }
        // The target block is the newest in the destination folder, and no size check is made; a
        // block is created only when the folder has none.
        File latestFile = LocalFSUtil.getLatestBlock(this.dataDir + File.separator + copyStoreNamePath);
        if (latestFile == null) {
            latestFile = createNewBlock(this.dataDir + File.separator + copyStoreNamePath);
        }
        String destFullDirPath = LocalFSUtil.getAbsolutePath(this.dataDir, copyStoreNamePath, latestFile.getName(), destinationPath);

        try {
            File destAbsoluteFile = new ZSFile(destFullDirPath);
            // The target file is created in the block first, then NIOHandler.copy copies from the
            // canonical source path to the canonical destination path.
            LocalFSUtil.isExistsOrCreateNewFile(destAbsoluteFile);
            Path srcAbsolutePath = new ZSFile(srcAbsoluteName).getCanonicalFile().toPath();
            Path destAbsolutePath = Paths.get(destAbsoluteFile.getCanonicalPath());
            FileHandler fileHandler = new NIOHandler();
            fileHandler.copy(srcAbsolutePath,destAbsolutePath);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while copying the file", ex);
            throw new FSException("Exception while copying the file", ex);
        }
        // Returns the bare block folder name, such as "blk_5", not an id carrying the
        // nameNodeString prefix.
        return latestFile.getName();
    }

    /**{@inheritDoc} */
    @Override
    public String[] listFilesOfBlock(String path, String blockId, String regex) throws FSException {

        try {
            this.checkAndSetPathByBlock(blockId);
            path = path.replace("/", File.separator);
            String blockName = LocalFSUtil.getBlockName(blockId);
            // The path names a folder below the store path, and the block folder sits below it;
            // the walk in getFiles then searches that block recursively.
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, LocalFSUtil.concatPath(path, blockName), "");
            List<String> fileList = getFiles(absolutePath, regex);
            // Only names are returned, not paths, and names starting with "." are dropped, which
            // hides .zs_ files and markers. Equal names in nested folders appear once per file.
            return fileList.stream().filter(name -> !name.startsWith(".")).toArray(String[]::new);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting files in block "+blockId, ex);
            throw new FSException("Exception while listing files", ex);
        }
    }

    private List<String> getFiles(String absolutePath, String regex) throws Exception{
        List<String> fileList = new ArrayList<>();
        // find() matches anywhere in the file name, so "\\.txt$" keeps "a.txt". The empty pattern
        // matches every name, which deleteFilesAndBlockIfEmpty relies on.
        Pattern pattern = Pattern.compile(regex);
        // Files.walk visits the root too; only regular files are matched, and the stream is closed
        // by the try.
        try (Stream<Path> paths = Files.walk(new ZSFile(absolutePath).toPath())) {
            paths.filter(entry -> Files.isRegularFile(entry)).forEach(file -> {
                Matcher matcher = pattern.matcher(file.getFileName().toString());
                if (matcher.find()) {
                    fileList.add(file.getFileName().toString());
                }
            });
        }
        return fileList;
    }

    /**{@inheritDoc} */
    @Override
    public boolean renameLookup(String srcFileName, String destinationName) throws FSException{

        // The source is relative to the store path, but the destination is relative to dataDir
        // alone. The moved entry keeps its own name inside the destination folder.
        srcFileName = srcFileName.replace("/", File.separator);
        destinationName = destinationName.replace("/", File.separator);
        String srcAbsolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, srcFileName, "");
        String destFullPath = LocalFSUtil.getAbsolutePath(this.dataDir, destinationName);
        try{
            File srcFile = new ZSFile(srcAbsolutePath);
            // A missing source answers false rather than throwing.
            if (!srcFile.exists()){
                return false; 
            }

            File destFile = new ZSFile(destFullPath, srcFile.getName());

            if (!destFile.getParentFile().exists()) {
                destFile.getParentFile().mkdirs();
            }  
            // When the source is a blk_ folder this is the folder itself, otherwise its parent
            // folder.
            String blockPath = getBlockPath(srcAbsolutePath);
            Object[] methodArguments = new Object[]{srcAbsolutePath, destFile.getAbsolutePath()};
            return LocalFSUtil.doOperation(methodArguments,blockPath,clientType, LocalFSUtil.FSOperation.MOVE, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while renaming lookup ", ex);
            throw new FSException("Exception while renaming blocks", ex);
        }
    }

    /**{@inheritDoc} */
    @Override
    public void setHighPriorityForReplication(String blockId) throws FSException {
    }

    /**{@inheritDoc} */
    @Override
    public List<BlockInfo> list(String path) throws FSException {

        List<BlockInfo> blockInfoList=new ArrayList<>();
        path = path.replace("/", File.separator);
        // The walk follows symbolic links and covers everything below the store path plus path.
        String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, path , "");
        try {
            File folder = new ZSFile(absolutePath);
            if (folder.isDirectory()) {
                Path start = Paths.get(absolutePath);
                try (Stream<Path> paths = Files.walk(start, new FileVisitOption[]{FileVisitOption.FOLLOW_LINKS})){
                    paths.forEach(file -> {
                        try {
                            // The start folder and the block folders themselves are skipped, so
                            // entries are files and non-block folders.
                            if(!file.toFile().toString().equals(absolutePath) && !file.toFile().getName().startsWith("blk_")){
                                String blockName = null;
                                if(file.toFile().toString().contains("blk_")){
                                   blockName = LocalFSUtil.getBlockName(file.toFile());
                                }
                                // The part after the first occurrence of the store path and its
                                // separator. For ".../2/s1/svc/idx/blk_3/seg1" with store path
                                // "s1/svc", this is "idx/blk_3/seg1".
                                String setPath = file.toString().substring(file.toString().indexOf(storeNamePath)+storeNamePath.length()+1);
                                setPath = setPath.replace("/", File.separator);
                                String[] split = this.splitWithFSPattern(setPath);
                                String originalPath = "";
                                // Block segments are dropped from multi-segment paths, so
                                // "idx/blk_3/seg1" becomes "idx/seg1", the name the file was
                                // written under.
                                if (!(split.length > 1)) {
                                    originalPath = setPath;
                                } else {
                                    for(int i=0; i<=split.length-1; i++){
                                        if (!split[i].startsWith("blk_")){
                                            originalPath = LocalFSUtil.concatPath(originalPath,split[i]);
                                        }
                                    }
                                }
                                String fileAbsolutePath = file.toFile().getCanonicalPath();
                                // With dataDir "/h/LuceneIndex/2/" and canonical path
                                // "/h/LuceneIndex/2/s1/svc/blk_3/a" this leaves "/s1/svc/blk_3/a";
                                // minus one keeps the leading separator.
                                fileAbsolutePath = fileAbsolutePath.substring(fileAbsolutePath.indexOf(this.dataDir) + this.dataDir.length() -1);
                                fileAbsolutePath = fileAbsolutePath.replace("/", File.separator);
                                String[] fileInfo = this.splitWithFSPattern(fileAbsolutePath);
                                String originalAbsolutePath = "";
                                // The leading separator yields an empty first segment. The blk_
                                // filter then removes "blk_3", and concatPath joins the rest into
                                // the path without the block.
                                if (fileInfo.length > 1) {
                                    for (int i = 0; i <= fileInfo.length - 1; i++) {
                                        if (!fileInfo[i].startsWith("blk_")) {
                                            originalAbsolutePath = LocalFSUtil.concatPath(originalAbsolutePath,fileInfo[i]);
                                        }
                                    }
                                }
                                // A null result from getBlockInfo is simply not added.
                                BlockInfo blockInfo = LocalFSUtil.getBlockInfo(file.toFile().getParentFile(),file.toFile(),blockName,this.nameNodeString,file.getFileName().toString(),originalAbsolutePath,originalPath,this.clientType);
                                if(blockInfo != null){
                                    blockInfoList.add(blockInfo);
                                }                                
                            }   
                        } catch (Exception ex) {
                            // Wrapped in RuntimeException to leave the lambda; the outer catch
                            // turns it into an FSException.
                            throw new RuntimeException("Exception while get file list", ex);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while get file list", ex);
            throw new FSException("Get filelist failed", ex);
        }
        return sortByBlockId(blockInfoList);
    }

    /**{@inheritDoc} */
    @Override
    public List<BlockInfo> getBlockList(boolean isRecursive) throws FSException {
        List<BlockInfo> blockInfoList = new ArrayList<>();
        try {
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath );
            // The recursive form keeps every folder named blk_ at any depth. Failures for single
            // entries are logged and skipped rather than failing the call.
            if(isRecursive){
                File fileObj = new ZSFile(absolutePath);
                if(fileObj.exists()){
                    try (Stream<Path> paths = Files.walk(Paths.get(absolutePath))) {
                        paths.filter(entry -> Files.isDirectory(entry)).forEach(file -> {
                            try {
                                if (file.getFileName().toString().startsWith("blk_")) {
                                    String fileAbsolutePath = file.toFile().getCanonicalPath();
                                    fileAbsolutePath = fileAbsolutePath.substring(fileAbsolutePath.indexOf(this.dataDir) + this.dataDir.length() -1);
                                    // The block's path relative to the store path, such as
                                    // "idx/blk_3".
                                    String path = file.toString().substring(file.toString().indexOf(storeNamePath)+storeNamePath.length()+1);
                                    BlockInfo blockInfo = LocalFSUtil.getBlockInfo(file.toFile(),file.toFile(),file.toFile().getName(),this.nameNodeString,file.toFile().getName(),fileAbsolutePath,path,this.clientType);
                                    if (blockInfo != null) {
                                        blockInfoList.add(blockInfo);
                                    }
                                }
                            } catch (Exception ioe) {
                                LOGGER.log(Level.SEVERE, "Exception while get block list", ioe);
                            }
                        });
                    }
                }
            } else {
                // The non-recursive form looks only at direct children of the store path, and the
                // block name doubles as its relative path.
                File folder = new ZSFile(absolutePath);
                if (folder.isDirectory()) {
                    // listFiles returns null on an I/O error. The loop then throws
                    // NullPointerException, which the catch below reports as FSException.
                    File[] files = folder.listFiles();
                    for (File file : files) {
                        if (file.isDirectory() && file.getName().startsWith("blk_")) {
                            String fileAbsolutePath = file.getCanonicalPath();
                            fileAbsolutePath = fileAbsolutePath.substring(fileAbsolutePath.indexOf(this.dataDir) + this.dataDir.length() -1);
                            BlockInfo blockInfo = LocalFSUtil.getBlockInfo(file,file,file.getName(),this.nameNodeString,file.getName(),fileAbsolutePath,file.getName(),this.clientType);
                            if (blockInfo != null) {
                                 blockInfoList.add(blockInfo);
                            }
                        } 
                    }
                }
            }            
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while get block list", ex);
            throw new FSException("Get blocklist failed", ex);
        }
        // Block lists are sorted with the highest block number first.
        return sortByBlockId(blockInfoList);
    }

    /**{@inheritDoc} */
    @Override
    public BlockInfo getLatestBlock(String indexPath) throws FSException {

       try {
            indexPath = indexPath.replace("/", File.separator);
            // The folder is created when missing, so a first call leaves an empty folder behind
            // and answers null.
            String fullPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, indexPath, null);
            File folder = new ZSFile(fullPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File lastCreatedFile = LocalFSUtil.getLatestBlock(fullPath);
            if (lastCreatedFile == null){
                return null;
            }
            String setPath = lastCreatedFile.toString().substring(lastCreatedFile.toString().indexOf(storeNamePath)+storeNamePath.length()+1);
            String fileAbsolutePath = lastCreatedFile.getCanonicalPath();
            fileAbsolutePath = fileAbsolutePath.substring(fileAbsolutePath.indexOf(this.dataDir) + this.dataDir.length() -1);
            return LocalFSUtil.getBlockInfo(lastCreatedFile,lastCreatedFile,lastCreatedFile.getName(),this.nameNodeString,lastCreatedFile.getName(),fileAbsolutePath,setPath,this.clientType);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting latest block ", ex);
            throw new FSException("Exception while getting latest block", ex);
        }
    }

    /**{@inheritDoc} */
    @Override
    public void abandonFileWrite(String fileName) throws FSException {
        // Uses the block chosen by the last write or getBlockForWrite on this instance; it is null
        // if neither has run.
        this.abandonFileWrite(fileName,this.blockId);
    }

    /**{@inheritDoc} */
    @Override
    public void abandonFileWrite(String fileName, String blockId) throws FSException {

        // Resolves the name exactly as read does, then hands the file to doOperation as a DELETE
        // with its block folder as the path parameter.
        this.checkAndSetPathByBlock(blockId);
        String storeNamePath = this.storeNamePath;
        fileName = fileName.replace("/", File.separator);
        String fileNameArray[] = splitWithFSPattern(fileName);
        if (fileNameArray.length > 1) {
            for (int i = 0; i < fileNameArray.length - 1; i++) {
                storeNamePath = LocalFSUtil.concatPath(storeNamePath, fileNameArray[i]);
            }
            fileName = fileNameArray[fileNameArray.length - 1];
        }

        String blockName = LocalFSUtil.getBlockName(blockId);
        String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, fileName);

        try {
            String canonicalPath = new ZSFile(absolutePath).getCanonicalPath();
            String blockPath = getBlockPath(canonicalPath);
            Object[] methodArguments = new Object[]{canonicalPath};
            LocalFSUtil.doOperation(methodArguments,blockPath,clientType, LocalFSUtil.FSOperation.DELETE, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while deleting the file", ex);
            throw new FSException("Exception while deleting the file", ex);
        }

    }

    /**{@inheritDoc} */
    @Override
    public void completeFileWrite(String fileName, String blockId) throws FSException {
    }

    /**{@inheritDoc} */
    @Override
    public void readFullBlock(String fileName, String blockId,String pattern, FSBlockReader blockObject, boolean isGZIP) throws FSException {

        try {
            // fileName names the folder that holds the blocks. The block folder is walked
            // recursively, and each matching file is opened, gunzipped when asked, passed to
            // consumeBytes with its name, and closed before the next.
            this.checkAndSetPathByBlock(blockId);
            String blockName = LocalFSUtil.getBlockName(blockId);
            fileName = fileName.replace("/", File.separator);
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, LocalFSUtil.concatPath(fileName, blockName), ""); 
            Pattern blockModulePattern = Pattern.compile(pattern);
            try (Stream<Path> paths = Files.walk(new ZSFile(absolutePath).toPath())) {
                paths.filter(entry -> Files.isRegularFile(entry)).forEach(filePath -> {
                    Matcher matcher = blockModulePattern.matcher(filePath.getFileName().toString());
                    if(matcher.find() ){
                        File file = filePath.toFile();
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                            if (isGZIP) {
                                // If the GZIPInputStream constructor throws, inputStream still
                                // holds the FileInputStream, so the finally below closes it.
                                inputStream = new GZIPInputStream(inputStream);
                            }
                            blockObject.consumeBytes(inputStream, filePath.getFileName().toString());
                        }catch(IOException ioe){
                            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ioe);
                            // IOException is wrapped so it can leave the lambda; the first catch
                            // after the walk unwraps it and keeps the original IOException as the
                            // FSException cause.
                            throw new UncheckedIOException(ioe);
                        }catch(Exception ex){
                            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
                            throw new RuntimeException(ex);
                        }finally {
                            if(inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch(IOException ex){
                                    LOGGER.log(Level.SEVERE, "Exception while closing the input stream", ex);
                                    throw new UncheckedIOException(ex);
                                }
                            }
                        } 
                    }
                });
            }
        } catch (UncheckedIOException ioe){
            IOException cause = ioe.getCause();
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ioe);
            throw new FSException("Exception while getting input stream", cause);
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
            throw new FSException("Exception while getting input stream", ex);
        }
    }

    /**{@inheritDoc} */
    @Override
    public void readMultipleFile(String fileName,String blockId, String[] dependencyFileList, FSBlockReader block, boolean isDepFileCompress , boolean isGZIP) throws FSException {

       try {
            this.checkAndSetPathByBlock(blockId);
            String blockName = LocalFSUtil.getBlockName(blockId);
            fileName = fileName.replace("/", File.separator);
            // Dependency files are looked up directly in the block folder, without recursion, by
            // the names given.
            String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, LocalFSUtil.concatPath(fileName, blockName), null); 
            File zsFile = new ZSFile(absolutePath);
            absolutePath = zsFile.getCanonicalPath();
            for (String depFileName : dependencyFileList) {    
                InputStream inputStream = null;
                String filePath = absolutePath + File.separator + depFileName;
                File file = new File(filePath);
                // Missing dependency files are skipped silently. One that fails to read stops the
                // loop, so the remaining names are not consumed.
                if (file.exists()) {
                    try {
                        inputStream = new FileInputStream(file);                       
                        if (isGZIP) {
                            inputStream = new GZIPInputStream(inputStream); 
                        }
                        block.consumeBytes(inputStream, depFileName);
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Exception while closing the input stream", ex);
                        throw new FSException("Exception while closing the input stream", ex);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }        
                }
            } 
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
            throw new FSException("Exception while getting input stream", ex);
        }
    }

    /**{@inheritDoc} */
    @Override
    public BlockInfo getBlockDetails(String fileName, String blockId) throws FSException {

        try {
            // The block id itself is passed as the block-name argument of getBlockInfo, with store
            // path plus fileName as the file's path.
            this.checkAndSetPathByBlock(blockId);
            String blockName = LocalFSUtil.getBlockName(blockId);
            fileName = fileName.replace("/", File.separator);
            String filePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, LocalFSUtil.concatPath(fileName, blockName), "");
            File file = new ZSFile(filePath);
            String fileAbsolutePath = LocalFSUtil.concatPath(storeNamePath,fileName);
            return LocalFSUtil.getBlockInfo(file, file, blockId, this.nameNodeString,null,fileAbsolutePath,this.storeNamePath,this.clientType);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
            throw new FSException("Exception while getting input stream", ex);
        }    
    }

    /**{@inheritDoc} */
    @Override
    public BlockInfo getBlockForWrite(String fileName) throws FSException {

       try {
            // The folder for the block is the parent of the name: "idx/seg1" gives "idx", and a
            // name without a separator gives "", the store root. absolutePath keeps the full
            // relative name.
            fileName = fileName.replace("/", File.separator);
            String absolutePath = LocalFSUtil.concatPath(this.storeNamePath, fileName);
            if (fileName.contains(File.separator)) {
                int idx = fileName.lastIndexOf(File.separator);
                fileName = fileName.substring(0, idx);
            } else {
                fileName = "";
            }
            String fullPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath,fileName,null);
            File folder = new ZSFile(fullPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // As in copyFile, no size check is made here; a block is created only when the folder
            // has none.
            File latestBlock = LocalFSUtil.getLatestBlock(fullPath);
            if (latestBlock == null) {
                latestBlock = createNewBlock(fullPath);
            }
            String blockName = latestBlock.getName();
            // Recorded so that getBlockId and abandonFileWrite(String) see the block handed out
            // here.
            this.blockId = LocalFSUtil.getBlockId(blockName, this.nameNodeString);
            return LocalFSUtil.getBlockInfo(latestBlock,latestBlock,blockName,this.nameNodeString,null,absolutePath,null,this.clientType);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting block for write", ex);
            throw new FSException("Exception while getting block for write", ex);
        } 
    }

    /**{@inheritDoc} */
    @Override
    public void startAtomicWrite(String initialFileName, int fileCount) throws FSException {
        // Each call picks a fresh id. Staging left by an earlier, unfinished atomic write is
        // therefore no longer reached by endAtomicWrite or rollbackAtomicWrite.
        this.isAtomicWrite = true;
        atomicId = UUID.randomUUID().toString();
    }
    
    /**{@inheritDoc} */
    @Override
    public void endAtomicWrite() throws FSException {
        BufferedReader bufferedReader = null;
        List<String> writtenPathList = new ArrayList<>();
        try {           
           // Cleared before the replay so that the delete and deleteDirectory calls below act on
           // disk instead of appending to the log being read.
           this.isAtomicWrite = false;
           String atomicLogPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, File.separator+"."+atomicId+File.separator+"log", "log.txt");
           File file = new ZSFile(atomicLogPath);
           bufferedReader = new BufferedReader(new FileReader(file));
           String readLine = null;
           // Lines are replayed in the order they were logged, so the operations take effect in
           // the order they were called.
           while ((readLine = bufferedReader.readLine()) != null) {
               // "|" is escaped because it means alternation in a regex; the fields are operation,
               // file name and block field.
               String[] split = readLine.split("\\|");
               String operation = split[0];
               String fileName = split[1];
               String blockName = split[2];
               if(operation.equals("write")){
                   // The block field is split again: all but the last segment rebuild the folder,
                   // and the last is the block. "s1/svc/idx/blk_7" gives destination
                   // dataDir/s1/svc/idx/blk_7.
                   String storeNamePath = "";
                   String[] blockSplit = this.splitWithFSPattern(blockName);
                   if (blockSplit.length > 1) {
                       for (int i = 0; i < blockSplit.length - 1; i++) {
                           storeNamePath = LocalFSUtil.concatPath(storeNamePath, blockSplit[i]);
                       }
                       blockName = blockSplit[blockSplit.length - 1];
                   }
                   String destinationPath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, null);
                   // The staged source is found by its full relative name, while the destination
                   // keeps only srcFile.getName(), such as "seg1".
                   String absolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, File.separator+"."+atomicId+File.separator+"data", fileName);                   
                   File srcFile = new ZSFile(absolutePath);
                   File destFile = new ZSFile(destinationPath, srcFile.getName());
                   if (!destFile.getParentFile().exists()) {
                       destFile.getParentFile().mkdirs();
                   }
                   if(srcFile.exists()){
                       // A staged file that no longer exists is skipped without error; one that
                       // cannot be moved fails the commit. Every moved file is remembered so the
                       // catch block can delete it if a later entry fails.
                       if(!srcFile.renameTo(destFile)){
                           throw new IOException("Could not move " + srcFile + " to " + destFile);
                       }
                       writtenPathList.add(destFile.getAbsolutePath());
                   }                        
                   continue;
               }                 
               if(operation.equals("delete")){
                   // The block id is rebuilt from the logged block name and nameNodeString.
                   // Replayed deletes go through checkAndSetPathByBlock, which may reset dataDir.
                   this.delete(fileName, LocalFSUtil.getBlockId(blockName, this.nameNodeString), false);
                   continue;
               }
               if(operation.equals("deletedirectory")){
                   // For this operation the logged folder path sits in the third field.
                   this.deleteDirectory(blockName,false,false);
               }
           }       
           bufferedReader.close();
        } catch(Exception ex){
            // Files already moved into live blocks are removed again. Deletes already replayed are
            // not undone.
            for(String writtenPath : writtenPathList){
                LocalFSUtil.delete(writtenPath);
            }
            LOGGER.log(Level.SEVERE, "Exception while getting input stream", ex);
            throw new FSException("Exception while getting input stream", ex);
        } finally {
            try{
              // Runs whether or not the commit succeeded, so the staging folder and its log are
              // gone after every endAtomicWrite.
              deleteAtomicFolder();             
            } catch(Exception ex){
               throw new FSException("Exception while deleting the atomic folder", ex);
            }
            if(bufferedReader != null){
               try{
                   bufferedReader.close();
               } catch (IOException ex) {
                   throw new FSException("Exception while closing the bufferedReader", ex);
               }
            }
        }
    }
    
    /**{@inheritDoc} */
    @Override
    public void rollbackAtomicWrite() throws FSException{
        try{
            // Staged writes touched only the staging folder, and deletes and overwrite removals
            // were only logged, so dropping the folder leaves live blocks unchanged.
            this.isAtomicWrite = false;
            deleteAtomicFolder(); 
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while deleting the atomic folder during rollbackAtomicWrite", e);
            throw new FSException("Exception while deleting the atomic folder during rollbackAtomicWrite", e);
        }
    }
    
    private void deleteAtomicFolder() throws Exception{
        // The staging root, such as dataDir/s1/svc/.<atomicId>, holding both data/ and log/.
        String atomicPath = LocalFSUtil.getAbsolutePath(this.dataDir, this.storeNamePath, File.separator+"."+atomicId, null);
        File atomicFile = new ZSFile(atomicPath);
        FileHandler fileHandler = new NIOHandler();
        fileHandler.delete(atomicFile.toPath());
    }

    /**{@inheritDoc} */
    @Override
    public boolean isAtomicWriteAlive() {
       // Set by startAtomicWrite and cleared at the start of endAtomicWrite and of
       // rollbackAtomicWrite.
       return isAtomicWrite;
    }

    /**{@inheritDoc} */
    @Override
    public boolean rename(String srcFile, String blockId, String destFile) throws FSException{
        // The source name is split like read's; destFile is used as given in the same block
        // folder.
        this.checkAndSetPathByBlock(blockId);
        String storeNamePath = this.storeNamePath;
        srcFile = srcFile.replace("/", File.separator);
        String[] fileNameArray = splitWithFSPattern(srcFile);
        if (fileNameArray.length > 1) {
            for (int i = 0; i < fileNameArray.length - 1; i++) {
                storeNamePath = LocalFSUtil.concatPath(storeNamePath, fileNameArray[i]);
            }
            srcFile = fileNameArray[fileNameArray.length - 1];
        }
        // Both names resolve in the same block directory, and destFile is not split or converted.
        String blockName = LocalFSUtil.getBlockName(blockId);
        String srcAbsolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, srcFile);
        String destAbsolutePath = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, destFile);
        try {
            String srcCanonicalPath = new ZSFile(srcAbsolutePath).getCanonicalPath();
            String destCanonicalPath = new ZSFile(destAbsolutePath).getCanonicalPath();
            // The source's block folder is passed as the path parameter of the RENAME operation.
            String blockPath = getBlockPath(srcCanonicalPath);
            Object[] methodArguments = new Object[]{srcCanonicalPath, destCanonicalPath};
            return LocalFSUtil.doOperation(methodArguments,blockPath, clientType,LocalFSUtil.FSOperation.RENAME , true);
        } catch (Exception ex) { 
            LOGGER.log(Level.SEVERE, "Exception while renaming the file", ex);
            throw new FSException("Exception while renaming the file", ex);
        }
    }
    
    /**{@inheritDoc} */
    @Override
    public void deleteFilesAndBlockIfEmpty(List<String> files, String blockId, boolean dr) throws FSException{
        try {
            // The files are deleted with dr set to true. The block is listed again with the empty
            // pattern, which matches every regular file including dot files. The block folder is
            // removed only when none remain; empty subfolders do not count.
            this.checkAndSetPathByBlock(blockId);
            String blockName = LocalFSUtil.getBlockName(blockId);
            String path = LocalFSUtil.getAbsolutePath(this.dataDir, storeNamePath, blockName, "");
            List<String> blockFiles = getFiles(path, "");
            this.delete(files, blockId,true);
            blockFiles = getFiles(path, "");            
            if (blockFiles != null && blockFiles.isEmpty()) {
                FileHandler fileHandler = new NIOHandler();
                fileHandler.delete(Paths.get(path));
            }
        } catch (FSException ex) {
            // FSException from the delete passes through unchanged, and anything else is wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new FSException("Delete files failed", ex);
        }
    }
    
    /**{@inheritDoc} */
    @Override    
    public boolean deleteUser() throws FSException{
        
        try{
            // Every blk_ folder found recursively under the store path is handed to doOperation as
            // a DELETE. Files outside block folders are not touched by this method.
            List<BlockInfo> blockList = getBlockList(true);
            for(BlockInfo blockInfo : blockList){
                String blockPath = blockInfo.getAbsolutePath();
                // The BlockInfo's absolute path is relative to dataDir, as getBlockList cut it
                // off.
                String fullPath = this.dataDir + blockPath;
                fullPath = fullPath.replace("/", File.separator);
                Object[] methodArguments = new Object[]{fullPath};
                LocalFSUtil.doOperation(methodArguments, fullPath, clientType, LocalFSUtil.FSOperation.DELETE, true);
            }
            return true;
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while deleting user", ex);
            throw new FSException("Exception while deleting user",ex);
        }
    }
    
    /**
     * Recomputes the size of every block of each client type, writes it to
     * blocksize.txt and refreshes blockVsSize.
     * @throws java.lang.Exception When error
     */
    public static void updateBlockSize() throws Exception {

        // Every entry under LuceneIndex whose name does not start with "." must be a numeric
        // client-type folder. Otherwise Integer.parseInt throws out of the method before
        // blockVsSize is refreshed.
        String basePath = appHome + File.separator + INDEX_DIRECTORY_NAME;
        File baseFile = new ZSFile(basePath);
        if (baseFile.exists()) {
            File[] clientFiles = baseFile.listFiles();
            HashMap<Integer, HashMap<String, Long>> clientBlockMap = new HashMap<>();
            for (File clientFile : clientFiles) {
                String clientName = clientFile.getName();
                if(clientName.startsWith(".")){
                    continue;
                }
                int client = Integer.parseInt(clientName);
                String clientBasePath = basePath + File.separator + clientName;
                String tempFilePath = clientBasePath + File.separator + ".blockinfo" + File.separator + "temp.txt";
                String filePath = clientBasePath + File.separator + ".blockinfo" + File.separator + "blocksize.txt";
                File blockFile = new File(filePath);
                // blocksize.txt and its .blockinfo folder are created when missing, before sizes
                // are computed.
                LocalFSUtil.isExistsOrCreateNewFile(blockFile);
                LocalFSUtil.hideFileForWin(blockFile.getParentFile());
                try {
                    // A failure here is only logged, and the size update of this client type goes
                    // on.
                    LocalFSUtil.deleteEmptyDirectories(new File(clientBasePath));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while delete the empty directories: ", clientBasePath);
                }
                // Sizes are written as "blk_N=size" lines to temp.txt and then moved over
                // blocksize.txt with REPLACE_EXISTING, so blocksize.txt is replaced in one step
                // rather than rewritten in place. A block that cannot be sized ends the update of
                // its client type, and blocksize.txt keeps its earlier sizes.
                try (OutputStream outputStream = new FileOutputStream(tempFilePath); Stream<Path> paths = Files.walk(Paths.get(clientBasePath))) {
                    HashMap<String, Long> blockMap = new HashMap<>();
                    // Every folder named blk_ at any depth below the client folder, keyed by its
                    // name alone. createNewBlock's per-type counter gives new blocks distinct
                    // names.
                    paths.filter(entry -> Files.isDirectory(entry)).filter(p -> p.getFileName().toString().startsWith("blk_")).forEach(path -> {
                        try {
                            long size = LocalFSUtil.sizeOfDirectory(path.toFile());
                            blockMap.put(path.getFileName().toString(), size);
                            outputStream.write((path.getFileName().toString() + "=" + size + "\n").getBytes());
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception while calculating size for directory: ", path);
                            // Ends the walk; the try closes the temp file's stream.
                            throw new RuntimeException(ex);
                        }
                    });
                    // Closing before the move ensures every line reached the temp file. The try's
                    // own close afterwards is harmless, since closing a FileOutputStream twice
                    // does nothing more.
                    outputStream.close();
                    clientBlockMap.put(client, blockMap);
                    Files.move(Path.of(tempFilePath), blockFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.log(Level.INFO, "Updating the size of the blocks for the client type = {0}", clientName);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while writing the block size", e);
                } finally {
                    try {
                        // After a successful move the temp file no longer exists, so this is a
                        // no-op; after a failure it removes the partial file.
                        Files.deleteIfExists(Path.of(tempFilePath));
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Exception while deleting the temporary file", e);
                    }
                }
            }
            // Refilled from this run only, so a client type whose update failed is absent from the
            // map until the next successful run.
            blockVsSize.clear();
            blockVsSize.putAll(clientBlockMap);
        }
    }
    
    private void checkAndSetPathByBlock(String blockId) throws FSException{
        // The client type encoded in the block id decides which type folder is used.
        int clientTypeForBlock = LocalFSUtil.getClientType(blockId);
        PathInfo pathInfo = LocalFSUtil.threadLocal.get();
        //Main client blocks are served from the remote client when the current client is remote
        if (pathInfo != null && pathInfo.getCurrentClient() == REMOTE_DFS_CLIENT && clientTypeForBlock == MAIN_DFS_CLIENT){
            clientTypeForBlock = REMOTE_DFS_CLIENT;
        }
        // For a type-2 block dataDir becomes ".../LuceneIndex/2/". If the thread's current client
        // is 3, it becomes ".../LuceneIndex/3/" instead.
        this.clientType = clientTypeForBlock;
        this.dataDir = indexDir + File.separator + clientTypeForBlock + File.separator;
    }

    /**
     * Splits a path on the file separator
     */
    private String[] splitWithFSPattern(String path){
        // Quoting makes a backslash separator literal. String.split keeps a leading empty string
        // and drops trailing ones, so "/a/b/" gives "", "a", "b".
        String pattern = Pattern.quote(File.separator);
        return path.split(pattern);
    }
    
    /**
     * Sort based on block id in descending order
     */
    private List<BlockInfo> sortByBlockId(List<BlockInfo> blockInfoList){
        
        Collections.sort(blockInfoList, new Comparator<BlockInfo>(){
          @Override
          public int compare(BlockInfo b1, BlockInfo b2)
          {
            // An entry outside any block, such as a subfolder beside the blocks, has no block id
            // and goes after those that have one.
            if (b1.getBlockId() == null || b2.getBlockId() == null) {
                return Boolean.compare(b1.getBlockId() == null, b2.getBlockId() == null);
            }
            // The number after the first colon is compared in reverse, so "NN1:2" and "NN1:10"
            // sort as 10 then 2. A non-numeric part throws NumberFormatException out of the sort.
            int id1 = Integer.parseInt(b1.getBlockId().split(":")[1]);
            int id2 = Integer.parseInt(b2.getBlockId().split(":")[1]);
            return Integer.compare(id2, id1);
          }
         });
        return blockInfoList;
    }
    
    /**
     * Delete hidden blocks which is marked to delete
     */    
    public static void deleteHiddenBlocks(){
        // Each visible client folder is searched for hidden .blk_*_deleted markers left by
        // deleteDirectory. Each marker is mapped to its block folder, the folder is handed to
        // doOperation as a DELETE, and the marker is removed.
        String basePath = appHome + File.separator + INDEX_DIRECTORY_NAME;
        HashMap<Integer, HashMap<String, Path>> clientVsblockListNeedToDeleteVsHiddenBlockFile = new HashMap<>();
        try{
            File baseFile = new ZSFile(basePath);
            if (baseFile.exists()) {
                File[] clientTypeFiles = baseFile.listFiles();
                for (File clientTypeFile : clientTypeFiles) {
                    // File.isHidden is true for names starting with "." on Unix-like systems and
                    // for the hidden attribute on Windows.
                    if(!clientTypeFile.isHidden()){
                        // Entries that pass the check must have numeric names, or the
                        // NumberFormatException ends the whole scan in the outer catch.
                        int clientType = Integer.parseInt(clientTypeFile.getName());
                        if(clientVsblockListNeedToDeleteVsHiddenBlockFile.get(clientType) == null){
                            clientVsblockListNeedToDeleteVsHiddenBlockFile.put(clientType, new HashMap<>());
                        }
                        basePath = clientTypeFile.getCanonicalPath();
                        Files.walk(Paths.get(basePath)).filter(entry -> Files.isRegularFile(entry)).
                                filter(path -> path.getFileName().toString().startsWith(".blk_") && path.getFileName().toString().endsWith("_deleted")).forEach(path -> {
                            String blockNeedToDelete = extractBlockPath(path.toAbsolutePath().toString());
                            HashMap<String, Path> blockListNeedToDeleteVsHiddenBlockFile = clientVsblockListNeedToDeleteVsHiddenBlockFile.get(clientType);
                            // Keyed by block path, so duplicate markers for one block collapse
                            // into a single entry.
                            blockListNeedToDeleteVsHiddenBlockFile.put(blockNeedToDelete, path);
                        });
                    }
                }
            }
            for (Integer clientType : clientVsblockListNeedToDeleteVsHiddenBlockFile.keySet()) {
                HashMap<String, Path> blockListNeedToDeleteVsHiddenBlockFile = clientVsblockListNeedToDeleteVsHiddenBlockFile.get(clientType);
                for (String blockNeedToDelete : blockListNeedToDeleteVsHiddenBlockFile.keySet()) {
                    Object[] methodArguments = new Object[]{blockNeedToDelete};
                    try {
                        // A failed block delete is logged, and its marker is still removed
                        // afterwards, so that block is not retried on a later run.
                        LocalFSUtil.doOperation(methodArguments, blockNeedToDelete, clientType, LocalFSUtil.FSOperation.DELETE, true);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while deleting the block: ", blockNeedToDelete);
                    }
                    Path hiddenFilePath = blockListNeedToDeleteVsHiddenBlockFile.get(blockNeedToDelete);
                    if (Files.exists(hiddenFilePath)) {
                        try {
                            Files.delete(hiddenFilePath);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while deleting hidden block: ", hiddenFilePath);
                        }
                    }
                    LOGGER.log(Level.INFO, "Block deleted during the deletion of hidden block files. BlockName = {0}", blockNeedToDelete);
                }
            }           
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while walking the file tree during delete hidden block: ", basePath);
        }
    }
    
    public static String extractBlockPath(String path) {
        // For ".../svc/.blk_3_deleted", startIndex points past the dot and endIndex at "_deleted",
        // giving "blk_3". The result is ".../svc/blk_3".
        int startIndex = path.indexOf(".blk_") + 1;
        int endIndex = path.lastIndexOf("_deleted");
        String blockName = path.substring(startIndex, endIndex);
        return path.substring(0, path.indexOf(".blk_")) + blockName;
    }
    
    private String getBlockPath(String fullAbsolutePath) throws Exception{
        File absoluteFile = new ZSFile(fullAbsolutePath);
        // ".../svc/blk_3/a.txt" gives its block folder ".../svc/blk_3", while a path already
        // ending in a blk_ folder is returned as it is.
        if (!absoluteFile.getName().startsWith("blk_")) {
            return fullAbsolutePath.substring(0, fullAbsolutePath.lastIndexOf(File.separator));
        } else {
            return fullAbsolutePath;
        }
    }
}
