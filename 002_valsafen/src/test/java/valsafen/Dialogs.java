package valsafen;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the programs' option dialogs in a test, as a user would.
 */
public class Dialogs extends Thread {

	private Object[] answers;
	private ArrayList<String> messages = new ArrayList<String>();

	/** Answers the next dialogs in turn, each with its input (null: OK alone). */
	public static Dialogs answer(Object... answers) {
		Dialogs dialogs = new Dialogs();
		dialogs.answers = answers;
		// A daemon, so a dialog never shown does not keep the JVM alive.
		dialogs.setDaemon(true);
		dialogs.start();
		return dialogs;
	}

	public void run() {
		try {
			for(Object answer : answers) {
				JOptionPane pane = null;
				while(pane == null) {
					Thread.sleep(20);
					for(Window w : Window.getWindows()) {
						if(w.isShowing() && w instanceof JDialog) {
							Component c = ((JDialog)w).getContentPane().getComponent(0);
							// UNINITIALIZED_VALUE means not yet answered, so a pane already
							// answered and still closing is not taken again.
							if(c instanceof JOptionPane && ((JOptionPane)c).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
								pane = (JOptionPane)c;
							}
						}
					}
				}
				messages.add(String.valueOf(pane.getMessage()));
				// a modal dialog hidden before its show() has settled keeps its caller waiting
				Thread.sleep(300);
				JOptionPane chosen = pane;
				// Runs on the event thread and waits there until the answer is set.
				SwingUtilities.invokeAndWait(() -> {
					// The input is set before the value, since setting the value closes the
					// dialog.
					if(answer != null) chosen.setInputValue(answer);
					chosen.setValue(JOptionPane.OK_OPTION);
				});
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** The messages of the dialogs answered, once all are or time is up. */
	public ArrayList<String> messages() throws InterruptedException {
		// After 20 seconds the list is returned as it stands, even if dialogs are still
		// unanswered.
		join(20000);
		return messages;
	}
}
