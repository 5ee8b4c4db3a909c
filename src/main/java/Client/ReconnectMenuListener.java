/*
 * Menu action handler that only prints a trace line to standard output on each action.
 */
package Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ReconnectMenuListener implements ActionListener
{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.out.println("ReconnectMenuListener -> actionPerformed");
			}
}
