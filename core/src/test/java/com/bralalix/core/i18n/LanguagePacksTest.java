/*
 * Checks that LanguagePacks.validatePack rejects three kinds of pack file with PackException. The
 * first names another application in pack.app, the second has no pack properties at all, and the
 * third is for this application but holds only a few keys.
 */
package com.bralalix.core.i18n;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguagePacksTest {

    @TempDir Path tmp;

    @Test
    void aPackOfAnotherAppAndABrokenFileAreRefusedAndSaySo() throws Exception {
        StringBuilder other = new StringBuilder("pack.app=OtherApp\npack.lang=de\npack.name=Deutsch\n");
        Messages.copyDefaults().stringPropertyNames().stream().filter(k -> k.startsWith("ui.")).limit(25)
                .forEach(k -> other.append(k).append("=x\n"));
        LanguagePacks.PackException foreign = assertThrows(LanguagePacks.PackException.class,
                () -> LanguagePacks.validatePack(Fixtures.write(tmp.resolve("other.lang"), other.toString())));
        // For the foreign pack, getLang gives the pack.app value OtherApp; the broken file has
        // none, so it gives null.
        assertEquals("OtherApp", foreign.getLang());
        LanguagePacks.PackException broken = assertThrows(LanguagePacks.PackException.class,
                () -> LanguagePacks.validatePack(Fixtures.write(tmp.resolve("broken.lang"), "not a pack")));
        assertNull(broken.getLang());
        // Only the first ten lines are kept, with the app name corrected: the three header lines
        // and seven ui. keys.
        String few = other.toString().replace("OtherApp", "BralaLix").lines().limit(10).reduce("", (a, b) -> a + b + "\n");
        assertThrows(LanguagePacks.PackException.class,
                () -> LanguagePacks.validatePack(Fixtures.write(tmp.resolve("few.lang"), few)));
    }
}
