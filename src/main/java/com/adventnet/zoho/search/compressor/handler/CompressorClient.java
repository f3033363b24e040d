/*
 * Declares compression of a String to bytes, optionally by a named compressor, and automatic
 * decompression back to a String.
 */
package com.adventnet.zoho.search.compressor.handler;

public interface CompressorClient {

    public byte[] compress(String compress) throws Exception;

    public byte[] compress(String compress, String compressName) throws Exception;

    public String deCompressAuto(byte[] unCompress) throws Exception;

}
