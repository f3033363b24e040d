/*
 * Stand-in for the file handler interface of the maker's toolkit library, which can't be had.
 * Only the members this project calls. An I/O failure surfaces as UncheckedIOException.
 */
package com.zoho.toolkit.commons.file;

import java.nio.file.Path;

public interface FileHandler {

    void move(Path source, Path target);

    /** Removes a file, or a folder with everything under it. */
    void delete(Path path);

    /** Copies source over target, replacing it. */
    void copy(Path source, Path target);
}
