package com.bralalix.core.license;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Offline license keys. A key is {@code base64url(payload) + "." + base64url(ed25519sig)}, the payload being
 * a tiny {@code key=value;…} string:
 *
 * <pre>{@code email=user@mail.example;edition=personal;issued=2024-01-01;prod=EML:1,PIC:1,DOC:1}</pre>
 *
 * The {@code prod=} list names the products a key enables, each with a seat count. Keys without a
 * {@code prod=} field are read as EmailAttic keys at their {@code ver=} seat count.
 *
 * <p>Only the Ed25519 <b>public</b> key is embedded here, so a key can be verified but not forged.
 * A key is only stored to {@code ~/.bralalix/license.txt} once it verifies.
 */
public final class LicenseManager {

    /** Vendor public key used to verify license signatures. */
    static final String PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAWBDA+50os+jMgTFEhL/V2I1+ObC3NNb2eLyhhO7P9vI=";

    public record License(String email, String edition, String issued, Map<String, Integer> products) {
        public License {
            // Copying into a TreeMap makes productCodes() iterate in code order and keeps callers
            // from changing the map. A null map throws NullPointerException.
            Map<String, Integer> copy = Collections.unmodifiableMap(new TreeMap<>(products));
            products = copy;
        }

        /** Licensed seat count for a product code, 0 = product not included in this key. */
        public int countOf(String productCode) {
            // Lookups are trimmed and upper-cased, so " eml " finds EML. A null or missing code
            // gives 0.
            String code = productCode == null ? null : productCode.trim().toUpperCase(Locale.ROOT);
            Integer count = code == null ? null : products.get(code);
            return count == null ? 0 : count;
        }

        public int countOf(Product product) {
            return countOf(product.getCode());
        }

        /** The EmailAttic seat count this key carries. */
        public int primaryCount() {
            return countOf(Product.EMAIL_ATTIC);
        }

        public boolean hasProduct(String productCode) {
            return countOf(productCode) > 0;
        }

        public boolean atLeast(String productCode, int n) {
            return countOf(productCode) >= n;
        }

        public boolean atLeast(Product product, int n) {
            return atLeast(product.getCode(), n);
        }

        /** Every product code this key enables. */
        public Set<String> productCodes() {
            return products.keySet();
        }
    }

    private final PublicKey publicKey;

    public LicenseManager() {
        this(PUBLIC_KEY_BASE64);
    }

    LicenseManager(String publicKeyBase64) {
        try {
            this.publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        } catch (Exception e) {
            // This fails only on the built-in key, never on user input.
            throw new IllegalStateException("embedded public key invalid", e);
        }
    }

