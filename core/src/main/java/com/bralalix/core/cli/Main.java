/*
 * Dispatches the first command-line argument to one of four handlers: merging export sources into
 * an output folder, generating a key pair, signing a license token or verifying one. Each handler
 * checks its own argument count, prints its own usage line when too few are given, and writes all
 * results to standard output. No state is shared between handlers.
 */
package com.bralalix.core.cli;

import com.bralalix.core.archive.ArchiveScanner;
import com.bralalix.core.license.LicenseManager;
import com.bralalix.core.license.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * Small developer CLI: merging chat exports into a local archive and the
 * license-key administration tools.
 */
public final class Main
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			printUsage();
			return;
		}
		// Any unknown verb falls through to the general usage text.
		switch (args[0])
		{
			case "import" -> runImport(args);
			case "license-keygen" -> runKeygen(args);
			case "license-sign" -> runSign(args);
			case "license-verify" -> runVerify(args);
			default -> printUsage();
		}
	}

	private static void runImport(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.out.println("usage: import <output-dir> <source> [source...]");
			return;
		}
		// args[0] is the verb and args[1] the output directory, so sources start at index 2;
		// "import out a b" gives sources [a, b].
		var sources = Arrays.stream(args).skip(2).map(Path::of).toList();
		// Each progress line the scanner hands back is printed as it arrives.
		var summary = new ArchiveScanner()
				.scan(sources, Path.of(args[1]), System.out::println);
		System.out.printf("%nDONE: read %d source(s), %d messages seen, %d added, %d duplicates, %d conversation(s), %d error(s)%n",
				summary.sourcesRead(), summary.messagesSeen(), summary.added(), summary.duplicates(),
				summary.conversations(), summary.errors());
		System.out.println("archive: " + Path.of(args[1]).toAbsolutePath());
	}

	private static void runKeygen(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("usage: license-keygen <private-key-out-file>");
			return;
		}
		KeyPair kp = LicenseManager.generateKeyPair();
		Base64.Encoder enc = Base64.getEncoder();
		var privateOut = Path.of(args[1]);
		// The absolute form gives a bare file name like "key.txt" a parent (the working directory)
		// to create, so the write below has a folder to land in.
		Files.createDirectories(privateOut.toAbsolutePath().getParent());
		// Only the private half goes to disk; the public half is printed below for embedding.
		Files.writeString(privateOut, enc.encodeToString(kp.getPrivate().getEncoded()));
		System.out.println("PRIVATE key written to " + privateOut
				+ " - guard it; it mints licenses.");
		System.out.println("PUBLIC key (embed in LicenseManager.PUBLIC_KEY_B64):");
		System.out.println(enc.encodeToString(kp.getPublic().getEncoded()));
	}

	private static void runSign(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.out.println("usage: license-sign <private-key-file> <email> <edition> [issued] [entitlement]");
			System.out.println("  entitlement: a bare major version, or CODE:ver,CODE:ver (e.g. CHT:1,EML:2)");
			return;
		}
		// Trimming drops a trailing newline from the key file, which the Base64 decoder would
		// otherwise reject.
		byte[] privateKey = Base64.getDecoder().decode(
				Files.readString(Path.of(args[1])).trim());
		// Without an issued date today's local date is used as yyyy-MM-dd; without an entitlement
		// the default is major version "1".
		String issued = args.length > 4 ? args[4]
				: new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String entitlement = args.length > 5 ? args[5] : "1";

		final String token;
		// A colon or comma selects the per-product form, so "CHT:1" and "1,2" go to
		// parseProductSpec while "2" is parsed as a bare version.
		if (entitlement.contains(":") || entitlement.contains(","))
		{
			// Per-product: "CHT:1,EML:2".
			var products = LicenseManager.parseProductSpec(entitlement);
			token = LicenseManager.issueWithProducts(args[2], args[3], issued, products, privateKey);
		}
		else
		{
			// Bare major version.
			int version = Integer.parseInt(entitlement);
			token = LicenseManager.issueWithVersion(args[2], args[3], issued, version, privateKey);
		}
		System.out.println(token);
	}

	private static void runVerify(String[] args)
	{
		if (args.length < 2)
		{
			System.out.println("usage: license-verify <license-string>");
			return;
		}
		try
		{
			// Any exception from verifying or from formatting the result is reported as INVALID
			// with its message.
			var license = new LicenseManager().verify(args[1]);
			// Each product entry becomes its display name plus its version, so a value of 2 reads
			// "(up to v2)".
			String unlocks = license.products().entrySet().stream()
					.map(e -> Product.displayNameFor(e.getKey())
							+ " (up to v" + e.getValue() + ")")
					.collect(Collectors.joining(", "));
			System.out.println("VALID: " + license.email()
					+ " (" + license.edition() + ", issued " + license.issued() + ")");
			System.out.println("  unlocks: " + unlocks);
		}
		catch (Exception e)
		{
			System.out.println("INVALID: " + e.getMessage());
		}
	}

	private static void printUsage()
	{
		System.out.println("bralalix-core developer CLI\n"
				+ "  import <output-dir> <source> [source...]   merge chat exports into a local archive\n"
				+ "  license-keygen / license-sign / license-verify");
	}
}
