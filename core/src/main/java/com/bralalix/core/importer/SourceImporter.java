package com.bralalix.core.importer;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Parses one platform-specific export file into the unified model. Implementations must be
 * read-only with respect to the source — nothing in the original export is ever modified.
 */
public interface SourceImporter {

    /** Human-readable platform name shown in the UI (e.g. "WhatsApp"). */
    String getName();

    /** Cheap header/extension check used to auto-detect the right importer for a file. */
    boolean accepts(Path file);

    /**
     * Parses the file. Progress lines describe what was read so the UI can show movement on
     * large exports.
     *
     * @throws Exception when the file cannot be read or parsed
     */
    ImportResult parse(Path file, Consumer<String> progress) throws Exception;
}
