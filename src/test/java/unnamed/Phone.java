package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import app.GameHost;

/**
 * Starts a MIDlet in MicroEmulator's Headless, in this JVM, and works its canvas as a phone does:
 * through the canvas's own key calls. One MIDlet per JVM: the canvases and the game are static.
 */
final class Phone
{
	static Canvas canvas;
	static GameView view;
	static StackGame game;

	static void start(String midlet) throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", midlet });
		waitFor(() -> StackGame.started && GameHost.currentMidlet != null
				&& Display.getDisplay(GameHost.currentMidlet).getCurrent() instanceof GameView);
		canvas = (Canvas) Display.getDisplay(GameHost.currentMidlet).getCurrent();
		view = (GameView) canvas;
		game = view.getGame();
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static void keyPressed(int keyCode) throws Exception
	{
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
	}

	static void keyReleased(int keyCode) throws Exception
	{
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
	}

	static void press(int keyCode) throws Exception
	{
		keyPressed(keyCode);
		keyReleased(keyCode);
	}

	/** Holds the frames between two ticks, as a pause that is not confirmed does. */
	static void freeze()
	{
		StackGame.pauseRequested = true;
		sleep(150);
	}

	static void unfreeze()
	{
		StackGame.pauseRequested = false;
	}

	static boolean framesRun()
	{
		int ticks = game.music.ticksSincePlay;
		sleep(300);
		return game.music.ticksSincePlay > ticks;
	}

	static int topLeft()
	{
		return game.engine.left[game.engine.count - 1];
	}

	static int topRight()
	{
		return game.engine.right[game.engine.count - 1];
	}

	/**
	 * Drops the sliding block, with SELECT, once its left edge satisfies where; returns that edge.
	 */
	static int dropWhen(IntPredicate where) throws Exception
	{
		long score = game.score;
		while(true)
		{
			waitFor(() -> where.test(game.blockX));
			freeze();
			int x = game.blockX;
			if(where.test(x))
			{
				press(Canvas.KEY_NUM5);
				unfreeze();
				waitFor(() -> game.score != score || game.state != StackGame.PLAY);
				return x;
			}
			unfreeze();
		}
	}

	/** Drops blocks at the left edge until one misses. */
	static void endRound() throws Exception
	{
		while(game.state == StackGame.PLAY)
		{
			dropWhen(x -> x == 0 || x + game.blockWidth <= topLeft() || x >= topRight());
		}
	}

	/** Ends the round, then goes back to the menu. */
	static void finishRound() throws Exception
	{
		endRound();
		StackGame.markKeyPressed(StackGame.rightCommand);
		waitFor(() -> game.state == StackGame.MENU);
	}

	static int[] pixels(Image image, int x, int y, int width, int height)
	{
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		for(int i = 0; i < rgb.length; ++i)
		{
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/** The world rectangle at (x, y) as drawScene draws it in full. */
	static Image fullRedraw(GameEngine engine, int x, int y, int width, int height)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.translate(-x, -y);
		engine.drawScene(g, x, x + width, y, y + height, 0);
		return image;
	}
}
