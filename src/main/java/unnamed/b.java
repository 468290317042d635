/*
 * Hosts the game on an LCDUI Canvas. init creates an offscreen image of the canvas size and the
 * game, then starts a thread that ticks, draws into the image, forces a paint and sleeps,
 * correcting for measured oversleep. Keys map to StackGame flags, and commands pass on as
 * IndexedCommand. Every field except the key thread is static, so all instances share the game,
 * buffer and timing. It reports mode 2, vibrates through Display and opens URLs through
 * platformRequest.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * canvas wrapper for midp2 devices
 */
public class b extends Canvas implements GameView, Runnable, CommandListener
{
	private static int frameNumber = 0;
	private static long startTime;
	private static long loopCount;
	private static Graphics backBuffer;
	private static Image offscreen;
	private static StackGame game;
	private static Startup midlet;
	private Thread thread = null;
	private static boolean hideHandled = false;
	private static long lastSleepError = 0;
	private static long sumSleepError = 0;
	private static long avgSleepError = 0;
	private static long sampleCount = 0;
	private static boolean adaptiveSleep = true;
	/**
	 * The desired frame length in ms. At 0, adaptive sleeps always fall to the 1 ms floor.
	 */
	private static long targetFrameMs = 0;

	//<editor-fold defaultstate="collapsed" desc="Frame rate and other frame rate stuff">
	private static int timeIndex = 0;
	/**
	 * The last 20 frame start times, newest at timeIndex and oldest in the next slot. Before the
	 * ring wraps, unwritten slots still hold the reset time.
	 */
	private static long[] frameTimes = new long[20];
	private static boolean ringFilled = false;
	/**
	 * Set for the duration of tick and draw, so paint cannot show a partly drawn buffer.
	 */
	private static boolean rendering;
	/**
	 * Lets only one blit happen per drawn frame.
	 */
	private static boolean paintPending = false;

	public b()
	{
	}

	public void hideNotify()
	{
		if(game != null && StackGame.started)
		{
			// Guards against pausing repeatedly. It is cleared only after a frame is drawn again.
			if(!hideHandled)
			{
				hideHandled = true;
				game.pause(false);
			}
		}
	}

	public void showNotify()
	{
		// Only clears the request; the loop then draws again on its next pass if the game has
		// started.
		if(game != null && StackGame.started)
		{
			StackGame.pauseRequested = false;
		}
	}

