package com.bralalix.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Discovery, selection, validation and installation of language packs, kept
 * apart from {@link Messages}. A pack is a properties file in the format
 * below; English is built in.
 *
 * <h2>Sources</h2>
 * <ol>
 *   <li><b>Bundled</b>: {@code com/bralalix/core/i18n/packs/<lang>.lang} in
 *       the jar/classpath ({@link #listInstalled()}).</li>
 *   <li><b>User-installed</b>: {@code ~/.bralalix/lang/*.lang}
 *       ({@link #packDirectory()}, override via -Dchatattic.langdir=). A
 *       same-language pack with a higher {@code pack.version} replaces the
 *       bundled one.</li>
 * </ol>
 * At startup {@link #applyLanguage()} honors the {@code bralalix.lang}
 * override, then the persisted pick, then a pack matching the display
 * locale's language, then falls back to English.
 *
 * <h2>The pack format</h2>
 * <pre>
 * # Metadata — required. pack.app must be "BralaLix".
 * pack.app=BralaLix
 * pack.lang=de
 * pack.name=Deutsch
 * pack.version=1
 *
 * # Every other line is "<key>=<translation>" with the SAME keys as the
 * # built-in English bundle (classpath .../com/bralalix/core/i18n/messages.properties).
 * # {0} {1} placeholders must match the English string. Keep the file UTF-8.
 * tab.chats=Chats
 * </pre>
 * Lines starting with {@code #} are comments. A pack must share a minimum
 * number of keys with the English bundle; untranslated keys fall back to
 * English per key, so a partial pack is usable.
 */
public final class LanguagePacks
{
	/** A language the user can switch to. */
	public record Pack(String language, String displayName, Path file, boolean installed)
	{
	}

	public static final String PACK_EXTENSION = ".lang";

	/** The built-in English language; it has no pack file. */
	public static final Pack ENGLISH = new Pack("en", "English", null, false);

	/** System-property override for the pack directory. */
	static final String LANGDIR_PROPERTY = "bralalix.langdir";

	/** System-property override for the language (checked by {@link #applyLanguage()}). */
	static final String LANG_PROPERTY = "bralalix.lang";

	/** File under the pack directory that stores the language pick. */
	private static final String SELECTED_FILE = "selected";

	private static final String PACKS_DIR = "packs";

	/** A plausible language code: letters, optional "-Region"/"-Variant" subtags. */
	private static final Pattern LANG_CODE_PATTERN = Pattern.compile("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*");

	/** Minimum number of English bundle keys a pack must contain. */
	private static final int MIN_SHARED_KEYS = 20;

	/** Languages listed first, in this order, among the bundled packs. */
	private static final List<String> FALLBACK_LANGS = List.of("de", "fr", "es", "pt", "ja");

	/** lang code -> its bundled pack, computed once. */
	private static volatile Map<String, Properties> packCache;

	private LanguagePacks()
	{
	}

	/* ------------------------------ discovery ------------------------------- */

	/** The user-writable pack directory ({@code ~/.bralalix/lang}), without creating it. */
	public static Path packDirectory()
	{
		String override = System.getProperty(LANGDIR_PROPERTY);
		if (override != null && !override.isBlank())
		{
			return Path.of(override);
		}
		return Path.of(System.getProperty("user.home"), ".bralalix", "lang");
	}

	/** Languages from pack files bundled into the application. */
	public static List<Pack> listInstalled()
	{
		var result = new ArrayList<Pack>();
		for (var e : cachedPacks().entrySet())
		{
			// pack.name is never null here, because scanPacks drops packs without it.
			result.add(new Pack(e.getKey(), getTrimmed(e.getValue(), "pack.name"), null, true));
		}
		return result;
	}

	/** Valid pack files in the pack directory, flagged installed when a bundled pack has the same language. */
	public static List<Pack> listPackFiles()
	{
		var found = new ArrayList<Pack>();
		Path dir = packDirectory();
		if (!Files.isDirectory(dir))
		{
			return found;
		}
		try (Stream<Path> files = Files.list(dir))
		{
			// Sorted so that the result is deterministic. When two files declare the same
			// pack.lang, listAll keeps the later one.
			for (Path file : files.sorted().toList())
			{
				if (!file.getFileName().toString().endsWith(PACK_EXTENSION))
				{
					continue;
				}
				try
				{
					Properties props = validatePack(file);
					String lang = getTrimmed(props, "pack.lang");
					found.add(new Pack(lang, getTrimmed(props, "pack.name"), file,
							cachedPacks().containsKey(lang)));
				}
				catch (PackException | IOException e)
				{
					// Invalid files are simply not offered.
				}
			}
		}
		catch (IOException e)
		{
			// Unreadable directory: nothing offered.
		}
		return found;
	}

	/** English first, then the bundled languages, then user-added ones by display name. */
	public static List<Pack> listAll()
	{
		var result = new ArrayList<Pack>();
		result.add(ENGLISH);
		// A user pack file for a bundled language takes the bundled entry's
		// place, keeping the installed flag and pointing at the user file.
		var bundledReplacements = new LinkedHashMap<String, Pack>();
		for (Pack p : listPackFiles())
		{
			bundledReplacements.put(p.language(), p);
		}
		for (Pack p : listInstalled())
		{
			// Removed here so that whatever remains afterwards is a language with no bundled pack.
			var replaced = bundledReplacements.remove(p.language());
			result.add(replaced == null ? p : new Pack(p.language(),
					displayName(p.language()), replaced.file(), true));
		}
		var userAdded = new ArrayList<>(bundledReplacements.values());
		// Display names are non-null because validatePack requires pack.name.
		userAdded.sort(Comparator.comparing(Pack::displayName));
		result.addAll(userAdded);
		return result;
	}

	/* ------------------------------ selection ------------------------------- */

	/** The bralalix.lang system property, trimmed, or null when unset or blank. */
	static String systemLanguage()
	{
		String override = System.getProperty(LANG_PROPERTY);
		return override == null || override.isBlank() ? null : override.trim();
	}

	/** The persisted language pick, or null when none was stored or it cannot be read. */
	public static String selectedLanguage()
	{
		try
		{
			Path file = packDirectory().resolve(SELECTED_FILE);
			if (!Files.exists(file))
			{
				return null;
			}
			// Read as UTF-8; the trim drops a trailing newline.
			String pick = Files.readString(file).trim();
			return pick.isEmpty() ? null : pick;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Whether a language pick has been persisted. */
	public static boolean hasSelectedLanguage()
	{
		return selectedLanguage() != null;
	}

	/**
	 * The language to render in: the system override if set, else the
	 * persisted pick if any, else English ("en").
	 */
	public static String resolveLanguage()
	{
		String system = systemLanguage();
		if (system != null)
		{
			return system;
		}
		String selected = selectedLanguage();
		return selected == null ? "en" : selected;
	}

	/** Persists the language pick. Best-effort persistence. */
	public static void selectLanguage(String choice)
	{
		try
		{
			Files.createDirectories(packDirectory());
			// The choice is stored as given, without validation. If the write fails, the pick is
			// simply not remembered.
			Files.writeString(packDirectory().resolve(SELECTED_FILE), choice);
		}
		catch (IOException e)
		{
			// Best-effort: a write failure is ignored.
		}
	}

	/* ------------------------------ activation ------------------------------ */

	/**
	 * Activates the language to render in: the {@code bralalix.lang} override
	 * first, then the persisted pick, then {@link #defaultLanguage()}. When no
	 * pack is found for it, English is activated. Returns the activated tag.
	 */
	public static String applyLanguage()
	{
		String tag = systemLanguage();
		if (tag == null)
		{
			tag = selectedLanguage();
		}
		if (tag == null)
		{
			tag = defaultLanguage();
		}
		// "en" never looks up a pack. Any tag without a usable pack, for example a mistyped
		// bralalix.lang, falls back to English rather than failing.
		if (!"en".equals(tag))
		{
			Properties best = loadBestPack(tag);
			if (best != null)
			{
				// pack.name is non-null because both the bundled scan and validatePack require it.
				Messages.setLanguage(tag, getTrimmed(best, "pack.name"), best);
				return tag;
			}
		}
		Messages.reset();
		return "en";
	}

	/**
	 * The preselected language tag: the display locale's language when a pack
	 * for it is available, otherwise English — mirroring what
	 * {@link #applyLanguage()} activates when no language has been chosen.
	 */
	public static String defaultLanguage()
	{
		String lang = displayLanguage();
		// Only the language part of the display locale is used, so de_AT resolves to "de".
		return loadBestPack(lang) != null ? lang : "en";
	}

	/**
	 * Whether a language must be chosen: no override and no persisted pick,
	 * and the display locale's language is neither English nor available as
	 * a pack.
	 */
	public static boolean needsPack()
	{
		if (systemLanguage() != null || hasSelectedLanguage())
		{
			return false;
		}
		String lang = displayLanguage();
		return !"en".equals(lang) && loadBestPack(lang) == null;
	}

	/** The display locale's language code, or "en" when it has none. */
	public static String displayLanguage()
	{
		String lang = Locale.getDefault(Locale.Category.DISPLAY).getLanguage();
		// The language is empty for locales such as Locale.ROOT, and that case maps to "en".
		return lang == null || lang.isEmpty() ? "en" : lang;
	}

	/* --------------------------- pack validation ---------------------------- */

	/**
	 * Parses a pack file and checks the fixed format against the reference
	 * (English) bundle. Pure: reads the file, touches nothing else.
	 *
	 * @throws PackException when the file is not a valid BralaLix language pack
	 * @throws IOException when the file cannot be read at all
	 */
	public static Properties validatePack(Path file) throws PackException, IOException
	{
		// A missing file or a directory is reported as PackException, not IOException;
		// loadBestPack relies on this when a language has no user file.
		if (file == null || !Files.isRegularFile(file))
		{
			throw new PackException("not a file", null);
		}
		Properties props;
		try
		{
			props = Messages.loadFromPath(file);
		}
		catch (IllegalArgumentException e)
		{
			throw new PackException("not a properties file", null);
		}

		String app = getTrimmed(props, "pack.app");
		String lang = getTrimmed(props, "pack.lang");
		String name = getTrimmed(props, "pack.name");
		if (app == null || lang == null || name == null)
		{
			throw new PackException("missing pack.app / pack.lang / pack.name", null);
		}
		if (!app.equals(Messages.APP_NAME))
		{
			// The foreign pack.app value travels in the exception so that a caller can name the
			// other application.
			throw new PackException("pack is for " + app, app);
		}
		if (!LANG_CODE_PATTERN.matcher(lang).matches())
		{
			throw new PackException("bad language code: " + lang, null);
		}

		// Metadata keys and keys unknown to English do not count. A pack sharing only 19 keys with
		// English is rejected, whatever else it contains.
		var english = Messages.copyDefaults();
		int shared = 0;
		for (String key : props.stringPropertyNames())
		{
			if (key.startsWith("pack."))
			{
				continue;
			}
			if (english.containsKey(key))
			{
				shared++;
			}
		}
		if (shared < MIN_SHARED_KEYS)
		{
			throw new PackException("too few BralaLix strings", null);
		}

		return props;
	}

	/** Thrown when a file is not a valid pack; {@link #getLang()} holds the pack's pack.app value when it is for another app. */
	public static final class PackException extends Exception
	{
		private final String lang;

		PackException(String message, String lang)
		{
			super(message);
			this.lang = lang;
		}

		public String getLang()
		{
			return lang;
		}
	}

	/**
	 * Validates and copies a pack into the pack directory. Never touches the
	 * live Messages here.
	 *
	 * @throws PackException when the file is not a valid BralaLix language pack
	 * @throws IOException when the file cannot be installed
	 */
	public static Pack installPack(Path source) throws PackException, IOException
	{
		Properties props = validatePack(source);
		String lang = getTrimmed(props, "pack.lang");
		Path dir = packDirectory();
		Files.createDirectories(dir);
		// The target name comes from pack.lang, not from the source file name, so reinstalling a
		// language replaces its previous file.
		Path target = dir.resolve(lang + PACK_EXTENSION);
		// Copies the same file that was just validated, byte for byte.
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		return new Pack(lang, getTrimmed(props, "pack.name"), target, cachedPacks().containsKey(lang));
	}

	/* --------------------- language specific pack loading ------------------- */

	/**
	 * The pack to use for {@code lang}, or null for English or when none
	 * exists. A user-installed file replaces a bundled pack only when its
	 * version is higher.
	 */
	public static Properties loadBestPack(String lang)
	{
		if (lang == null || "en".equals(lang))
		{
			return null;
		}
		Properties bundled = cachedPacks().get(lang);
		Properties installed = null;
		try
		{
			// Only the file named <lang>.lang is consulted here, even though listPackFiles offers
			// valid packs under any file name.
			installed = validatePack(packDirectory().resolve(lang + PACK_EXTENSION));
		}
		catch (PackException | IOException e)
		{
			// No valid user-installed pack for this language.
		}
		if (installed == null)
		{
			return bundled;
		}
		if (bundled == null)
		{
			return installed;
		}
		// Ties keep the bundled pack: installed "1.0" against bundled "1" compares equal, so the
		// bundled pack wins. Installed "1.1" against "1" wins.
		return compareVersions(getTrimmed(installed, "pack.version"),
				getTrimmed(bundled, "pack.version")) > 0 ? installed : bundled;
	}

	/**
	 * Compares dot-separated numeric versions ("1.1" > "1" > "0.9") segment by
	 * segment. Non-numeric or missing segments compare as 0.
	 */
	static int compareVersions(String a, String b)
	{
		// A blank version splits to [""], which compares as 0. "2.x" reads as 2.0.
		String[] as = a == null ? new String[0] : a.trim().split("\\.");
		String[] bs = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++)
		{
			// The comparison is numeric, not lexical: "1.10" is greater than "1.9".
			int c = Integer.compare(versionPart(as, i), versionPart(bs, i));
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index)
	{
		if (index >= parts.length)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(parts[index].trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** Whether the active language names a site with more languages ({@code lang.site}). */
	public static boolean siteAvailable()
	{
		return Messages.hasKey("lang.site");
	}

	/** The language's display name: "English" for built-in English, else the pack's (falling back to the tag). */
	public static String displayName(String lang)
	{
		if ("en".equals(lang))
		{
			return ENGLISH.displayName();
		}
		Properties pack = loadBestPack(lang);
		String name = pack == null ? null : getTrimmed(pack, "pack.name");
		return name == null ? lang : name;
	}

	/**
	 * Resolves one key in {@code lang}'s pack without activating it. Falls
	 * back to the built-in English, then to the key itself.
	 */
	public static String translate(String lang, String key, Object... args)
	{
		Properties pack = loadBestPack(lang);
		if (pack != null)
		{
			String pattern = pack.getProperty(key);
			if (pattern != null)
			{
				return Messages.format(pattern, args);
			}
		}
		// The English bundle is copied on every call that reaches this fallback.
		return Messages.format(Messages.copyDefaults().getProperty(key, key), args);
	}

	/* -------------------------- bundled pack scan --------------------------- */

	/**
	 * The bundled packs, cached for the life of the JVM. Scans the on-disk
	 * {@code packs/} directory when the bundle is loaded from the file system,
	 * and the jar entries when it is loaded from a jar.
	 */
	private static Map<String, Properties> cachedPacks()
	{
		Map<String, Properties> cache = packCache;
		if (cache == null)
		{
			cache = scanPacks();
			packCache = cache;
		}
		return cache;
	}

	private static Map<String, Properties> scanPacks()
	{
		var found = new LinkedHashMap<String, Properties>();

		// Bundled packs sit in a packs/ folder beside the English bundle.
		String prefix = Messages.class.getPackageName().replace('.', '/') + "/"
				+ PACKS_DIR + "/";
		try
		{
			URL bundleUrl = Messages.class.getResource(Messages.BUNDLE_PATH);
			if (bundleUrl == null)
			{
				return found;
			}
			var entries = new ArrayList<String>();
			if ("jar".equals(bundleUrl.getProtocol()))
			{
				var connection = (JarURLConnection) bundleUrl.openConnection();
				// Without caches this connection gets its own JarFile, so closing it below cannot
				// close a jar shared with class loading.
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile())
				{
					for (var e = jar.entries(); e.hasMoreElements();)
					{
						String name = e.nextElement().getName();
						if (name.startsWith(prefix) && name.endsWith(PACK_EXTENSION))
						{
							// The leading "/" makes getResourceAsStream resolve from the classpath
							// root instead of relative to Messages' package.
							entries.add("/" + name);
						}
					}
				}
			}
			else if ("file".equals(bundleUrl.getProtocol()))
			{
				// Goes through toURI so that percent-encoded characters such as spaces resolve
				// correctly. The result is the packs directory beside messages.properties.
				Path packsDir = Path.of(bundleUrl.toURI())
						.resolveSibling(PACKS_DIR);
				if (Files.isDirectory(packsDir))
				{
					try (Stream<Path> files = Files.list(packsDir))
					{
						for (Path file : files.sorted().toList())
						{
							if (file.getFileName().toString().endsWith(PACK_EXTENSION))
							{
								// The path is rebuilt as a classpath resource name, so the loop
								// below reads both cases the same way.
								entries.add("/" + prefix + file.getFileName());
							}
						}
					}
				}
			}

			for (String entry : entries)
			{
				try (InputStream in = Messages.class.getResourceAsStream(entry))
				{
					if (in == null)
					{
						continue;
					}
					Properties props = Messages.loadFromReader(
							new InputStreamReader(in, StandardCharsets.UTF_8));
					String app = getTrimmed(props, "pack.app");
					String lang = getTrimmed(props, "pack.lang");
					// Bundled packs are checked for metadata only; the MIN_SHARED_KEYS rule does
					// not apply to them.
					if (!Messages.APP_NAME.equals(app) || lang == null
							|| !LANG_CODE_PATTERN.matcher(lang).matches()
							|| getTrimmed(props, "pack.name") == null)
					{
						continue;
					}
					// If two entries share a language, the later one replaces the earlier.
					found.put(lang, props);
				}
			}
		}
		catch (Exception e)
		{
			// An unreadable pack scan degrades to "no bundled languages".
		}

		var ordered = new LinkedHashMap<String, Properties>();
		// FALLBACK_LANGS come first in their listed order, then the remaining languages
		// alphabetically by code. Packs read before a scan failure are still kept.
		for (String lang : FALLBACK_LANGS)
		{
			if (found.containsKey(lang))
			{
				ordered.put(lang, found.get(lang));
			}
		}
		found.keySet().stream().sorted()
				.filter(lang -> !ordered.containsKey(lang))
				.forEach(lang -> ordered.put(lang, found.get(lang)));
		return ordered;
	}

	private static String getTrimmed(Properties props, String key)
	{
		String value = props.getProperty(key);
		if (value == null)
		{
			return null;
		}
		value = value.trim();
		// A blank value is treated the same as a missing one.
		return value.isEmpty() ? null : value;
	}
}
