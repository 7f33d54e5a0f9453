/*
 * Holds one record as a growable list of strings indexed by column position, with no fixed width;
 * for example set(3, "x") on an empty row leaves four values, the first three empty.
 */
package tmtemplate.databox;

import java.util.ArrayList;
import java.util.List;

/** Eine Zeile einer Tabelle: Werte als Strings. */
public class DataboxZeile {

	private List werte = new ArrayList();

	/** Wert an Index i, "" hinter dem Ende. */
	public String get(int i) {
		return (i < werte.size()) ? (String) werte.get(i) : "";
	}

	/** Setzt den Wert an Index i und füllt bis dahin mit "" auf. */
	public void set(int i, String wert) {
		while (werte.size() <= i) {
			werte.add("");
		}
		werte.set(i, wert);
	}

	public int getWerteSize() {
		return werte.size();
	}

}
