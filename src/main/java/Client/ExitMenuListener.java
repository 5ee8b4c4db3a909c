package Client;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * Пункт меню Exit: закрывает окно так же, как кнопка закрытия, а окно с EXIT_ON_CLOSE завершает
 * программу.
 */
public class ExitMenuListener implements ActionListener {

	Frame parentFrame;

	ExitMenuListener(Frame frame) {
		parentFrame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		parentFrame.dispatchEvent(new WindowEvent(parentFrame, WindowEvent.WINDOW_CLOSING));
	}

}
