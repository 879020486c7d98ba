package com.bralalix.core.license;

import java.util.Locale;

/**
 * The products that are licensed independently, each with a three-letter license code and a
 * display name.
 */
public enum Product {

    /**
     * These codes are what keys carry in prod=. EML is also the legacy fallback for keys without
     * prod=.
     */
    EMAIL_ATTIC("EML", "EmailAttic"),
    PICTURE_ATTIC("PIC", "PictureAttic"),
    DOC_ATTIC("DOC", "DocAttic"),
    CHAT_ATTIC("CHT", "BralaLix"),
    CONTACT_ATTIC("CON", "ContactAttic");

    private final String code;
    private final String displayName;

    Product(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /** The 3-char licensing code. */
    public String getCode() { return code; }

    public String getDisplayName() { return displayName; }

    /** Resolves a 3-char code to a product, or {@code null} for an unknown code. */
    public static Product fromCode(String code) {
        if (code == null) return null;
        // " pic " resolves to PICTURE_ATTIC.
        String c = code.trim().toUpperCase(Locale.ROOT);
        for (Product p : values()) if (p.code.equals(c)) return p;
        return null;
    }

    /** Display name for a code, falling back to the raw code for unknown codes. */
    public static String displayNameFor(String code) {
        Product p = fromCode(code);
        // Unknown codes are returned unchanged; null stays null.
        return p != null ? p.displayName : code;
    }
}
