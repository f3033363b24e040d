/*
 * Parses a file stream for a user, given its name, MIME type and encoding, and writes rich text to
 * the supplied stream, applying the image options; returns an untyped Object.
 */
package com.adventnet.zoho.search.fileparser.handler;

import com.adventnet.zoho.search.fileparser.object.ImageProcessingConfig;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileParserClient {
    Object parse(String zuid, String fileName, String mimeType, InputStream fileStream, OutputStream richTextStream, String encoding , ImageProcessingConfig imageProcessingConfig) throws Exception;
}
