/*
 * Adds a periodicity count, its time unit, a common flag and a description to the pool and
 * repetition names. All four can be changed through setters, while the inherited names stay fixed.
 */
package com.adventnet.zoho.search.taskengine.object;

public class PeriodicJobMeta extends JobMeta {
    private boolean isCommon;

    private String description;

    private int periodicity;

    /**
     * Unit defaults to "seconds", while periodicity starts at 0, isCommon at false and description
     * at null until set.
     */
    private String unitOfTime = "seconds";

    public PeriodicJobMeta( String threadPoolName, String repetitionName ) {
        super(threadPoolName, repetitionName);
    }

    public String getUnitOfTime() {
        return unitOfTime;
    }

    public void setUnitOfTime( String unitOfTime ) {
        this.unitOfTime = unitOfTime;
    }

    public int getPeriodicity() {
        return periodicity;
    }

    public void setPeriodicity( int newPeriodicity ) {
        this.periodicity = newPeriodicity;
    }

    public void setIsCommon( boolean isCommon ) {
        this.isCommon = isCommon;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public boolean getIsCommon() {
        return isCommon;
    }

    public String getDescription() {
        return description;
    }
}
