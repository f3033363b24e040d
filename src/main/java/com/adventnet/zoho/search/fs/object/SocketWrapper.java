/*
 * Abstract socket-style transport: connection control (connect, timeout, close, remote address), a
 * node availability check, and two request calls that take a BlockInfo, operation type, attempt
 * count, node name and payload and return an untyped result.
 */
package com.adventnet.zoho.search.fs.object;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketAddress;
import java.net.SocketException;

public abstract class SocketWrapper {
    
    public abstract void connect(String uri, int socketTimeOut) throws IOException;

    public abstract void setSoTimeout(int timeOut) throws SocketException;

    public abstract void close() throws IOException;

    public abstract SocketAddress getRemoteSocketAddress();

    public abstract Object getSearchResponse(final boolean isSocketAuthenticationEnabled, final BlockInfo fInfo, final int oprType, final int attemptCount, final String dataNode, final Serializable serObj) throws Exception;
    
    public abstract void isNodeAvailable() throws Exception;
    
    /**
     * Argument order differs from getSearchResponse: here dataNode comes before oprType, and an
     * indexer name comes before the Object[] payload.
     */
    public abstract Object getIndexResponse(final boolean isSocketAuthenticationEnabled, final BlockInfo fInfo, final String dataNode, final int oprType, final int attemptCount, final String indexer, final Object[] obj) throws Exception;

}
