/*
 * Pairs a thread pool name with a repetition name, both fixed at construction with no setters.
 */
package com.adventnet.zoho.search.taskengine.object;

public class JobMeta {
    
    private String repetitionName;
    private String threadPoolName;
    
    /**
     * The pool name comes first here, the reverse of the field order, so swapped arguments compile
     * without error.
     */
    public JobMeta(String threadPoolName, String repetitionName) {
        this.threadPoolName = threadPoolName;
        this.repetitionName = repetitionName;
    }
    
    public String getThreadPoolName() { 
        return threadPoolName;
    }
    
    public String getRepetitionName() {
        return repetitionName;
    }

}
