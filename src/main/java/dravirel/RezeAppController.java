/*
 * Runs the recipe program: opens the local Databox in the folder from the first argument, repairs
 * its text encoding, then builds the window on the event thread and registers it with the
 * controller.
 */
package dravirel;

import java.io.File;

import javax.swing.SwingUtilities;

import dravirel.gui.RezeGui;
import dravirel.sync.CharsetRepair;

import tmtemplate.Controller;
import tmtemplate.databox.Databox;

/** Start des Rezept-Programms: java -jar reze.jar [DB-Ordner]. */
public class RezeAppController extends Controller {

	public RezeAppController(Databox data) {
		super(data);
	}

	public static void main(String[] args) throws Exception {
		final RezeAppController c = new RezeAppController(new Databox(new File(args.length > 0 ? args[0] : "rezeDB")));
		CharsetRepair.repairCharset(c);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				RezeGui gui = new RezeGui(c);
				// setGui runs before the window is visible, so no button click can reach
				// Controller.showFehler while gui is still null.
				c.setGui(gui);
				gui.setVisible(true);
			}
		});
	}

}
