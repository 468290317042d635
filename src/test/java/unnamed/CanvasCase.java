package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * What every canvas does with the game: runs its frames, hands it keys and soft keys, shows its
 * commands, paces the frames, and vibrates or browses as its profile allows.
 */
public abstract class CanvasCase
{
	/** Fires the left or right command as this phone's soft keys do. */
	abstract void softKey(boolean right) throws Exception;

	/** Checks that the phone shows the game's two commands. */
	abstract void assertCommandsShown() throws Exception;

	abstract int profile();

	@Test
	public void runsTheGameWithItsKeysAndSoftKeys() throws Exception
	{
		assertTrue(framesRun());
		assertEquals(StackGame.MENU, game.state);
		assertCommandsShown();
		press(canvas.getKeyCode(Canvas.DOWN));
		waitFor(() -> game.cursor == 1);
		press(canvas.getKeyCode(Canvas.UP));
		waitFor(() -> game.cursor == 0);

		softKey(true);
		waitFor(() -> game.state == StackGame.PLAY);
		assertCommandsShown();
		dropWhen(x -> x < 30);
		assertEquals(1, game.score);
		softKey(true);
		waitFor(() -> game.state == StackGame.PAUSED);
		assertTrue("a confirmed pause goes on drawing", framesRun());
		assertCommandsShown();
		softKey(true);
		waitFor(() -> game.state == StackGame.PLAY);
		finishRound();
	}

	@Test
	public void pacesItsFramesAndMeasuresTheirRate()
	{
		view.setFrameInterval(25);
		view.resetTiming();
		sleep(1500);
		long fast = view.getRawFrameRate();
		long fastFixed = view.getFrameRate();
		view.setFrameInterval(100);
		view.resetTiming();
		sleep(2500);
		long slow = view.getRawFrameRate();
		view.setFrameInterval(50);

		assertEquals(10000, slow, 1500);
		assertTrue(fast + " fps x 1000 against " + slow, fast > 2 * slow);
		// x 1024 against x 1000
		assertEquals(fast * 1024 / 1000, fastFixed, fast / 20);
	}

	@Test
	public void vibratesAndBrowsesAsItsProfileAllows()
	{
		assertEquals(profile(), view.getMode());
		view.vibrate(100);
		try
		{
			view.openUrl("http://localhost/");
			assertEquals(2, profile());
		}
		catch(Exception ex)
		{
			assertEquals(1, profile());
			assertEquals("midp1 does not support browsing", ex.getMessage());
		}
	}
}
