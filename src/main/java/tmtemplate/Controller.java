/*
 * Shared hub passed to every part of the program. It gives access to the Databox and its settings,
 * holds the main window once it is set, and looks up UI texts from the bundle. Errors are logged
 * and then shown in a dialog owned by that window.
 */
package tmtemplate;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import tmtemplate.databox.Databox;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.tmUtils.TmLog;

/** Verbindet lokale DB, Hauptfenster und Texte (Bundle "texte" in den Ressourcen). */
public class Controller {

	private Databox data;
	private JFrame gui;
	/**
	 * The bundle is loaded when the controller is built, so a missing texte bundle makes the
	 * constructor throw a MissingResourceException.
	 */
	private ResourceBundle texte = ResourceBundle.getBundle("texte");

	public Controller(Databox data) {
		this.data = data;
	}

	public Databox getData() {
		return data;
	}

	public DataboxZeile newDto() {
		return new DataboxZeile();
	}

	public String getDBEinstellung(String name) {
		return data.getEinstellung(name);
	}

	public void setDBEinstellung(String name, String wert) {
		data.setEinstellung(name, wert);
	}

	/** Eingestellte Sprache (DB-Einstellung "lang"). */
	public String getLang() {
		return getDBEinstellung("lang");
	}

	public JFrame getGui() {
		return gui;
	}

	public void setGui(JFrame gui) {
		this.gui = gui;
	}

	public String s(String key) {
		return texte.getString(key);
	}

	/** Meldet einen Fehler; die Meldung wird im Event-Thread angezeigt, der Aufrufer wartet nicht. */
	public void showFehler() {
		TmLog.log(s("fehler"));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If gui is still null, JOptionPane uses its default frame as the owner.
				JOptionPane.showMessageDialog(gui, s("fehler"), s("programm_titel"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

}
