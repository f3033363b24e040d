/*
 * Lists compressor kinds, each carrying its name as a string. id returns the ordinal, so
 * reordering the constants changes every id.
 */
package com.adventnet.zoho.search.compressor.handler;

public enum CompressorType {
    GZIP("GZIP"), SNAPPY("SNAPPY"), NONE("NONE");

    private final String compressorType;

    CompressorType(String cType) {
        this.compressorType = cType;
    }

    public String getCompressorType() {
        return compressorType;
    }

    public int id() {
        return this.ordinal();
    }

}
