/*
 * Reacts to the About menu item by showing a modal dialog with a short HTML-formatted description
 * of the client.
 */
package Client;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class AboutMenuListener implements ActionListener {
	
	Frame parentFrame;

	/**
	 * The frame serves only as the dialog's owner, which decides where the dialog appears.
	 */
	AboutMenuListener(Frame frame) {
		parentFrame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	    JOptionPane.showMessageDialog(parentFrame,
	       "<html>"
	       + "<h2>О приложении</h2>"
	       + "<p>FileClient - клиент для синхронизации файлов с сервером FileServer.</p>"
	       + "<p>(c) 2023 devstudio.example</p>");
	}

}
