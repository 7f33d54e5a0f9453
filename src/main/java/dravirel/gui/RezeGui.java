/*
 * Main window: the recipe table sits in the centre and a button below it starts a recipe update.
 * Each click builds a fresh RecipeSync on the event thread with the shared controller. The title
 * and the button text come from the controller's text bundle.
 */
package dravirel.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

import dravirel.sync.RecipeSync;

import tmtemplate.Controller;

/** Hauptfenster: Rezept-Tabelle und die Schaltfläche zum Aktualisieren. */
public class RezeGui extends JFrame {

	private RezeTablePanel tablePanel;

	public RezeGui(final Controller c) {
		super(c.s("programm_titel"));
		tablePanel = new RezeTablePanel(c);
		JButton aktualisieren = new JButton(c.s("programm_aktualisieren"));
		aktualisieren.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new RecipeSync(c).startUpdate(1, 1);
			}
		});
		getContentPane().add(tablePanel, BorderLayout.CENTER);
		getContentPane().add(aktualisieren, BorderLayout.SOUTH);
		// Closing the window ends the whole JVM, including any update thread that is still
		// running.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(640, 420);
	}

	public RezeTablePanel getTablePanel() {
		return tablePanel;
	}

}
