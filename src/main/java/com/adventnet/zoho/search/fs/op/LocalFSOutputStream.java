package com.adventnet.zoho.search.fs.op;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LocalFSOutputStream extends FilterOutputStream {
	
	private File originalFile;
	private File tempFile;
	
	public LocalFSOutputStream(File originalFile, File tempFile, OutputStream out) {
		super(out);
		this.originalFile = originalFile;
		this.tempFile = tempFile;
	}
	
	/**
	 * The underlying stream is closed first, so all bytes are written before tempFile is renamed
	 * over originalFile. If the rename fails, the data stays in tempFile and close throws.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		if(tempFile.exists() && !tempFile.renameTo(originalFile)) {
			throw new IOException("Could not rename " + tempFile + " to " + originalFile);
		}
	}

}