    /** Verifies {@code key} against the embedded public key and returns the parsed {@link License}; throws if not a valid signature. */
    public License verify(String key) {
        try {
            String trimmed = key.trim();
            // Base64url never contains '.', so a well-formed key has exactly one dot. split drops
            // a trailing empty part, so "abc." counts as malformed.
            String[] parts = trimmed.split("\\.");
            if (parts.length != 2) {
                throw new IllegalArgumentException("malformed");
            }
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            byte[] sig = Base64.getUrlDecoder().decode(parts[1]);
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            // The signature covers the exact decoded payload bytes, and only those bytes are then
            // parsed.
            verifier.update(payload);
            if (!verifier.verify(sig)) {
                throw new IllegalArgumentException("signature check failed");
            }
            return parseLicense(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid license: " + e.getMessage(), e);
        }
    }

    /** Reads the stored license from {@code ~/.bralalix/license.txt} and verifies it; {@code null} if absent or invalid. */
    public License loadStoredLicense() {
        // Absent, unreadable and invalid files all give null.
        try {
            Path p = licensePath();
            if (!Files.exists(p)) return null;
            return verify(Files.readString(p, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** True when a licence file is stored but no longer verifies. */
    public boolean wasRevoked() {
        return Files.exists(licensePath()) && loadStoredLicense() == null;
    }

    /** Verifies and stores {@code key} to {@code ~/.bralalix/license.txt}; throws if the key does not verify. */
    public void saveLicense(String key) throws Exception {
        // Only a verified key is written, trimmed, replacing any stored one.
        verify(key); // refuse to store an invalid key
        Path p = licensePath();
        Files.createDirectories(p.getParent());
        Files.writeString(p, key.trim());
    }

    /** Location of the stored license file. */
    public static Path licensePath() {
        return Path.of(System.getProperty("user.home"), ".bralalix", "license.txt");
    }

    // ── payload parsing ────────────────────────────────────────────────────

    /**
     * Parses the {@code key=value;…} payload into a {@link License}. A payload with no {@code prod=}
     * field is read as an EmailAttic-only key at its {@code ver=} seat count.
     */
    private static License parseLicense(String payload) {
        String email = null, edition = null, issued = null, prodSpec = null;
        // Used only when no prod= is present. A non-numeric ver throws NumberFormatException. A
        // later repeated field overrides an earlier one; unknown fields and fields without '=' are
        // ignored.
        int legacyVersion = 1;
        for (String field : payload.split(";")) {
            int eq = field.indexOf('=');
            if (eq < 0) continue;
            String k = field.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String v = field.substring(eq + 1).trim();
            switch (k) {
                case "email"   -> email = v;
                case "edition" -> edition = v;
                case "issued"  -> issued = v;
                case "prod"    -> prodSpec = v;
                case "ver"     -> legacyVersion = Integer.parseInt(v);
                default        -> {}
            }
        }
        // email is required; edition defaults to "personal"; issued may be null.
        if (email == null || email.isBlank()) throw new IllegalArgumentException("license missing email");
        Map<String, Integer> products = parseProducts(prodSpec, legacyVersion);
        return new License(email, edition == null ? "personal" : edition, issued, products);
    }

    /**
     * Parses a canonical {@code prod} spec ({@code "EML:1,PIC:1,DOC:1"}). A {@code null} or blank spec means a
     * legacy key and collapses to the EmailAttic entry at {@code legacyVersion} seats.
     */
    private static Map<String, Integer> parseProducts(String spec, int legacyVersion) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // A present prod= replaces ver= entirely. A token without ":" counts 1 seat, so
        // "EML:1,PIC" gives EML=1, PIC=1. A repeated code keeps its last count. A spec like ",,"
        // yields no codes and is rejected.
        if (spec != null && !spec.isBlank()) {
            for (String token : spec.split(",")) {
                if (token.isBlank()) continue;
                String[] parts = token.split(":");
                String code = parts[0].trim().toUpperCase(Locale.ROOT);
                int count = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
                if (!code.isEmpty()) out.put(code, count);
            }
            if (out.isEmpty()) throw new IllegalArgumentException("license has an empty product list");
        } else {
            // Legacy key: "ver=3" with no prod= gives {EML=3}.
            out.put(Product.EMAIL_ATTIC.getCode(), legacyVersion);
        }
        return out;
    }

    // ── vendor-side issuance ───────────────────────────────────────────────

    /** Generates a fresh Ed25519 keypair. Keep the private key secret; distribute only the public half (PUBLIC_KEY_BASE64). */
    public static KeyPair generateKeyPair() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /** Issues a signed license key from {@code pkcs8PrivateKey}. */
    public static String issue(String email, String edition, String issued, byte[] pkcs8PrivateKey)
            throws Exception {
        // Writes a legacy ver=1 payload, so the key enables EmailAttic at 1 seat.
        return issueWithVersion(email, edition, issued, 1, pkcs8PrivateKey);
    }

    /** Issues a legacy single-product (EmailAttic) license key carrying an explicit seat count. */
    public static String issueWithVersion(String email, String edition, String issued, int version,
                                          byte[] pkcs8PrivateKey) throws Exception {
        // Values are not escaped, so a ';' or '=' inside a value would be split into separate
        // fields when parsed.
        return sign("email=" + email + ";edition=" + edition + ";issued=" + issued
                + ";ver=" + version, pkcs8PrivateKey);
    }

    /**
     * Issues a key licensing every product in {@code products} (product code to seat count),
     * listed in code order.
     */
    public static String issueWithProducts(String email, String edition, String issued,
                                           Map<String, Integer> products, byte[] pkcs8PrivateKey)
            throws Exception {
        if (products == null || products.isEmpty()) {
            throw new IllegalArgumentException("no products to license");
        }
        // Codes are written upper-cased in key order, e.g. {PIC=1, EML=2} gives "EML:2,PIC:1".
        String spec = products.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey().trim().toUpperCase(Locale.ROOT) + ":" + e.getValue())
                .collect(Collectors.joining(","));
        return sign("email=" + email + ";edition=" + edition + ";issued=" + issued
                + ";prod=" + spec, pkcs8PrivateKey);
    }

    /** Parses a {@code prod} spec like {@code "EML:1,PIC:1"}. */
    public static java.util.Map<String, Integer> parseProductSpec(String spec) {
        // Unlike parseProducts, there is no legacy fallback. A null spec throws
        // NullPointerException; an all-blank spec throws IllegalArgumentException.
        java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
        for (String token : spec.split(",")) {
            if (token.isBlank()) continue;
            String[] parts = token.split(":");
            out.put(parts[0].trim().toUpperCase(java.util.Locale.ROOT),
                    parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1);
        }
        if (out.isEmpty()) throw new IllegalArgumentException("empty product spec");
        return out;
    }

    /** Signs {@code payload} into the final {@code base64url(payload) + "." + base64url(sig)} key. */
    private static String sign(String payload, byte[] pkcs8PrivateKey) throws Exception {
        PrivateKey priv = KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(pkcs8PrivateKey));
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(priv);
        // The same UTF-8 bytes are signed and encoded, so verify checks exactly what is embedded.
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        s.update(payloadBytes);
        java.util.Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        return e.encodeToString(payloadBytes) + "." + e.encodeToString(s.sign());
    }
}
