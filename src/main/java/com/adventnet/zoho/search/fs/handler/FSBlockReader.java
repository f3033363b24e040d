/*
 * Callback that is handed a byte stream together with its file name to consume.
 */
package com.adventnet.zoho.search.fs.handler;

import java.io.InputStream;

public interface FSBlockReader {
	
	public void consumeBytes(InputStream inputStream, String fileName) throws Exception;
	
}
