/*
 * Shows a read-only dialog of the client's current settings each time the bound action fires. Each
 * event builds a new ClientSettings and a new panel, fills three non-editable fields with the
 * server address, server port and client root directory, and opens a modal option pane. Nothing
 * typed or chosen is written back. The panel nests one GridBag grid of label/value rows inside a
 * vertical BoxLayout, and the frame given to the constructor is the parent used to place the
 * dialog.
 */
package Client;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SettingsMenuListener implements ActionListener{

	JTextArea address;
	JTextArea port;
	private JTextField saddress;
	private JTextField sport;
	Frame parentFrame;
	
	/**
	 * Keeps the frame only so that actionPerformed can parent the dialog to it.
	 */
	SettingsMenuListener(Frame parentFrame) {
		this.parentFrame = parentFrame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A new instance is made per event, and this listener keeps none between dialogs.
		ClientSettings clientSettings = new ClientSettings();
		JPanel myPanel = new JPanel();
		myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
		JPanel panel_1 = new JPanel();
		panel_1.setAlignmentX(Component.RIGHT_ALIGNMENT);
		myPanel.add(panel_1);
		GridBagLayout gbl_panel_1 = new GridBagLayout();
		// Only column 1 has a nonzero weight, so any extra width goes to the value fields while
		// the label column keeps its 77-pixel minimum. The last entry of each array covers the
		// trailing grid slot.
		gbl_panel_1.columnWidths = new int[]{77, 166, 0};
		gbl_panel_1.rowHeights = new int[]{20, 0, 0, 0};
		gbl_panel_1.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_panel_1.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		panel_1.setLayout(gbl_panel_1);
		JLabel label = new JLabel("Server address:");
		GridBagConstraints gbc_label = new GridBagConstraints();
		gbc_label.anchor = GridBagConstraints.WEST;
		gbc_label.insets = new Insets(0, 0, 5, 5);
		gbc_label.gridx = 0;
		gbc_label.gridy = 0;
		panel_1.add(label, gbc_label);
		saddress = new JTextField(20);
		saddress.setEditable(false);
		GridBagConstraints gbc_saddress = new GridBagConstraints();
		gbc_saddress.insets = new Insets(0, 0, 5, 0);
		gbc_saddress.anchor = GridBagConstraints.WEST;
		gbc_saddress.gridx = 1;
		gbc_saddress.gridy = 0;
		panel_1.add(saddress, gbc_saddress);
		JLabel label_1 = new JLabel("Server port:");
		GridBagConstraints gbc_label_1 = new GridBagConstraints();
		gbc_label_1.anchor = GridBagConstraints.WEST;
		gbc_label_1.insets = new Insets(0, 0, 5, 5);
		gbc_label_1.gridx = 0;
		gbc_label_1.gridy = 1;
		panel_1.add(label_1, gbc_label_1);
		sport = new JTextField(5);
		sport.setEditable(false);
		sport.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_sport = new GridBagConstraints();
		gbc_sport.insets = new Insets(0, 0, 5, 0);
		gbc_sport.anchor = GridBagConstraints.WEST;
		gbc_sport.gridx = 1;
		gbc_sport.gridy = 1;
		panel_1.add(sport, gbc_sport);
		JLabel label_2 = new JLabel("Client dir:");
		GridBagConstraints gbc_label_2 = new GridBagConstraints();
		gbc_label_2.anchor = GridBagConstraints.WEST;
		gbc_label_2.insets = new Insets(0, 0, 5, 5);
		gbc_label_2.gridx = 0;
		// Row 2 holds no component but has the only nonzero row weight, so any extra height opens
		// as a gap between the port row and this directory row.
		gbc_label_2.gridy = 3;
		panel_1.add(label_2, gbc_label_2);
		JTextField client_dir = new JTextField(40);
		client_dir.setEditable(false);
		client_dir.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_client_dir = new GridBagConstraints();
		gbc_client_dir.insets = new Insets(0, 0, 5, 0);
		gbc_client_dir.anchor = GridBagConstraints.WEST;
		gbc_client_dir.gridx = 1;
		gbc_client_dir.gridy = 3;
		panel_1.add(client_dir, gbc_client_dir);
		
		this.saddress.setText(clientSettings.getServerAddress());
		// The port is an int, so it is converted to text before going into the field.
		this.sport.setText(Integer.toString(clientSettings.getServerPort()));
		client_dir.setText(clientSettings.getRootDir());
		
		// DEFAULT_OPTION gives a single OK button. The returned choice is not used, so closing the
		// dialog in any way leaves every setting as it was.
		JOptionPane.showConfirmDialog(this.parentFrame, myPanel, "Client settings", JOptionPane.DEFAULT_OPTION);

	}

}
