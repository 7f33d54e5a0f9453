package dravirel.sync;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import dravirel.RezeAppController;

import tmtemplate.databox.DataboxZeile;
import tmtemplate.tmUtils.TmLog;

/**
 * Einmalige Berichtigung doppelt UTF-8-kodierter Daten ("Mojibake", z.B. "KÃ¼he" statt
 * "Kühe") in den lokalen Tabellen.
 *
 * Reparatur für einen solchen Wert: jedes Zeichen wird zu einem WIN1252-Byte
 * zurückverwandelt und das resultierende Byte-Array als UTF-8 gelesen.
 *
 * Untersuchte Tabellen: 2200, 2201, 2202, 2203, 2204, 2210, 2211, 2212, 2220, 2221, 2222 -
 * jeweils alle Spalten.
 *
 * Läuft nur einmal pro DB (DB-Einstellung "reze_zs_rep").
 */
public class CharsetRepair {

	private static final List repairTableIds = Arrays.asList(
			2200, 2201, 2202, 2203, 2204, 2210, 2211, 2212, 2220, 2221, 2222);

	private static final Charset windows1252 = Charset.forName("windows-1252");

	/** Führt die Reparatur einmalig pro DB durch und setzt danach die Einstellung "reze_zs_rep" auf "1". */
	public static void repairCharset(RezeAppController c) {
		try {
			// Once the flag is "1", the tables are never scanned again.
			if ("1".equals(c.getDBEinstellung("reze_zs_rep"))) {
				return;
			}
			int rowsChanged = 0;
			int valuesChanged = 0;
			for (Iterator it = repairTableIds.iterator(); it.hasNext();) {
				int tableId = ((Integer) it.next()).intValue();
				try {
					List<DataboxZeile> zeilen = (List<DataboxZeile>) c.getData().getTabelle(tableId, 0).getZeilenForUpdate();
					for (DataboxZeile row : zeilen) {
						boolean rowChanged = false;
						for (int i = 0; i < row.getWerteSize(); i++) {
							String fixed = fixMojibake(row.get(i));
							if (fixed != null) {
								row.set(i, fixed);
								rowChanged = true;
								valuesChanged++;
							}
						}
						if (rowChanged) {
							c.getData().updateTabelle(tableId, row);
							rowsChanged++;
						}
					}
				} catch (Exception e) {
					// nur im Log notieren, andere Tabellen sollen weiter laufen
					TmLog.log("ZeichensatzReparatur Tabelle " + tableId + ": " + e);
				}
			}
			// Set even when a table failed with an exception, so that table is not retried.
			c.setDBEinstellung("reze_zs_rep", "1");
			TmLog.log("ZeichensatzReparatur: " + valuesChanged + " Werte in " + rowsChanged + " Zeilen berichtigt.");
		} catch (Exception e) {
			TmLog.log("ZeichensatzReparatur: " + e);
		}
	}

	/**
	 * Liefert die reparierte Zeichenkette oder null, wenn keine Reparatur nötig oder möglich ist.
	 *
	 * Das Ergebnis muss ohne Replacement-Zeichen dekodierbar sein, sich von der Eingabe
	 * unterscheiden und mindestens ein Nicht-ASCII-Zeichen enthalten.
	 */
	static String fixMojibake(String s) {
		// Fewer than two characters cannot hold a marker pair.
		if (s == null || s.length() < 2) {
			return null;
		}
		// Marker: 0xC2/0xC3/0xD0/0xD1 als Zeichen, gefolgt von einem Zeichen, dessen WIN1252-Byte 0x80-0xBF ist
		boolean suspicious = false;
		for (int i = 0; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			char n = s.charAt(i + 1);
			// z.B. 'Ä' = C3 84: 0x84 steht als '„' (0x201E) da
			if (n > 0xFF && windows1252.newEncoder().canEncode(n)) {
				n = (char) (String.valueOf(n).getBytes(windows1252)[0] & 0xFF);
			}
			if ((c == '\u00C3' && n >= 0x80 && n <= 0xBF)
					|| (c == '\u00C2' && n >= 0x80 && n <= 0xBF)
					|| ((c == '\u00D0' || c == '\u00D1') && n >= 0x80 && n <= 0xBF)) {
				suspicious = true;
				break;
			}
		}
		if (!suspicious) {
			return null;
		}
		// Zurückverwandeln: Zeichen ≤ 0xFF werden direkt als Byte übernommen.
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch <= 0xFF) {
				bytes[i] = (byte) ch;
			} else {
				// z.B. '€' 0x20AC: muss in WIN1252 darstellbar sein,
				// sonst ist es kein reiner Mojibake.
				if (!windows1252.newEncoder().canEncode(ch)) {
					return null;
				}
				// windows-1252 is a single-byte charset, so after the canEncode check this yields
				// exactly one byte.
				bytes[i] = String.valueOf(ch).getBytes(windows1252)[0];
			}
		}
		String fixed = new String(bytes, StandardCharsets.UTF_8);
		// A replacement character means the bytes were not valid UTF-8, so the value is left
		// unchanged.
		if (fixed.indexOf('\uFFFD') >= 0 || fixed.equals(s)) {
			return null;
		}
		// Ergebnis muss mindestens ein Nicht-ASCII-Zeichen enthalten
		for (int i = 0; i < fixed.length(); i++) {
			if (fixed.charAt(i) > 0x7F) {
				return fixed;
			}
		}
		return null;
	}

}
