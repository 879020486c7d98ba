/*
 * Prints the display locale's language code, or "en" when it has none.
 */
package com.bralalix.core.i18n;

public final class LanguagePrinter
{

	private LanguagePrinter()
	{
	}

	public static void printLanguage(final String[] args)
	{
		System.out.println(LanguagePacks.displayLanguage());
	}
}
