/*
 * Implements CompressorClient without compressing: strings become their bytes and bytes become a
 * string again, in the platform default charset both ways.
 */
package com.adventnet.zoho.search.compressor.op;

import com.adventnet.zoho.search.compressor.handler.CompressorClient;

public class OPCompressorClient implements CompressorClient {
    @Override
    public byte[] compress(String compress) throws Exception {
        return compress.getBytes();
    }

    @Override
    public byte[] compress(String compress, String compressName) throws Exception {
        // compressName is ignored, so every named compressor yields the same bytes.
        return compress.getBytes();
    }

    @Override
    public String deCompressAuto(byte[] unCompress) throws Exception {
        return new String(unCompress);
    }
}
