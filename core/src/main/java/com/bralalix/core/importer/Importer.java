package com.bralalix.core.importer;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * A file-based importer. Each importer knows how to recognise and parse one
 * exported format into normalised conversations and their messages.
 */
public interface Importer {

    /** Human-readable source name, e.g. "iMessage database (chat.db)". */
    String name();

    /**
     * True if this importer can handle the given path. Implementations should
     * inspect the file name and, where cheap, the contents.
     */
    boolean accepts(Path path);

    /** Parses the input, progressively reporting status lines via the callback. */
    ImportResult parse(Path path, Consumer<String> progress) throws Exception;

    /** True if this importer can handle the given directory. Defaults to false. */
    default boolean acceptsDirectory(Path dir) {
        // A directory-aware importer must override this. Otherwise every directory is declined,
        // whatever it contains, and only accepts() is left to match a file.
        return false;
    }
}
