package com.bralalix.core.cleanup;

import com.bralalix.core.i18n.Messages;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Names what a folder holds, by file category ("Photos, music").
 */
public final class CleanupText {

    /** Categories reported as "other". */
    static final Set<String> NO_CATEGORIES = Set.of();

    /**
     * Lower-case extension to category. A later register call wins for an extension listed twice.
     */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        register("photo", "jpg jpeg png gif heic heif webp bmp tif tiff raw cr2 cr3 nef arw dng orf rw2");
        register("video", "mp4 mov avi mkv 3gp m4v wmv webm mpg mpeg mts m2ts");
        register("audio", "mp3 m4a opus ogg oga wav aac flac amr wma");
        register("doc", "pdf doc docx xls xlsx ppt pptx odt ods odp rtf txt csv md pages numbers key");
        register("mail", "eml msg mbox pst ost");
        register("contact", "vcf vcard");
        register("archive", "zip 7z rar tar gz tgz bz2 xz zst");
    }

    private CleanupText() {}

    private static void register(String category, String extensions) {
        // Lists are split on single spaces, and entries must be lower case because lookups are
        // lowered first.
        for (String ext : extensions.split(" ")) {
            EXTENSIONS.put(ext, category);
        }
    }

    /** The category of a file name's extension, never null: unknown or bare names are "other". */
    static String categoryOf(String name) {
        // Strips the directory part for both kinds of separator.
        String file = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // A dot at index 0 is a hidden name like ".profile", not an extension, so such names and
        // names without a dot count as "other".
        int dot = file.lastIndexOf('.');
        String category =
                dot <= 0 ? null : EXTENSIONS.get(file.substring(dot + 1).toLowerCase(Locale.ROOT));
        // Categories placed in NO_CATEGORIES are folded into "other" as if unknown.
        return category == null || NO_CATEGORIES.contains(category) ? "other" : category;
    }

    /**
     * Names the categories present, most common first with "other" last:
     * "Photos, documents, music". Takes paths or file names.
     */
    public static String summarize(Collection<?> files) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (var f : files) {
            // A root path has no file name, so this yields "null", which falls into "other".
            String name = String.valueOf(f instanceof Path p ? p.getFileName() : f);
            counts.merge(categoryOf(name), 1, Integer::sum);
        }
        // Larger counts come first, and "other" goes after any category with the same count. The
        // sort is stable, so remaining ties keep first-seen order.
        List<String> categories =
                counts.entrySet().stream()
                        .sorted(
                                Map.Entry.<String, Integer>comparingByValue()
                                        .reversed()
                                        .thenComparing(e -> e.getKey().equals("other") ? 1 : 0))
                        .map(Map.Entry::getKey)
                        .toList();
        StringBuilder out = new StringBuilder();
        for (String category : categories) {
            // The separator goes before every entry but the first. An empty collection gives an
            // empty string.
            if (out.length() > 0) out.append(Messages.translate("free.type.sep"));
            out.append(Messages.translate("free.type." + category));
        }
        return out.toString();
    }
}
