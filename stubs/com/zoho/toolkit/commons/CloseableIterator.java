/*
 * Stand-in for the iterator type of the maker's toolkit library, which can't be had. Iteration
 * and close are used; the stand-in's iterators hold nothing to release.
 */
package com.zoho.toolkit.commons;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    default void close() {
    }
}
