/*
 * Small helpers for the recipe server: one cuts a tag's text out of a response, and the others
 * read per-language licence strings from the DB settings.
 */
package dravirel.sync;

import tmtemplate.Controller;

/** Hilfen für die Antworten und Parameter des Rezept-Servers. */
public class HttpUtil {

	/** Text zwischen dem ersten &lt;tag&gt; und dem &lt;/tag&gt; danach, "" wenn eins fehlt. */
	public static String getTagContent(String text, String tag) {
		int start = text.indexOf("<" + tag + ">");
		if (start < 0) {
			return "";
		}
		// Skips '<', the tag name and '>'. For tag "name" in "x<name>Kuchen</name>", start goes
		// from 1 to 7, the end is found at 13, and the result is "Kuchen".
		start += tag.length() + 2;
		int ende = text.indexOf("</" + tag + ">", start);
		return (ende < 0) ? "" : text.substring(start, ende);
	}

	/** Rezept-Lizenz einer Sprache: DB-Einstellung "reze_lizenz_&lt;lang&gt;". */
	public static String getRecipeLicence(Controller c, String lang) {
		return c.getDBEinstellung("reze_lizenz_" + lang);
	}

	/** Kommentar-Lizenz einer Sprache: DB-Einstellung "reze_kommentar_lizenz_&lt;lang&gt;". */
	public static String getCommentLicence(Controller c, String lang) {
		return c.getDBEinstellung("reze_kommentar_lizenz_" + lang);
	}

}
