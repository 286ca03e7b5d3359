package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen about screen: a logo, the title lines and the author lines. When animated, the lines
 * slide up into place. It returns to the next screen after delay milliseconds or at any key.
 */
public final class AboutDialog extends Canvas
{
	public boolean animated = false;
	public int delay = 5000;
	public String logoPath = null;
	public int alpha = 255;
	public String[] titleLines = new String[0];
	public String[] authorLines = new String[0];

	private Display display;
	private Displayable next;
	private Image logo = null;
	private Timer timer = null;
	// Pixels the lines still sit below their place; 0 when the animation is over.
	private int slide = 0;

	public AboutDialog(Display display, Displayable next)
	{
		this.display = display;
		this.next = next;
		setFullScreenMode(true);
	}

	public void show()
	{
		logo = loadLogo();
		slide = animated ? getHeight() : 0;
		timer = new Timer();
		if (animated)
		{
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					slide = Math.max(0, slide - 8);
					repaint();
					// The lines are in place: no more frames are needed.
					if (slide == 0) cancel();
				}
			}, 50, 50);
		}
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				close();
			}
		}, delay);
		display.setCurrent(this);
	}

	/**
	 * The logo with its opacity set to alpha, or null when it can't be loaded.
	 */
	private Image loadLogo()
	{
		try
		{
			Image image = Image.createImage(logoPath);
			int[] rgb = new int[image.getWidth() * image.getHeight()];
			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			for (int i = 0; i < rgb.length; i++)
			{
				int a = ((rgb[i] >>> 24) * alpha) / 255;
				rgb[i] = (a << 24) | (rgb[i] & 0x00FFFFFF);
			}
			return Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private synchronized void close()
	{
		if (timer == null) return;
		timer.cancel();
		timer = null;
		// Only a screen still showing hands over, so a later screen is not replaced.
		if (display.getCurrent() == this) display.setCurrent(next);
	}

	protected void keyPressed(int keyCode)
	{
		close();
	}

	protected void paint(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		Font font = Font.getDefaultFont();
		g.setFont(font);
		int y = 8;
		if (logo != null)
		{
			g.drawImage(logo, getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += logo.getHeight() + 8;
		}
		y += slide;
		g.setColor(0, 0, 128);
		y = drawLines(g, titleLines, y, font) + font.getHeight();
		g.setColor(64, 64, 64);
		drawLines(g, authorLines, y, font);
	}

	private int drawLines(Graphics g, String[] lines, int y, Font font)
	{
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
		return y;
	}
}
