/*
 * Keeps the program's data as plain files in one folder and caches each table in memory after its
 * first read. Reads go through getTabelle. add and updateTabelle rewrite the whole table file from
 * the cache, and settings are rewritten on every set. Every public method is synchronized on the
 * instance, so calls from the update thread and the event thread on one Databox run one after
 * another.
 */
package tmtemplate.databox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Lokale DB in einem Ordner: Tabelle N ist die Datei N.txt (UTF-8, eine Zeile je Datensatz,
 * Werte durch Tab getrennt), die DB-Einstellungen stehen in einstellungen.properties.
 * Eine Tabelle wird beim ersten Zugriff gelesen und bleibt im Speicher.
 */
public class Databox {

	private File ordner;
	/**
	 * Maps a table number (autoboxed Integer) to its DataboxTabelle; entries are never removed, so
	 * later edits to the file on disk are not seen by this instance.
	 */
	private Map tabellen = new HashMap();
	private Properties einstellungen = new Properties();

	public Databox(File ordner) throws IOException {
		this.ordner = ordner;
		// Creates the folder when it is missing, so a new folder name simply starts an empty
		// database.
		ordner.mkdirs();
		File datei = getEinstellungenDatei();
		if (datei.exists()) {
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(datei), StandardCharsets.UTF_8)) {
				einstellungen.load(in);
			}
		}
	}

	/**
	 * modus is not read. Every call returns the same cached object, so all callers share its row
	 * list.
	 */
	public synchronized DataboxTabelle getTabelle(int tabelle, int modus) {
		DataboxTabelle t = (DataboxTabelle) tabellen.get(tabelle);
		if (t == null) {
			t = new DataboxTabelle();
			File datei = new File(ordner, tabelle + ".txt");
			if (datei.exists()) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(datei), StandardCharsets.UTF_8))) {
					String zeile;
					while ((zeile = in.readLine()) != null) {
						DataboxZeile row = new DataboxZeile();
						// Limit -1 keeps trailing empty fields, so "a\t\t" yields three values and
						// the row width survives a write and read.
						String[] werte = zeile.split("\t", -1);
						for (int i = 0; i < werte.length; i++) {
							row.set(i, unescape(werte[i]));
						}
						t.getZeilen().add(row);
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			// A missing file is cached as an empty table, so the first add creates the file.
			tabellen.put(tabelle, t);
		}
		return t;
	}

	/** Hängt die Zeile an und schreibt die Tabelle. */
	public synchronized void add(int tabelle, DataboxZeile zeile) {
		// Loading through getTabelle first makes sure existing rows are written back along with
		// the new one and are not replaced by it.
		getTabelle(tabelle, 0).getZeilen().add(zeile);
		schreiben(tabelle);
	}

	/** Schreibt die Tabelle, zu der die geänderte Zeile gehört. */
	public synchronized void updateTabelle(int tabelle, DataboxZeile zeile) {
		// The row is not read; callers change it in place in the cached list, and this only
		// persists the whole table.
		schreiben(tabelle);
	}

	/** DB-Einstellung, "" wenn nicht gesetzt. */
	public synchronized String getEinstellung(String name) {
		return einstellungen.getProperty(name, "");
	}

	public synchronized void setEinstellung(String name, String wert) {
		einstellungen.setProperty(name, wert);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(getEinstellungenDatei()), StandardCharsets.UTF_8)) {
			einstellungen.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private File getEinstellungenDatei() {
		return new File(ordner, "einstellungen.properties");
	}

	private void schreiben(int tabelle) {
		StringBuilder text = new StringBuilder();
		// Each row writes exactly its own number of values; a row with no values becomes an empty
		// line, which is read back as one empty value.
		for (Iterator it = getTabelle(tabelle, 0).getZeilen().iterator(); it.hasNext();) {
			DataboxZeile row = (DataboxZeile) it.next();
			for (int i = 0; i < row.getWerteSize(); i++) {
				text.append(i > 0 ? "\t" : "").append(escape(row.get(i)));
			}
			text.append('\n');
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(ordner, tabelle + ".txt")), StandardCharsets.UTF_8)) {
			out.write(text.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Backslashes are doubled first, or the backslashes added for tab and line breaks would be
	 * doubled again; a, tab, backslash, n is stored as a, backslash, t, backslash, backslash, n.
	 */
	private static String escape(String wert) {
		return wert.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Reverses escape from left to right, taking each backslash together with the next character;
	 * any other escaped character stays itself, and a lone backslash at the end is kept.
	 */
	private static String unescape(String wert) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < wert.length(); i++) {
			char ch = wert.charAt(i);
			if (ch == '\\' && i + 1 < wert.length()) {
				ch = wert.charAt(++i);
				ch = (ch == 't') ? '\t' : (ch == 'r') ? '\r' : (ch == 'n') ? '\n' : ch;
			}
			sb.append(ch);
		}
		return sb.toString();
	}

}
