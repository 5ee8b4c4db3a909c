/*
 * Swing panel that shows a status picture, green.png when connected or red.png otherwise, read
 * from the working directory each time the state is set.
 */
package Client;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class IndicatorImage extends JPanel
{
	private BufferedImage image;

	public IndicatorImage(boolean connected)
	{
		super();
		// A read failure is ignored, so a new panel keeps a null image.
		try
		{
			if (connected)
				image = ImageIO.read(new File("green.png"));
			else
				image = ImageIO.read(new File("red.png"));
		} catch (IOException ex) { }
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Draws the image at its own size from the panel's top-left corner.
		g.drawImage(image, 0, 0, this); // see javadoc for more info on the parameters
	}

	/**
	 * Rereads the file on every call; like the constructor, it does not trigger a repaint.
	 */
	public void setConnected(boolean connected)
	{
		try
		{
			if (connected)
				image = ImageIO.read(new File("green.png"));
			else
				image = ImageIO.read(new File("red.png"));
		} catch (IOException ex) { }
	}
}
