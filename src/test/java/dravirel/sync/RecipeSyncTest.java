/*
 * Runs the recipe update end to end against a local HTTP server, started as a separate Java
 * process from stubs/RezeServer.java with the data in stubs/daten. It checks both the shown table
 * and the rows stored in each table file. A second test points the settings at a closed port and
 * expects an error dialog and no stored rows.
 */
package dravirel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dravirel.RezeAppController;
import dravirel.gui.RezeGui;

import tmtemplate.databox.Databox;
import tmtemplate.databox.DataboxZeile;
import tmtemplate.gui.standard.wait.TmDialogProgress;

public class RecipeSyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binding to port 0 lets the OS choose a free port, which is released again when the socket
	 * closes.
	 */
	private static int freierPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private RezeAppController controller(int port) throws Exception {
		RezeAppController c = new RezeAppController(new Databox(tmp.getRoot()));
		c.setDBEinstellung("lang", "de");
		c.setDBEinstellung("reze_server", "http://127.0.0.1:" + port + "/");
		return c;
	}

	/**
	 * A new Databox reads the files fresh each time, so the counts reflect what was written to
	 * disk and not the cache of the controller's Databox.
	 */
	private static List zeilen(File db, int tabelle) throws Exception {
		return new Databox(db).getTabelle(tabelle, 0).getZeilen();
	}

	@Test(timeout = 120000)
	public void downloadsFromStubTwice() throws Exception {
		int port = freierPort();
		String java = System.getProperty("java.home") + "/bin/java";
		// The server's output is discarded, so it cannot block on a full output pipe.
		Process stub = new ProcessBuilder(java, "stubs/RezeServer.java", "" + port, "stubs/daten").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Polls every 200 ms until the server accepts a connection; the test timeout limits
			// how long this can go on.
			while (true) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			final RezeAppController c = controller(port);
			RezeGui gui = new RezeGui(c);
			c.setGui(gui);
			File db = tmp.getRoot();

			// A second run must give the same row counts, so a repeated update replaces data and
			// does not add duplicates.
			for (int lauf = 1; lauf <= 2; lauf++) {
				// wie die Schaltfläche: im Event-Thread; kehrt zurück, wenn sich der Dialog geschlossen hat
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						new RecipeSync(c).startUpdate(1, 1);
					}
				});
				// Reaches the JTable through the panel's first child, the scroll pane that
				// RezeTablePanel adds in its constructor.
				JTable tabelle = (JTable) ((JScrollPane) gui.getTablePanel().getComponent(0)).getViewport().getView();
				assertEquals(3, tabelle.getRowCount());
				assertEquals("Käsespätzle", tabelle.getValueAt(0, 0));
				assertEquals("DE-1", tabelle.getValueAt(0, 2));

				assertEquals(3, zeilen(db, 2200).size());
				assertEquals(7, zeilen(db, 2210).size());
				assertEquals(5, zeilen(db, 2211).size());
				assertEquals(3, zeilen(db, 2201).size());
				assertEquals(6, zeilen(db, 2220).size());
				assertEquals("Teigwaren", ((DataboxZeile) zeilen(db, 2220).get(0)).get(2));
				assertEquals(7, zeilen(db, 2221).size());
				assertEquals(7, zeilen(db, 2222).size());
				// der Kommentar zum unbekannten Rezept 99 fehlt
				List kommentare = zeilen(db, 2212);
				assertEquals(2, kommentare.size());
				DataboxZeile k = (DataboxZeile) kommentare.get(0);
				assertEquals("DE-1|Käsespätzle|J", k.get(1) + "|" + k.get(12) + "|" + k.get(14));
				assertEquals(lauf == 1 ? "J" : "", k.get(15));
			}
			gui.dispose();
		} finally {
			// The server process is ended even when an assertion fails.
			stub.destroy();
		}
	}

	@Test(timeout = 60000)
	public void unreachableServerShowsErrorAndStoresNothing() throws Exception {
		RezeAppController c = controller(freierPort());
		// Called directly on the test thread, with no worker thread, and with a progress dialog
		// that is never shown.
		new RecipeSync(c).runUpdate(1, 1, new TmDialogProgress(null, "", 4));
		// Events run in order, so by the time this empty task has run, the error message queued
		// before it has been started.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});

		JDialog fehler = null;
		Window[] fenster = Window.getWindows();
		// Keeps the last showing JDialog; the progress dialog above was never made visible, so it
		// is not counted.
		for (int i = 0; i < fenster.length; i++) {
			if (fenster[i].isShowing() && fenster[i] instanceof JDialog) {
				fehler = (JDialog) fenster[i];
			}
		}
		assertTrue(fehler != null);
		fehler.dispose();
		assertEquals(0, zeilen(tmp.getRoot(), 2200).size());
		assertEquals(0, zeilen(tmp.getRoot(), 2212).size());
	}

}
