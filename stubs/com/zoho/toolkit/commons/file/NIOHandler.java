/*
 * Stand-in for the java.nio based file handler of the maker's toolkit library, which can't be
 * had. Written on java.nio.file.Files; an IOException is rethrown as UncheckedIOException.
 */
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class NIOHandler implements FileHandler {

    @Override
    public void move(Path source, Path target) {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(Path path) {
        // Deepest entries first, so each folder is empty when its turn comes.
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path entry : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(entry);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void copy(Path source, Path target) {
        try {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
