/*
 * Parser client with no behaviour: parse ignores every argument, writes nothing to
 * destinationStream, and returns null for any input.
 */
package com.adventnet.zoho.search.fileparser.op;

import com.adventnet.zoho.search.fileparser.handler.FileParserClient;
import com.adventnet.zoho.search.fileparser.object.ImageProcessingConfig;

import java.io.InputStream;
import java.io.OutputStream;

public class OPFileParserClient implements FileParserClient {

	@Override
	public Object parse(String serviceName, String storeName, String dfsTxtFileName, InputStream inStream,
					OutputStream destinationStream, String fileType, ImageProcessingConfig config) throws Exception {
		return null;
	}

	

}
