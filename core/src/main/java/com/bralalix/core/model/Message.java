package com.bralalix.core.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** One message of a conversation; {@code timestamp} is in epoch milliseconds, 0 when unknown. */
public record Message(Platform platform, String conversationId, long timestamp, String sender,
                      String text, String attachment, boolean system) {

    /**
     * SHA-256 over the fields that identify a message, as 64 lower-case hex chars. The same
     * message read twice, from any export, gives the same hash.
     */
    public String hash() {
        String identity = platform.getKey() + '\u0000' + conversationId + '\u0000' + timestamp
                + '\u0000' + sender + '\u0000' + text + '\u0000' + attachment;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(sha.digest(identity.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
