/*
 * A modal progress dialog: the owner shows it with setVisible(true), which blocks until the dialog
 * is closed, while a worker moves the bar on with incProgress.
 */
package tmtemplate.gui.standard.wait;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Modaler Dialog mit einem Fortschrittsbalken von 0 bis max. */
public class TmDialogProgress extends JDialog {

	private JProgressBar balken;

	public TmDialogProgress(JFrame owner, String titel, int max) {
		super(owner, titel, true);
		balken = new JProgressBar(0, max);
		balken.setStringPainted(true);
		getContentPane().add(balken);
		setSize(320, 80);
		setLocationRelativeTo(owner);
	}

	/** Ein Schritt weiter; aus jedem Thread aufrufbar. */
	public void incProgress() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The read and the write both run on the event thread, so increments queued from
				// several threads are applied one at a time and none is lost.
				balken.setValue(balken.getValue() + 1);
			}
		});
	}

}
