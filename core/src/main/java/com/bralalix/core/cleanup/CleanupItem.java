package com.bralalix.core.cleanup;

import com.bralalix.core.i18n.Messages;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One proposal in a clean-up survey.
 *
 * <p>{@code size} and {@code modified} describe what the proposal occupies and
 * when it was last changed; {@code measured} says whether they are known.
 *
 * <p>{@code key}/{@code args} is a message translated through {@link Messages}.
 */
public record CleanupItem(
        Path path, String key, long size, long modified, boolean measured, List<String> args) {

    /** Key whose second argument is itself a message key. */
    public static final String KEEP_INSIDE = "free.keep.inside";

    /**
     * A null list becomes empty, and the copy is unmodifiable. List.copyOf throws on a null
     * element.
     */
    public CleanupItem {
        args = args == null ? List.of() : List.copyOf(args);
    }

    /** A proposal without message arguments. */
    public CleanupItem(Path path, String key, long size, long modified, boolean measured) {
        this(path, key, size, modified, measured, List.of());
    }

    /** A proposal that was not measured. */
    public CleanupItem(Path path, String key) {
        // -1 marks size and time as unknown.
        this(path, key, -1, -1, false, List.of());
    }

    /** The proposal in the app's words. */
    public String message() {
        // With fewer than two arguments, this falls through to plain translation. For example,
        // args [a, k, b] translate k with b, then translate key with a and that text.
        if (KEEP_INSIDE.equals(key()) && args.size() >= 2) {
            // The second argument is a message key, translated with the remaining arguments.
            String folder = Messages.translate(args.get(1), args.subList(2, args.size()).toArray());
            return Messages.translate(key, args.get(0), folder);
        }
        return Messages.translate(key, args.toArray());
    }

    /** This proposal's path, size and modification time as a folder. */
    public CleanupFolder toFolder() {
        // A folder built this way has no label or root.
        return new CleanupFolder(path, size, modified, null, null);
    }

    /** Keys whose unmeasured proposals {@link #withMeasuredSizes} measures. */
    public static final Set<String> DAMAGED_KEYS =
            Set.of("free.keep.damaged", "free.keep.archiveDamaged");

    /** Measures the unmeasured proposals with a damaged key; the rest are kept as they are. */
    public static List<CleanupItem> withMeasuredSizes(List<CleanupItem> items) {
        // Returns a new list in the same order and leaves the input unchanged.
        var measured = new ArrayList<CleanupItem>(items.size());
        for (var item : items) {
            // Only unmeasured items with a damaged key are measured.
            var quantities = item.measured() || !DAMAGED_KEYS.contains(item.key())
                    ? null : measure(item.path());
            // When measuring fails, the item stays unmeasured.
            measured.add(quantities == null
                    ? item
                    : new CleanupItem(item.path(), item.key(),
                            quantities[0], quantities[1], true, item.args()));
        }
        return measured;
    }

    /** The same list less the items that already lie in a trash. */
    public static List<CleanupItem> withoutTrashed(List<CleanupItem> items) {
        return items.stream().filter(item -> Trash.fixedReason(item.path()) == null).toList();
    }

    /** Size and modification time of a file, or null when they cannot be read. */
    private static long[] measure(Path path) {
        try {
            return new long[] {
                Files.size(path),
                Files.getLastModifiedTime(path).toMillis()
            };
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }
}
