package com.bralalix.core.cleanup;

import java.nio.file.Path;

/** A folder with its size and modification time, plus an optional label and root. */
public record CleanupFolder(Path path, long size, long modified, String label, Path root) {}
