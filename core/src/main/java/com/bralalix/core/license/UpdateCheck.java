package com.bralalix.core.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Asks the update server which version is current. The update file is plain {@code key=value}
 * lines: {@code version=} and {@code url=} (where to get it).
 */
public final class UpdateCheck {

    /** The newest version and where to download it. */
    public record Info(String version, String downloadUrl) {}

    private final String url;

    public UpdateCheck(String url) {
        this.url = url;
    }

    /** Reads the update file (http, https or file); throws when it cannot be read or lacks a field. */
    public Info fetch() throws IOException {
        URLConnection connection = URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        Properties fields = new Properties();
        try (InputStream in = connection.getInputStream()) {
            fields.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String version = fields.getProperty("version", "").trim();
        String download = fields.getProperty("url", "").trim();
        if (version.isEmpty() || download.isEmpty()) {
            throw new IOException("update file lacks " + (version.isEmpty() ? "version" : "url") + ": " + url);
        }
        return new Info(version, download);
    }

    /** Whether dotted numeric version {@code candidate} is newer than {@code current}, part by part. */
    public static boolean isNewer(String candidate, String current) {
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i);
            int y = part(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    /** The number at {@code i}, 0 when absent; trailing text such as "-beta" is ignored. */
    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
