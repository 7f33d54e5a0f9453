/*
 * Shows the rows of table 2200 in a JTable, with columns taken from value indices 5, 7 and 6 and
 * headers from the text bundle. The model reads only a private snapshot list. refreshTabelle
 * replaces that snapshot on the event thread, fires a full data change and reselects a given row.
 */
package dravirel.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import tmtemplate.Controller;
import tmtemplate.databox.DataboxZeile;

/** Tabelle der Rezepte (Tabelle 2200): Bezeichnung, Kategorie, LANG-ID. */
public class RezeTablePanel extends JPanel {

	/**
	 * Value indices into each DataboxZeile, paired by position with the header keys in titel, so
	 * both arrays must keep the same length.
	 */
	private static final int[] spalten = {5, 7, 6};
	private static final String[] titel = {"spalte_bezeichnung", "spalte_kategorie", "spalte_lang_id"};

	private Controller c_;
	private List zeilen = new ArrayList();
	private JTable tabelle;

	private AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return zeilen.size();
		}

		public int getColumnCount() {
			return spalten.length;
		}

		public String getColumnName(int col) {
			return c_.s(titel[col]);
		}

		public Object getValueAt(int row, int col) {
			return ((DataboxZeile) zeilen.get(row)).get(spalten[col]);
		}
	};

	public RezeTablePanel(Controller c) {
		super(new BorderLayout());
		c_ = c;
		tabelle = new JTable(model);
		add(new JScrollPane(tabelle), BorderLayout.CENTER);
		refreshTabelle(null);
	}

	/** Lädt die Zeilen im Event-Thread neu und wählt auswahl aus, wenn nicht null. */
	public void refreshTabelle(final DataboxZeile auswahl) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The list is copied, so rows added to the cached Databox table appear only after
				// the next refresh, not in the middle of painting.
				zeilen = new ArrayList(c_.getData().getTabelle(2200, 0).getZeilen());
				model.fireTableDataChanged();
				// DataboxZeile does not override equals, so only the very same row object is
				// found; null or a row from another Databox selects nothing.
				int i = zeilen.indexOf(auswahl);
				if (i >= 0) {
					tabelle.setRowSelectionInterval(i, i);
				}
			}
		});
	}

}
