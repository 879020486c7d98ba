/*
 * Round-trips licence keys through LicenseManager using a key pair generated for each test
 * instance. The private key signs through the issue methods, and a manager built from the Base64
 * public key verifies and parses the result. One test checks product and seat parsing. The other
 * checks that a swapped payload, an empty email, an extra dotted part and an empty product spec
 * are refused with IllegalArgumentException.
 */
package com.bralalix.core.license;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Payload parsing, checked with a key pair made for the test; the vendor key is not involved. */
class LicenseManagerTest {

    private final KeyPair pair = generate();
    private final LicenseManager manager =
            new LicenseManager(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    private final byte[] privateKey = pair.getPrivate().getEncoded();

    /**
     * Wraps generateKeyPair's checked exception so the pair can be made in a field initialiser.
     */
    private static KeyPair generate() {
        try {
            return LicenseManager.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void payloadsParseIntoProductsAndSeats() throws Exception {
        // A bare version number becomes that many seats of EML, three here.
        LicenseManager.License legacy = manager.verify(
                LicenseManager.issueWithVersion("a@mail.example", "personal", "2024-01-01", 3, privateKey));
        assertEquals(Map.of("EML", 3), legacy.products());
        assertEquals("2024-01-01", legacy.issued());

        LicenseManager.License multi = manager.verify(LicenseManager.issueWithProducts("b@mail.example",
                "family", "2024-02-02", LicenseManager.parseProductSpec("cht:1, EML:2,PIC"), privateKey));
        assertEquals(Map.of("CHT", 1, "EML", 2, "PIC", 1), multi.products());
        assertTrue(multi.hasProduct(Product.CHAT_ATTIC.getCode()));
        // A product absent from the licence counts zero rather than failing.
        assertEquals(0, multi.countOf(Product.DOC_ATTIC));
        assertEquals("family", multi.edition());
    }

    @Test
    void badPayloadsAndSignaturesAreRefused() throws Exception {
        String key = LicenseManager.issue("a@mail.example", "personal", "2024-01-01", privateKey);
        String[] parts = key.split("\\.");
        // The payload is replaced by one granting CHT:9 while the original signature is kept, so
        // the signature no longer matches.
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "email=x@mail.example;prod=CHT:9".getBytes(StandardCharsets.UTF_8)) + "." + parts[1];
        assertEquals("signature check failed",
                assertThrows(IllegalArgumentException.class, () -> manager.verify(forged)).getMessage());
        assertEquals("license missing email", assertThrows(IllegalArgumentException.class, () -> manager.verify(
                LicenseManager.issueWithVersion("", "personal", "2024-01-01", 1, privateKey))).getMessage());
        // A third dotted part is refused.
        assertThrows(IllegalArgumentException.class, () -> manager.verify(key + ".extra"));
        // A spec of only blanks and commas yields no products and is refused.
        assertThrows(IllegalArgumentException.class, () -> LicenseManager.parseProductSpec(" , "));
    }
}
