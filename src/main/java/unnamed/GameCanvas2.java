/*
 * Runs a game on a full-screen canvas with its own loop thread. init creates an off-screen buffer
 * and a soft-key label strip, builds the StackGame with this canvas as its view, and starts the
 * thread. Each loop pass ticks the game, lets it paint into the buffer, stamps the strip at the
 * bottom, then forces a repaint that copies the buffer to the screen. The pass then sleeps to hit
 * frameInterval, corrected by the average amount sleeps overshoot. Start times of recent frames
 * feed the frame-rate getters, and key events become StackGame key flags held in shared static
 * state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas implements GameView, Runnable, CommandListener {
	private static long startTime;
	private static long frameCount;
	private static Graphics bufferGraphics;
	private static Image bufferImage;
	private static Graphics softKeyGraphics;
	private static Image softKeyImage;
	private static int canvasWidth = 0;
	private static int softKeyHeight = 32;
    private static int paintCount = 0;
    private static StackGame game;	
    private static Startup startup;
    private static String text = null;
    private static boolean hidden = false;
    private static long lateness = 0L;
    private static long lateSum = 0L;
    private static long averageDelay = 0L;
    private static long sampleCount = 0L;
    private static boolean frameLimited = true;
    private static long frameInterval = 0L;

    private static int frameIndex = 0;
    /**
     * Ring of frame start times: frameIndex points at the newest stamp, and the slot after it
     * holds the oldest.
     */
    private static long[] frameTimes = new long[20];
    private static boolean historyFull = false;

    /**
     * painting is true while the loop draws into the buffer, and painted records that this frame
     * was already copied to the screen; together they make paint show each finished frame once.
     */
    private static boolean painting;
    private static boolean painted = false;
    private static boolean softKeysDrawn = false;
    	
    public void hideNotify() {
        // hidden makes the game pause only once per hide. The flag clears after the next
        // completed frame.
        if (((game != null) && StackGame.started) && !hidden) {
            hidden = true;
            game.pause(false);
        }
    }

    public void showNotify() {
        if ((game != null) && StackGame.started) {
            // Clearing the request lets the loop's frame condition pass again, so ticking and
            // painting resume.
            StackGame.pauseRequested = false;
        }
    }
	    
	public final void init(Startup _startup) {
		startup = _startup;
	    try {
	    	bufferImage = Image.createImage(this.getWidth(), this.getHeight());
	        bufferGraphics = bufferImage.getGraphics();
	        Font defFont = Font.getDefaultFont();

	        try {
	        	defFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	        } catch (Exception e) {
	        	defFont = Font.getDefaultFont();
	        }
	        
	        canvasWidth = this.getWidth();
	        // The strip is one font line plus two pixels, since labels are drawn one pixel down; a
	        // 12-pixel font gives a 14-pixel strip.
	        softKeyHeight = defFont.getHeight() + 2;
	        
	        softKeyImage = Image.createImage(canvasWidth, softKeyHeight);
	        softKeyGraphics = softKeyImage.getGraphics();
	        softKeyGraphics.setFont(defFont);
		} catch (Exception e) {}
			
	    try {
	    	startTime = 0L;
	        frameCount = 0L;
	        
	        // If the game cannot be built, init returns before timing is reset and the loop thread
	        // is never started.
	        game = new StackGame(this);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
	    }
			
		lateness = 0L;
		lateSum = 0L;
		averageDelay = 0L;
		sampleCount = 0L;

		startTime = System.currentTimeMillis();
	    frameCount = 0L;
	    resetTiming();
	    new Thread(this).start();
    }
	
	public final void exitApp() {
		startup.exitApp();
	}

	public final void resetTiming() {		
		startTime = System.currentTimeMillis();
	    frameCount = 0;
	    lateness = 0L;
	    lateSum = 0L;
	    averageDelay = 0L;
	    sampleCount = 0L;

	    // Filling every slot with the reset time makes the oldest-sample lookup return that time
	    // until the ring has been written all the way round, so early frame rates are measured
	    // from the reset.
	    for (int i = 0; i < frameTimes.length; i++) {
	        frameTimes[i] = startTime;
	    }

	    frameIndex = 0;
	    historyFull = false;
	}

	public final void setLimitFrames(boolean shouldLimit) {
		frameLimited = shouldLimit;
	}

	public final void setFrameInterval(long interval) {
		frameInterval = interval;
	}
	
	public void run() {
		this.resetTiming();
		long frameStart = 0;
		long frameEnd = 0;
		long timeTaken = 0;
		long millis = 0;

		while (true) {
			frameStart = System.currentTimeMillis();
            // The index moves before the write, so slot 0 keeps the reset time and the first frame
            // lands in slot 1; the ring counts as full once slot 19 is written, after 19 frames.
            frameIndex = (frameIndex + 1) % 20;
            frameTimes[frameIndex] = frameStart;

            if (frameIndex == 19) {
                historyFull = true;
            }

            try {
            	// A frame runs unless a pause has been requested and not yet confirmed.
            	if (!StackGame.pauseRequested || StackGame.pauseConfirmed) {
                    ++paintCount;

                    painting = true;
                    painted = false;

                    game.tick(paintCount);
                    
                    // The strip image is redrawn only after invalidateStatus clears the flag;
                    // otherwise the cached labels are reused every frame.
                    if (!softKeysDrawn)
                    {
                    	softKeyGraphics.setColor(0xffffff);
                    	softKeyGraphics.fillRect(0, 0, canvasWidth, softKeyHeight);
                    	softKeyGraphics.setColor(0x000000);
                    	if (StackGame.leftCommand != null)
                    	{
                    		softKeyGraphics.drawString(StackGame.leftCommand.getLabel(), 0, 1, Graphics.LEFT | Graphics.TOP);
                    	}
                    	if (StackGame.rightCommand != null)
                    	{
                    		softKeyGraphics.drawString(StackGame.rightCommand.getLabel(), this.getWidth() - 1, 1, Graphics.RIGHT | Graphics.TOP);
                    	}
                    	softKeysDrawn = true;
                    }

                    game.paint(bufferGraphics);
                    // game.paint may leave a translation and clip on the buffer. Undo them so
                    // the soft key strip lands at getGameHeight in screen coordinates.
                    int xtrans = bufferGraphics.getTranslateX();
                    int ytrans = bufferGraphics.getTranslateY();
                    bufferGraphics.translate(-1*xtrans, -1*ytrans);
            		bufferGraphics.setClip(0,0, this.getWidth(), this.getHeight());
                    bufferGraphics.drawImage(softKeyImage, 0, getGameHeight(), Graphics.LEFT | Graphics.TOP);
                    painting = false;
                    
                    // serviceRepaints waits until the pending paint has run, so the buffer is
                    // copied before the next tick draws into it again.
                    repaint();
                    serviceRepaints();

                    hidden = false;
                }
            } catch (Exception e) {
			}

			frameEnd = System.currentTimeMillis();
			timeTaken = frameEnd - frameStart;
			frameCount++;
			
			long sleepTime;
			if (frameLimited)
			{
				// Example: with frameInterval 50, a 30 ms frame and averageDelay 2, the loop
				// sleeps 18 ms; a frame that overruns still sleeps 1 ms.
				sleepTime = frameInterval - timeTaken - averageDelay;
				if (sleepTime <= 0) {
					sleepTime = 1;
				}
			} else {
				sleepTime = 1;
			}

			try {
				Thread.sleep(sleepTime);
			} catch (Exception e) {}
			
			millis = System.currentTimeMillis() - frameEnd;
            // Only the first 21 sleeps after a reset are sampled, after which averageDelay stays
            // fixed. Overshoot is capped at 3 ms per sample; sleeping 20 ms when 18 were asked
            // adds 2 to the sum.
            if ((sleepTime > 0) && (sampleCount <= 20L)) {
                ++sampleCount;
                lateness = millis - sleepTime;
                
                if (lateness > 3) {
                	lateness = 3;
                }

                lateSum += lateness;
                averageDelay = lateSum / sampleCount;
            }
		}
	}

	private static long oldestSampleTime() {
        return frameTimes[(frameIndex + 1) % 20];
    }

    /**
     * Counts intervals between stamps: 19 between 20 stamps once full, otherwise frameIndex
     * intervals since the reset time in slot 0.
     */
    private static int getSampleCount() {
        return historyFull ? 20 - 1 : frameIndex;
    }

    // frames per second, scaled by 1024
    public final long getFrameRate() {
        // scaledSpan is the span in seconds times 1024, so samples times 1024 times 1024 divided
        // by it gives frames per second times 1024. Example: 19 intervals over 950 ms give
        // scaledSpan 973 and a result of 20475, about 20 fps.
        long timespan = frameTimes[frameIndex] - oldestSampleTime();
        long samples = getSampleCount();
        long scaledSpan = ((timespan + 1L) << 10) / 1000L;

        return (samples << 20) / scaledSpan;
    }

    public final long getRawFrameRate() {
        // Frames per second times 1000; 19 intervals over 950 ms give 20000. The span is held at 1
        // ms or more, so it never divides by zero.
        long timespan = Math.max(1L, frameTimes[frameIndex] - oldestSampleTime());
        long samples = getSampleCount();

        return (samples * 1000000L) / timespan;
    }
    
    public void paint(Graphics g)
    {
    	// While the loop is drawing into the buffer, a system repaint shows nothing rather than a
    	// half-drawn frame.
    	if (!painting)
    	{
    		// draw the buffer only once per frame
    		if (!painted)
    		{
    			painted = true;
    			g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    		}
    	}
    }
    
    public void keyPressed(int keyCode) {
	    // Game actions are checked first, so a number key the device maps to a game action never
	    // reaches the inner switch. Keys 1, 3, 7 and 9 set two direction flags for diagonal input.
	    switch (getGameAction(keyCode)) {
		    case Canvas.UP:
		    	StackGame.setUpKey(true);
		    	break;

		    case Canvas.DOWN:
		    	StackGame.setDownKey(true);
		    	break;

		    case Canvas.LEFT:
		    	StackGame.setLeftKey(true);
		    	break;

		    case Canvas.RIGHT:
		    	StackGame.setRightKey(true);
		    	break;

		    case Canvas.FIRE:
		    	StackGame.setSelectKey(true);
		    	break;

		    default:
		    	switch (keyCode) {
		            case KEY_NUM1:
		            	StackGame.setUpKey(true);
		            	StackGame.setLeftKey(true);
		            	break;

		            case KEY_NUM2:
		            	StackGame.setUpKey(true);
		            	break;

		            case KEY_NUM3:
		            	StackGame.setUpKey(true);
		            	StackGame.setRightKey(true);
		            	break;

		            case KEY_NUM4:
		                StackGame.setLeftKey(true);
		                break;

			        case KEY_NUM5:
		                StackGame.setSelectKey(true);
			        	break;

		            case KEY_NUM6:
		            	StackGame.setRightKey(true);
		            	break;

		            case KEY_NUM7:
		            	StackGame.setDownKey(true);
		            	StackGame.setLeftKey(true);
		            	break;

		            case KEY_NUM8:
		                StackGame.setDownKey(true);
		                break;

		            case KEY_NUM9:
		            	StackGame.setDownKey(true);
		            	StackGame.setRightKey(true);
		            	break;

		            case KEY_POUND:
		            // These codes are routed like pound and star to the right and left commands
		            // whose labels the strip shows.
		            case -7:
		            	this.commandAction(StackGame.rightCommand, null);
		            	break;
		            	
		            case KEY_STAR:
		            case -6:
		            	this.commandAction(StackGame.leftCommand, null);
		            	break;
		    	}
		    	break;
	    }
    }

    public void keyReleased(int keyCode) {
	    // Mirrors keyPressed to clear the same flags; the command keys act on press only, so they
	    // have no case here.
	    switch (getGameAction(keyCode)) {
		   	case Canvas.UP:
		   		StackGame.setUpKey(false);
		   		break;

		    case Canvas.DOWN:
		    	StackGame.setDownKey(false);
		    	break;

		    case Canvas.LEFT:
		    	StackGame.setLeftKey(false);
		    	break;

		    case Canvas.RIGHT:
		    	StackGame.setRightKey(false);
		    	break;

		    case Canvas.FIRE:
		    	StackGame.setSelectKey(false);
		    	break;

		    default:
		    	switch (keyCode) {
		            case KEY_NUM1:
		            	StackGame.setUpKey(false);
		            	StackGame.setLeftKey(false);
		            	break;

		            case KEY_NUM2:
		            	StackGame.setUpKey(false);
		            	break;

		            case KEY_NUM3:
		            	StackGame.setUpKey(false);
		            	StackGame.setRightKey(false);
		            	break;

		            case KEY_NUM4:
		                StackGame.setLeftKey(false);
		                break;

			        case KEY_NUM5:
		                StackGame.setSelectKey(false);
			        	break;

		            case KEY_NUM6:
		            	StackGame.setRightKey(false);
		            	break;

		            case KEY_NUM7:
		            	StackGame.setDownKey(false);
		            	StackGame.setLeftKey(false);
		            	break;

		            case KEY_NUM8:
		                StackGame.setDownKey(false);
		                break;

		            case KEY_NUM9:
		            	StackGame.setDownKey(false);
		            	StackGame.setRightKey(false);
		            	break;
		    	}
		    	break;
	    }
    }
    
    public final int getCanvasWidth()
    {
    	return this.getWidth();
    }

    public final int getGameHeight()
    {
    	// The soft-key strip is stamped at this height, below the area the game is given.
    	return this.getHeight() - softKeyHeight;
    }
    
    public final void invalidateStatus(Command command)
    {
    	softKeysDrawn = false;
    	// set a flag that status needs redrawing
    }
    
    public void commandAction(Command command, Displayable displayable)
    {
    	// Any command passed in must be an IndexedCommand or the cast throws; a key press with no
    	// command set passes null through the cast.
    	StackGame.markKeyPressed((IndexedCommand)command);
    }
    
    public final void setBufferFont(Font font)
    {
    	// Sets the font for game drawing only; the soft-key strip keeps the font set on it in
    	// init.
    	bufferGraphics.setFont(font);
    }
    
    public final StackGame getGame()
    {
    	return game;
    }
    
	// vibration is not supported on this canvas
    public final void vibrate(int duration)
    {
    	
    }
    
	// MIDP 1.x cannot open browsers
    public final void openUrl(String url) throws Exception
    {
    	throw new Exception("midp1 does not support browsing");
    }
    
    public final int getMode()
    {
    	return 1;
    }
  
}
