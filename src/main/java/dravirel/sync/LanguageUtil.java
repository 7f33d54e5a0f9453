package dravirel.sync;

import java.util.ArrayList;
import java.util.List;

import tmtemplate.Controller;

/**
 * Central place for the recipe languages this app works with.
 *
 * Ids of the form '<lang>-<id>' can be split with
 * {@link #getLangPrefix(String)} / {@link #getIdSuffix(String)}.
 */
public class LanguageUtil {

	/** The configured language, trimmed and lowercased; "en" if none is set. */
	public static String getLanguage(Controller c) {
		String lang = c.getLang();
		// A null or blank value falls back to "en", and " DE " becomes "de".
		return (lang == null || lang.trim().isEmpty()) ? "en" : lang.trim().toLowerCase();
	}

	/** Languages to synchronise - currently only the configured language. */
	public static List getLanguageList(Controller c) {
		List languages = new ArrayList();
		// Always a single language, so the progress total in startUpdate is 4.
		languages.add(getLanguage(c));
		return languages;
	}

	/** '<lang>' part of a '<lang>-<id>' string, lowercased. Empty if the string has no such prefix. */
	public static String getLangPrefix(String stringIdWithPrefix) {
		if (stringIdWithPrefix == null) return "";
		int i = stringIdWithPrefix.indexOf('-');
		// prefixes shorter than 2 characters and ids without '-' give ""
		return (i >= 2) ? stringIdWithPrefix.substring(0, i).toLowerCase() : "";
	}

	/** '<id>' part of a '<lang>-<id>' string (the first '-' separates). Empty if no well-formed prefix exists. */
	public static String getIdSuffix(String stringIdWithPrefix) {
		if (stringIdWithPrefix == null) return "";
		int i = stringIdWithPrefix.indexOf('-');
		// Example: "de-17-x" gives "17-x", while "x-5" and "17" give "".
		return (i >= 2) ? stringIdWithPrefix.substring(i + 1) : "";
	}

}
