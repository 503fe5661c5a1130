package app.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
	public Display display;
	public boolean running;
	public boolean repaintPending;
	public int state;
	public GameCanvas canvas;
	private Thread thread;
	
	// Repaints continuously until stopped, then shuts the MIDlet down
	// The game counts frames, not time: each gets 50 ms, or a desktop host would run hundreds.
	public final void run()
	{
		while (running)
		{
			repaintPending = true;
			canvas.repaint();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
		destroyApp(false);
		notifyDestroyed();
	}
	
	public Main()
	{
		running = true;
		repaintPending = false;
		state = 0;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		thread = new Thread(this);
	}
	public final void stopRunning()
	{
		// The loop in run() then ends, saves and exits.
		running = false;
	}
	public final void destroyApp(boolean val)
	{
		canvas.saveRecord("sav");
		canvas.setVolume(0);
		canvas.stopSound(0);
		canvas.stopVibration();
		running = false;
	}
	public final void pauseApp()
	{
	}
	public final void startApp()
	{
		// The platform calls startApp again after each resume from pause. This guard stops the
		// thread from being started twice, which Thread.start rejects.
		if (state == 0)
		{
			display.setCurrent(canvas);
			thread.start();
			state = 1;
		}
	}
}
