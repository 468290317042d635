/*
 * MIDlet entry point that chooses and installs the game screen on the first initScreen call and
 * reuses it on later calls. Canvas classes are probed by name, and the first one that loads and
 * whose init does not throw is handed to GameHost. initScreen also sets currentMidlet, which
 * MidiMusic uses to read resources, so it must run first.
 */
package unnamed;

import app.GameHost;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Startup extends MIDlet
{

	public static MIDlet currentMidlet;
	private static boolean firstLaunch = true;
	private static GameView currentScreen = null;

	public Startup()
	{
		GameHost.currentMidlet = this;
	}

	public void initScreen() throws MIDletStateChangeException
	{
		Runtime.getRuntime().gc();
		Display display = Display.getDisplay(this);
		if(firstLaunch)
		{
			currentMidlet = this;
			try
			{
				//nokia FullCanvas available
				Class.forName("com.nokia.mid.ui.FullCanvas");
				try
				{
					Class.forName("javax.microedition.lcdui.game.GameCanvas");
					//midp2 available
					currentScreen = (GameView) Class.forName("unnamed.GameCanvas").newInstance();
					currentScreen.init(this);

				}
				catch(Exception e)
				{
					currentScreen = (GameView) Class.forName("unnamed.GameCanvas2").newInstance();
					currentScreen.init(this);
				}


			}
			catch(Exception e)
			{
				//no nokia canvas: try the midp2 canvas
				try
				{
					Class.forName("javax.microedition.lcdui.game.GameCanvas");
					currentScreen = (GameView) Class.forName("unnamed.b").newInstance();
					currentScreen.init(this);

				}
				catch(Exception ex)
				{
					//fall back on the midp1 canvas
					currentScreen = new Midp1GameCanvas();
					currentScreen.init(this);
				}
			}


			//boot!
			GameHost.setScreen(display, (Displayable) currentScreen);
			firstLaunch = false;
		}
		else
		{
			GameHost.setScreen(display, (Displayable) currentScreen);
			StackGame.pauseRequested = false;
		}

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		GameHost.exit(4);
	}

	public final void exitApp()
	{
		try
		{
			destroyApp(true);
		}
		catch(Exception ex)
		{
		}
		GameHost.exit(4);
	}

	public void pauseApp()
	{
		// Needs initScreen to have set currentScreen.
		currentScreen.getGame().pause(false);
	}

	public void startApp()
	{
		GameHost.startup.resumeGame();
	}
}
