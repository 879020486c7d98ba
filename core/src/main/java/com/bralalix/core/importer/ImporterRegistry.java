package com.bralalix.core.importer;

import java.nio.file.Path;
import java.util.List;

/**
 * Picks the importer that can parse a given file. Order matters only when file
 * types are ambiguous — the first accepting importer wins.
 */
public final class ImporterRegistry {

    private final List<Importer> importers;

    public ImporterRegistry() {
        this(List.of(
                new WhatsAppImporter(),
                new TelegramImporter(),
                new FacebookImporter(),
                new SmsXmlImporter(),
                new IMessageImporter()
        ));
    }

    /** Supplies a custom importer set. */
    public ImporterRegistry(List<Importer> importers) {
        // The list is kept as given, and its order decides which importer wins.
        this.importers = importers;
    }

    public Importer findImporter(Path path) {
        for (Importer imp : importers) {
            try {
                // An exception from accepts() counts as a decline. Only accepts() is consulted
                // here; acceptsDirectory() is never called.
                if (imp.accepts(path)) return imp;
            } catch (Exception ignored) {
                // a misbehaving accepts() shouldn't block other importers
            }
        }
        // Null means no importer accepted the path.
        return null;
    }

    public List<Importer> getImporters() { return importers; }
}
