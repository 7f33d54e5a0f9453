/*
 * Carries one update's arguments and its progress dialog to a background thread. The dialog is
 * disposed through invokeLater because Swing components must be touched on the event thread.
 */
package dravirel.sync;

import javax.swing.SwingUtilities;

import tmtemplate.gui.standard.wait.TmDialogProgress;

/** Hintergrund-Thread von {@link RecipeSync#startUpdate}: führt das Update aus und schließt danach den Dialog. */
public class RecipeSyncRunnable implements Runnable {

	private RecipeSync sync;
	private int updateType;
	private int updateComments;
	private TmDialogProgress dialog;

	public RecipeSyncRunnable(RecipeSync sync, int updateType, int updateComments, TmDialogProgress dialog) {
		this.sync = sync;
		this.updateType = updateType;
		this.updateComments = updateComments;
		this.dialog = dialog;
	}

	public void run() {
		try {
			sync.runUpdate(updateType, updateComments, dialog);
		} finally {
			// auch nach einer Exception; läuft erst, wenn setVisible(true) den Dialog angezeigt hat
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Disposing the modal dialog lets the setVisible(true) call that is blocked on
					// the event thread return.
					dialog.dispose();
				}
			});
		}
	}

}
