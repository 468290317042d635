package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Startup;

/**
 * Joins the MIDlet to the phone: shows its screens and ends it.
 */
public final class GameHost
{
	public static MIDlet currentMidlet;
	public static final GameHost startup = new GameHost();

	/**
	 * Runs at every start and resume: shows the game, creating it the first time.
	 */
	public void resumeGame()
	{
		try
		{
			((Startup) currentMidlet).initScreen();
		}
		catch(MIDletStateChangeException ex)
		{
			exit(1);
		}
	}

	/**
	 * Shows the screen. A screen that is current already is left alone: MicroEmulator answers
	 * setCurrent with the current screen by showing it and then hiding it, which would pause the
	 * game that startApp resumes.
	 */
	public static void setScreen(Display display, Displayable screen)
	{
		if(display.getCurrent() != screen)
		{
			display.setCurrent(screen);
		}
	}

	/**
	 * Ends the MIDlet once. The host answers notifyDestroyed with destroyApp, which calls this
	 * again; currentMidlet is cleared first so that call returns.
	 */
	public static void exit(int code)
	{
		MIDlet midlet = currentMidlet;
		currentMidlet = null;
		if(midlet != null)
		{
			midlet.notifyDestroyed();
		}
	}
}
