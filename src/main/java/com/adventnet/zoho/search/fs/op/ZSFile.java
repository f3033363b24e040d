/*
 * Confines file objects to the LuceneIndex folder under the server home. Each constructor first
 * builds the java.io.File, then resolves its canonical path and throws unless that path is the
 * folder or lies inside it. Canonical resolution removes ".." segments before the check, so
 * home/LuceneIndex/../conf is rejected.
 */
package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.util.ServerUtil;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A File whose constructors throw when the canonical path is not <server home>/LuceneIndex or a
 * path inside it.
 */
public class ZSFile extends File {
    
    private static final Logger LOGGER = Logger.getLogger(ZSFile.class.getName());
    /**
     * Read once at class load; validate builds the allowed folder from it.
     */
    private static final String APPHOME = ServerUtil.getServerHomeURL();

    public ZSFile(String pathname) throws Exception {
        super(pathname);
        validate(super.getCanonicalPath());
    }
    
    public ZSFile(String parent, String child) throws Exception {
        super(parent, child);
        validate(super.getCanonicalPath());
    }
    
    public ZSFile(File parent, String child) throws Exception {
        super(parent, child);
        validate(super.getCanonicalPath());
    }

    public ZSFile(URI uri) throws Exception {
        super(uri);
        validate(super.getCanonicalPath());
    }

    /**
     * Accepts the home URL with or without a trailing separator. A path passes only if it equals
     * the folder or starts with the folder plus a separator, so a sibling such as LuceneIndexOld
     * fails.
     */
    private void validate(String canonicalPath) throws Exception {
        String allowedFolder = null;

        if (APPHOME.endsWith(File.separator)) {
            allowedFolder = APPHOME + "LuceneIndex";

        } else {
            allowedFolder = APPHOME + File.separator + "LuceneIndex";
        }

        if (!canonicalPath.equals(allowedFolder) && !canonicalPath.startsWith(allowedFolder + File.separator)) {
        	LOGGER.log(Level.SEVERE,"Invalid path({0}) given during file Operation", new Object[] {canonicalPath});
            throw new Exception("Invalid path given during file Operation");
        }
    }
}
