/*
 * Runs the game on a plain MIDP Canvas. init builds an offscreen image and the game, then starts a
 * thread that loops forever: it ticks the game, draws into the buffer, forces a paint, and sleeps
 * toward targetFrameMs, corrected by the measured oversleep. Key events become StackGame's static
 * direction, select and fire flags, and commands are passed on as IndexedCommand. The rendering
 * and paintPending flags keep paint from showing a half-drawn buffer or blitting twice in one
 * frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * wrapper for lcdui
 */
public final class Midp1GameCanvas extends Canvas implements GameView, Runnable, CommandListener
{
	/**
	 * All fields below except thread are static, so every instance shares one game, buffer and
	 * timing state.
	 */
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
	 * The frame period in ms. At its default of 0, every adaptive sleep is clamped to the 1 ms
	 * minimum.
	 */
	private static long targetFrameMs = 0;

	//<editor-fold defaultstate="collapsed" desc="Frame rate and other frame rate stuff">
	private static int timeIndex = 0;
	/**
	 * A ring of the last 20 frame start times. timeIndex marks the newest entry, and the slot
	 * after it holds the oldest. resetTiming fills every slot with the reset time.
	 */
	private static long[] frameTimes = new long[20];
	private static boolean ringFilled = false;

	/**
	 * True while the loop ticks and draws into the back buffer; paint ignores requests during that
	 * time.
	 */
	private static boolean rendering;
	/**
	 * Cleared at the start of each frame and set by the first paint that blits that frame.
	 */
	private static boolean paintPending = false;

	public Midp1GameCanvas()
	{
	}

	/**
	 * Pauses the game once per hide. hideHandled stays set until the loop draws another frame, so
	 * repeated hide events do not pause again.
	 */
	public final void hideNotify()
	{
		if(game != null && StackGame.started)
		{
			if(!hideHandled)
			{
				hideHandled = true;
				game.pause(false);
			}
		}
	}

	public final void showNotify()
	{
		if(game != null && StackGame.started)
		{
			StackGame.pauseRequested = false;
		}
	}

	/**
	 * An exception while building the buffer or game is printed, and the frame thread is then
	 * not started.
	 */
	public final void init(Startup m)
	{
		midlet = m;
		try
		{
			// The buffer takes the canvas size at this moment and is only ever created here.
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
		// Timing is reset here and again at the top of run, so the rate counters start when the
		// loop begins.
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

	public final void run()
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
			// Advances the ring slot and wraps 19 to 0. The first frame after a reset writes slot
			// 1, so slot 0 keeps the reset time until the ring wraps.
			timeIndex = ++timeIndex % 20;
			frameTimes[timeIndex] = newTime;
			if(timeIndex == 19)
			{
				ringFilled = true;
			}
			try
			{
				// draw only while no pause is pending, or once the pause is confirmed
				if(!StackGame.pauseRequested || StackGame.pauseConfirmed)
				{
					// The frame number only advances on frames that are drawn, so it stops while a
					// pause is pending but not yet confirmed.
					frameNumber++;
					rendering = true;
					paintPending = false;
					// The empty catch below swallows exceptions from tick or paint, so the loop
					// keeps going. In that case rendering stays true and paint ignores requests
					// until a later frame completes.
					game.tick(frameNumber);
					game.paint(backBuffer);
					rendering = false;
					// repaint followed by serviceRepaints makes paint run now, after rendering has
					// been cleared, so the new frame is shown before the sleep.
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
				// Example: a target of 50, a draw time of 30 and an average oversleep of 2 give an
				// 18 ms wait. A 60 ms draw would make this negative, and it is then clamped to 1.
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
				// wait needs this object's monitor. It serves as a timed sleep, and any
				// interruption is ignored.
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
				// Samples are taken while sampleCount runs from 0 to 20, so 21 measurements feed
				// the average. After that, avgSleepError stays fixed until resetTiming.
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
		return frameTimes[(timeIndex + 1) % 20];
	}

	/**
	 * returns the number of valid samples in the ring
	 */
	private static int getValidSampleCount()
	{
		// Counts intervals, not timestamps. 20 filled slots span 19 intervals. Before the ring
		// fills, slots 1 to timeIndex follow the reset time, which gives timeIndex intervals.
		return ringFilled ? 19 : timeIndex;
	}

	/**
	 * get current frame rate in fixed point (fps << 10)
	 */
	public final long getFrameRate()
	{
		// Example: 19 intervals over 950 ms give (19 << 20) / ((951 << 10) / 1000), which is
		// 19922944 / 973 = 20475, about 20.0 fps times 1024. The +1 keeps the divisor at least 1
		// when no time has passed.
		long runningTime = frameTimes[timeIndex] - getOldestFrameTime();
		long fpsFp = getValidSampleCount();

		fpsFp = fpsFp << 20;
		fpsFp /= (((runningTime + 1) << 10) / 1000);

		return fpsFp;
	}

	/**
	 * get unadjusted frame rate, multiplied by 1000
	 */
	public final long getRawFrameRate()
	{
		long fps;
		// Example: 19 intervals over 950 ms give 19000000 / 950 = 20000, read as 20.000 fps.
		long runningTime = Math.max(1, frameTimes[timeIndex] - getOldestFrameTime());
		fps = 1000000L * getValidSampleCount();
		fps /= runningTime;
		return fps;
	}
	//</editor-fold>

	public final void paint(Graphics g)
	{
		//prevents double paint
		if(!rendering)
		{
			// Only the first system paint after a frame is drawn blits the buffer. Later ones
			// leave the screen as it is until the next frame.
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

	/**
	 * Raises the thread that delivers key events to maximum priority, but only when that thread
	 * differs from the one last seen.
	 */
	private void setRenderThread(Thread thread)
	{
		if(this.thread != thread)
		{
			this.thread = thread;
			this.thread.setPriority(Thread.MAX_PRIORITY);
		}
	}

	public final void keyPressed(int keyCode)
	{
		setRenderThread(Thread.currentThread());

		int action = getGameAction(keyCode);
		// Fire is set on every key press, whatever the key.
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
		// Only keys whose game action is none of the five above reach here. Keys 1, 3, 7 and 9 set
		// two directions to form diagonals.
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

	public final void keyReleased(int keyCode)
	{
		setRenderThread(Thread.currentThread());

		int action = getGameAction(keyCode);
		// Fire is cleared on any release, even while another key is still held.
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

	public final void commandAction(Command cmd, Displayable displayable)
	{
		// Every command added through invalidateStatus must be an IndexedCommand, or this cast
		// throws.
		StackGame.markKeyPressed((IndexedCommand) cmd);
	}

	public final int getMode()
	{
		return 1;
	}

	public final void vibrate(int vibrateTime)
	{
		//unimplemented on midp1
	}

	public final void setBufferFont(Font font)
	{
		// Needs init to have created backBuffer.
		backBuffer.setFont(font);
	}

	public final StackGame getGame()
	{
		return game;
	}

	public final void openUrl(String url) throws Exception
	{
		throw new Exception("midp1 does not support browsing");
	}
}
