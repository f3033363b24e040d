/*
 * Mutable description of a block and one file in it: the block id is fixed at construction and
 * everything else is set afterwards, with numeric fields starting at 0 and locations at an empty
 * array. Equality and hashing use only file name and block id.
 */
package com.adventnet.zoho.search.fs.object;

import java.util.Arrays;
import java.util.Objects;

public class BlockInfo {
    
    // Block Id is the Primary key of the block
    private String blockId = null;

    private long size = 0;
    
    private String fileName = null;
    
    /**
     * Starting as an empty array lets toString build its list even when setLocations was never
     * called.
     */
    private String[] locations = new String[0];
    
    private short replication;

    private long createdTime = 0;

    private String absolutePath = null;

    private String path = null;
    
    public BlockInfo(String blkId) {
        blockId = blkId;
    }

    public void setSize(long fileSize) {
        size = fileSize;
    }

    public long getSize() {
        return size;
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through getLocations;
     * calling with no arguments sets an empty array.
     */
    public void setLocations(String... loc) {
        locations = loc;
    }

    public String[] getLocations() {
        return locations;
    }

    public String getBlockId() {
        return blockId;
    }
    
    public short getReplication() {
        return replication;
    }

    public void setReplication(short replication) {
        this.replication = replication;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

        
    /**
     * Size, locations, path and times are ignored, so two infos for file "a" in block "b1" with
     * sizes 10 and 20 are equal.
     */
    public boolean equals(Object obj) {
        BlockInfo blockInfo = (BlockInfo)obj;
        return fileName.equals(blockInfo.fileName) && blockId.equals(blockInfo.blockId);
    }

    /**
     * The hash uses fileName and blockId, as equals does.
     */
    public int hashCode() {
    	return Objects.hash(fileName, blockId);
    }

    public String toString() {
        return "BlockID - " + blockId + " Locations - " + Arrays.asList(locations) + " Path- " + path + " Size -" + size + " Replications Count - " + replication + " Created Time - " + createdTime;
    }

}
