/*
 * Small Swing panel that paints a filled circle as a connection light: green when connected, red
 * otherwise, with the flag kept alongside the color.
 */
package Client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class Indicator extends JPanel
{
	Color c;
	private Color red = Color.RED;
	private Color green = Color.GREEN;
	private Color white = Color.WHITE;
	boolean isConnected;

	Indicator(boolean connected)
	{
		if (connected)
		{
			this.c = green;
			isConnected = true;
		} else
		{
			this.c = red;
			isConnected = false;
		}
		Logger.syscons("(Indicator) Indicator: " + isConnected);
	}

	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(c);
		// Draws a 10-pixel circle whose top-left corner is 8 pixels in from each edge.
		g2.fillOval(8, 8, 10, 10);
	}

	/**
	 * Only the color and flag change here; nothing calls repaint, so the new color shows at the
	 * next paint.
	 */
	public void setConnected(boolean connected)
	{
		if (connected)
		{
			this.c = green;
			isConnected = true;
		} else
		{
			this.c = red;
			isConnected = false;
		}
	}
}