	/**
	 * A failure building the buffer or game is printed, and the frame thread is then not
	 * started.
	 */
	public final void init(Startup startup)
	{
		midlet = startup;
		try
		{
			// Sized once, from the canvas size at init time.
			offscreen = Image.createImage(getWidth(), getHeight());
			backBuffer = offscreen.getGraphics();
			startTime = 0;
			loopCount = 0;
			game = new StackGame(this);
			setCommandListener(this); //enable commands
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
		Thread controlThread = new Thread(this);
		resetTiming();
		controlThread.start();
	}

	public final void exitApp()
	{
		midlet.exitApp();
	}

	public final void resetTiming()
	{
		startTime = System.currentTimeMillis();
		loopCount = 0;
		lastSleepError = 0;
		sumSleepError = 0;
		avgSleepError = 0;
		sampleCount = 0;
		for(int i = 0; i < frameTimes.length; i++)
		{
			frameTimes[i] = startTime;
		}
		timeIndex = 0;
		ringFilled = false;
	}

	public final void setLimitFrames(boolean limitFrames)
	{
		adaptiveSleep = limitFrames;
	}

	public final void setFrameInterval(long msec)
	{
		targetFrameMs = msec;
	}

	public void run()
	{
		resetTiming();

		long newTime;
		long newRepaintTime;
		long drawTime;
		long intendedSleepTime;
		long actualSleepTime;
		while(true)
		{
			newTime = System.currentTimeMillis();
			// Moves to the next slot, with 19 followed by 0.
			timeIndex = ++timeIndex % 20;
			frameTimes[timeIndex] = newTime;
			// From here on all 20 slots hold real frame times.
			if(timeIndex == 19)
			{
				ringFilled = true;
			}
			try
			{
				// draw only while no pause is pending, or once the pause is confirmed
				if(!StackGame.pauseRequested || StackGame.pauseConfirmed)
				{
					// Skipped frames, while a pause is requested but not confirmed, do not count.
					frameNumber++;
					rendering = true;
					paintPending = false;
					game.tick(frameNumber);
					game.paint(backBuffer);
					rendering = false;
					// Paint runs synchronously here, after rendering is false and paintPending is
					// reset, so this frame is blitted exactly once.
					repaint();
					serviceRepaints(); //repaint offscreen buffer
					hideHandled = false; //allows hideNotify to pause again
				}
			}
			catch(Exception ex)
			{

			}

			// dampened sleep: the average oversleep is subtracted from the frame interval
			newRepaintTime = System.currentTimeMillis();
			drawTime = newRepaintTime - newTime;

			loopCount++;
			if(adaptiveSleep)
			{
				// Example: 40 ms target, 25 ms draw and 1 ms average error give 14 ms. Any
				// non-positive result becomes 1.
				intendedSleepTime = targetFrameMs - drawTime - avgSleepError;
				if(intendedSleepTime <= 0)
				{
					intendedSleepTime = 1; //minimum duration
				}
			}
			else
			{
				intendedSleepTime = 1;
			}

			//do the sleep
			try
			{
				// Holding this object's monitor is required by wait, which here acts as a timed
				// sleep.
				synchronized(this)
				{
					Thread.yield();
					wait(intendedSleepTime);
				}
			}
			catch(Exception e)
			{
			}

			actualSleepTime = (System.currentTimeMillis() - newRepaintTime);

			if(intendedSleepTime > 0)
			{
				// 21 samples, taken while sampleCount runs from 0 to 20, fix the average until the
				// next resetTiming.
				if(sampleCount <= 20) //only the first samples are taken
				{
					sampleCount++;
					lastSleepError = actualSleepTime - intendedSleepTime;
					//prevent cumulative error by clipping back pathological changes
					lastSleepError = Math.min(lastSleepError, 3);
					sumSleepError += lastSleepError;
					avgSleepError = sumSleepError / sampleCount;
				}
			}
		}
	}

	/**
	 * returns oldest frame time in the ring
	 */
	private static long getOldestFrameTime()
	{
		// Slot after the newest one, wrapping 19 to 0.
		return frameTimes[(timeIndex + 1) % 20];
	}

	/**
	 * returns the number of valid samples in the ring
	 */
	private static int getValidSampleCount()
	{
		// With 20 timestamps filled there are 19 intervals.
		return ringFilled ? 19 : timeIndex;
	}

	/**
	 * get current frame rate in fixed point (fps << 10)
	 */
	public final long getFrameRate()
	{
		long runningTime = frameTimes[timeIndex] - getOldestFrameTime();
		long fpsFp = getValidSampleCount();

		fpsFp = fpsFp << 20;
		// Example: 10 intervals over 500 ms give 10485760 / ((501 << 10) / 1000), which is
		// 10485760 / 513 = 20440, about 19.96 fps times 1024.
		fpsFp /= (((runningTime + 1) << 10) / 1000);

		return fpsFp;
	}

	/**
	 * get unadjusted frame rate, multiplied by 1000
	 */
	public final long getRawFrameRate()
	{
		long fps;
		// Example: 10 intervals over 500 ms give 10000000 / 500 = 20000, that is 20.000 fps. A
		// span of at least 1 ms is forced.
		long runningTime = Math.max(1, frameTimes[timeIndex] - getOldestFrameTime());
		fps = 1000000L * getValidSampleCount();
		fps /= runningTime;
		return fps;
	}
	//</editor-fold>

	public void paint(Graphics g)
	{
		//prevents double paint
		if(!rendering)
		{
			// A second system paint before the next frame draws nothing new.
			if(!paintPending)
			{
				paintPending = true;
				g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				//ignores paint
			}
		}
		else
		{
			//ignores paint
		}
	}

	private void setRenderThread(Thread thread)
	{
		if(this.thread != thread)
		{
			// The thread seen delivering key events is raised to maximum priority. This happens
			// only when it changes.
			this.thread = thread;
			this.thread.setPriority(Thread.MAX_PRIORITY);
		}
	}

	public void keyPressed(int keyCode)
	{
		setRenderThread(Thread.currentThread());

		int action = getGameAction(keyCode);
		// Any key press sets fire, before the direction mapping.
		StackGame.setFireKey(true);
		switch(action)
		{
			case Canvas.LEFT:
				StackGame.setLeftKey(true);
				return;
			case Canvas.UP:
				StackGame.setUpKey(true);
				return;
			case Canvas.RIGHT:
				StackGame.setRightKey(true);
				return;
			case Canvas.DOWN:
				StackGame.setDownKey(true);
				return;
			case Canvas.FIRE:
				StackGame.setSelectKey(true);
				return;
			default:
				break;
		}
		// Reached only when the game action is none of the five above. The corner keys set two
		// directions at once.
		switch(keyCode)
		{
			case KEY_NUM1:
				StackGame.setUpKey(true);
				StackGame.setLeftKey(true);
				return;
			case KEY_NUM2:
				StackGame.setUpKey(true);
				return;
			case KEY_NUM3:
				StackGame.setUpKey(true);
				StackGame.setRightKey(true);
				return;
			case KEY_NUM4:
				StackGame.setLeftKey(true);
				return;
			case KEY_NUM6:
				StackGame.setRightKey(true);
				return;
			case KEY_NUM8:
				StackGame.setDownKey(true);
				return;
			case KEY_NUM7:
				StackGame.setDownKey(true);
				StackGame.setLeftKey(true);
				return;
			case KEY_NUM9:
				StackGame.setDownKey(true);
				StackGame.setRightKey(true);
				return;
			case KEY_NUM5:
				StackGame.setSelectKey(true);
				return;
		}
	}

	public void keyReleased(int keyCode)
	{
		setRenderThread(Thread.currentThread());

		int action = getGameAction(keyCode);
		// Any release clears fire, whichever key it was.
		StackGame.setFireKey(false);
		switch(action)
		{
			case Canvas.LEFT:
				StackGame.setLeftKey(false);
				return;
			case Canvas.UP:
				StackGame.setUpKey(false);
				return;
			case Canvas.RIGHT:
				StackGame.setRightKey(false);
				return;
			case Canvas.DOWN:
				StackGame.setDownKey(false);
				return;
			case Canvas.FIRE:
				StackGame.setSelectKey(false);
				return;
			default:
				break;
		}
		switch(keyCode)
		{
			case KEY_NUM1:
				StackGame.setUpKey(false);
				StackGame.setLeftKey(false);
				return;
			case KEY_NUM2:
				StackGame.setUpKey(false);
				return;
			case KEY_NUM3:
				StackGame.setUpKey(false);
				StackGame.setRightKey(false);
				return;
			case KEY_NUM4:
				StackGame.setLeftKey(false);
				return;
			case KEY_NUM6:
				StackGame.setRightKey(false);
				return;
			case KEY_NUM8:
				StackGame.setDownKey(false);
				return;
			case KEY_NUM7:
				StackGame.setDownKey(false);
				StackGame.setLeftKey(false);
				return;
			case KEY_NUM9:
				StackGame.setDownKey(false);
				StackGame.setRightKey(false);
				return;
			case KEY_NUM5:
				StackGame.setSelectKey(false);
				return;
		}
	}

	public final int getCanvasWidth()
	{
		return getWidth();
	}

	public final int getGameHeight()
	{
		return getHeight();
	}

	public final void invalidateStatus(Command cmd)
	{
		addCommand(cmd);
	}

	public void commandAction(Command cmd, Displayable displayable)
	{
		// Commands given to invalidateStatus must be IndexedCommand instances for this cast to
		// succeed.
		StackGame.markKeyPressed((IndexedCommand) cmd);
	}

	public final int getMode()
	{
		return 2;
	}

	public final void vibrate(int vibrateTime)
	{
		// Display.vibrate takes a duration in milliseconds; here it is fixed at 5 whatever
		// vibrateTime is.
		Display.getDisplay(midlet).vibrate(5);
	}

	public final void setBufferFont(Font font)
	{
		backBuffer.setFont(font);
	}

	public final StackGame getGame()
	{
		return game;
	}

	public final void openUrl(String url) throws Exception
	{
		// platformRequest is the MIDlet call that asks the device to handle the URL; exceptions it
		// throws pass to the caller.
		midlet.platformRequest(url);
	}
}
