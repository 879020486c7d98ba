package com.bralalix.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * User-facing string registry.
 * <ul>
 *   <li>{@link #translate(String, Object...)} — lookup by stable key; an active
 *       language pack overrides the English bundle per key. A missing key
 *       returns the key itself, so an untranslated surface is obvious at a
 *       glance.</li>
 *   <li>{@code {0} {1}} placeholders are positional; integer formatting
 *       follows the active language's locale.</li>
 * </ul>
 *
 * <p>English is the built-in default; other languages are <em>packs</em>,
 * properties files dropped in {@code ~/.bralalix/lang/} or bundled.
 * {@link LanguagePacks} owns discovery, validation and selection; setting
 * {@code -Dchatattic.lang=<code>} selects that pack directly.
 */
public final class Messages
{
	/** The application name; never translated. */
	public static final String APP_NAME = "BralaLix";

	static final String BUNDLE_PATH = "/com/bralalix/core/i18n/messages.properties";

	/**
	 * Loaded during class initialization. A missing bundle throws here, and every later use of
	 * Messages then fails with a class initialization error.
	 */
	private static final Properties DEFAULTS = loadBundle();

	/** Active pack's overrides (empty = English). Swapped atomically whole. */
	private static volatile Properties overrides = new Properties();

	private static volatile String languageTag = "en";
	private static volatile String languageName = "English";
	private static volatile Locale locale; // null = use the default locale

	private Messages()
	{
	}

	/** The translated string for {@code key}, formatted with {@code args}; unknown keys return the key. */
	public static String translate(String key, Object... args)
	{
		String pattern = overrides.getProperty(key);
		if (pattern == null)
		{
			pattern = DEFAULTS.getProperty(key);
		}
		if (pattern == null)
		{
			return key;
		}
		return format(pattern, args);
	}

	/** Whether {@code key} has an entry (active pack or English). */
	public static boolean hasKey(String key)
	{
		return overrides.containsKey(key) || DEFAULTS.containsKey(key);
	}

	/** Locale-aware integer formatting ("2,143,687" / "2.143.687"). */
	public static String formatCount(long n)
	{
		Locale loc = locale;
		// With no pack locale, String.format uses the default format locale. 2143687 becomes
		// "2,143,687" in English and "2.143.687" in German.
		return loc == null ? String.format("%,d", n) : String.format(loc, "%,d", n);
	}

	/**
	 * A byte size: "512 B" / "34 KB" / "2 MB" as whole numbers below a
	 * gigabyte, gigabytes with one decimal in the active locale's format.
	 */
	public static String formatSize(long bytes)
	{
		// Locale.ROOT keeps the "." decimal separator when no pack locale is set.
		Locale loc = locale == null ? Locale.ROOT : locale;
		if (bytes < 1024L)
		{
			return bytes + " B";
		}
		if (bytes < 1024L * 1024L)
		{
			// The shifts truncate rather than round: 1048575 bytes shows as "1023 KB", and 1536
			// shows as "1 KB".
			return (bytes >> 10) + " KB";
		}
		if (bytes < 1024L * 1024L * 1024L)
		{
			return (bytes >> 20) + " MB";
		}
		// 1610612736 bytes gives "1.5 GB".
		return String.format(loc, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
	}

	/** The active language code ("en" when no pack is applied). */
	public static String getLanguageTag()
	{
		return languageTag;
	}

	/** The active language's pack.name ("English" when no pack is applied). */
	public static String getLanguageName()
	{
		return languageName;
	}

	/** Activates a pack's overrides under the given language tag and name; null overrides means none. */
	public static void setLanguage(String tag, String name, Properties packOverrides)
	{
		// Each field is written separately, so a concurrent reader may briefly see the new
		// overrides together with the old tag or locale.
		overrides = packOverrides == null ? new Properties() : packOverrides;
		languageTag = tag;
		languageName = name;
		locale = Locale.forLanguageTag(tag);
	}

	/** Reverts to the English bundle and the default locale. */
	public static void reset()
	{
		overrides = new Properties();
		languageTag = "en";
		languageName = "English";
		locale = null;
	}

	/** A fresh copy of the English bundle. */
	public static Properties copyDefaults()
	{
		// Callers get a copy, so nothing they do can change DEFAULTS.
		var copy = new Properties();
		copy.putAll(DEFAULTS);
		return copy;
	}

	/**
	 * Positional {@code {0} {1}} substitution; placeholders without a matching
	 * argument stay as written.
	 */
	public static String format(String pattern, Object... args)
	{
		// No arguments, or no brace in the pattern, returns the pattern untouched.
		if (args == null || args.length == 0 || pattern.indexOf('{') < 0)
		{
			return pattern;
		}
		var sb = new StringBuilder(pattern.length() + 16);
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == '{')
			{
				int end = pattern.indexOf('}', i + 1);
				// "{}" and an unclosed "{" fail this check and are emitted literally.
				if (end > i + 1)
				{
					String digits = pattern.substring(i + 1, end);
					if (isIndex(digits))
					{
						int idx = Integer.parseInt(digits);
						// An index past the last argument, such as "{2}" with two arguments, stays
						// as written.
						if (idx < args.length)
						{
							// A null argument is appended as "null".
							sb.append(args[idx]);
							i = end;
							continue;
						}
					}
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static boolean isIndex(String digits)
	{
		// Only one or two digits are accepted, so indexes run 0..99 and parseInt cannot overflow;
		// "{100}" stays literal.
		if (digits.isEmpty() || digits.length() > 2)
		{
			return false;
		}
		for (int i = 0; i < digits.length(); i++)
		{
			if (digits.charAt(i) < '0' || digits.charAt(i) > '9')
			{
				return false;
			}
		}
		return true;
	}

	/** Loads a file as UTF-8 properties. */
	public static Properties loadFromPath(Path file) throws IOException
	{
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8))
		{
			return loadFromReader(r);
		}
	}

	/** Loads properties from a reader. */
	public static Properties loadFromReader(Reader reader) throws IOException
	{
		var props = new Properties();
		props.load(reader);
		return props;
	}

	private static Properties loadBundle()
	{
		try (InputStream in = Messages.class.getResourceAsStream(BUNDLE_PATH))
		{
			if (in == null)
			{
				throw new IllegalStateException("missing " + BUNDLE_PATH);
			}
			return loadFromReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
