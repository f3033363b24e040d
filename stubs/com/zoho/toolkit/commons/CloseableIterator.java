/*
 * Stand-in for the iterator type of the maker's toolkit library, which can't be had. Only
 * iteration is used.
 */
package com.zoho.toolkit.commons;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {
}
