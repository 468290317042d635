/*
 * Plays the stacking game on the canvas Startup picks on a Nokia MIDP 2 emulator, driving it
 * through Phone's key presses and soft keys, and checks scoring, the high-score record, commands,
 * pausing, music and drawing. One MIDlet and one game serve the whole class, so each test that
 * starts a round ends it back in the menu, which the next startRound asserts. Some tests build
 * their own GameEngine, RollingDigits or TileScrollBuffer and compare their pixels with images
 * drawn directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

import app.GameHost;

/**
 * A Nokia MIDP 2 phone, started as the host starts the MIDlet: Startup picks GameCanvas. The game
 * itself is played here.
 */
public class NokiaPhoneTest extends NokiaCanvasCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Started through Startup itself rather than CanvasStartup, so Startup's own choice of
		// canvas is tested.
		Phone.start("unnamed.Startup");
	}

	int profile()
	{
		return 2;
	}

	/**
	 * UP puts the cursor on Start, and KEY_NUM5 reaches the game as the select key that starts a
	 * round from the menu.
	 */
	private static void startRound() throws Exception
	{
		assertEquals(StackGame.MENU, game.state);
		press(canvas.getKeyCode(Canvas.UP));
		press(Canvas.KEY_NUM5);
		waitFor(() -> game.state == StackGame.PLAY);
	}

	@Test
	public void startupShowsGameCanvasFullScreen()
	{
		assertEquals(GameCanvas.class, canvas.getClass());
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.getHeight());
		// The game area is the full height less the soft-key bar, one font line plus two pixels.
		assertEquals(canvas.getHeight() - GameEngine.fontHeight - 2, view.getGameHeight());
	}

	@Test
	public void roundPlayedByKeysSavesTheHighScore() throws Exception
	{
		// Both the field and the stored record are reset, so this round's score of 2 is a new high
		// whatever earlier tests saved.
		game.highScore = 0;
		RecordStorage.saveLong(0, StackGame.HIGH_SCORE_RECORD);
		startRound();
		assertEquals(1, game.engine.count);
		// The base block runs from width/4 to width - width/4, so its edges sum to the width; for
		// 176 they are 44 and 132.
		assertEquals(view.getCanvasWidth(), topLeft() + topRight());

		// This drop cannot miss: the sliding block is as wide as the base and stays inside the
		// canvas, so it always overlaps it.
		keyPressed(Canvas.KEY_NUM5);
		waitFor(() -> game.engine.count == 2);
		// held, the key does not act again
		keyPressed(Canvas.KEY_NUM5);
		// The second keyPressed has no release before it, so setKey records no new hit and the
		// count stays 2 while frames run.
		assertTrue(framesRun());
		keyReleased(Canvas.KEY_NUM5);
		assertEquals(2, game.engine.count);
		assertEquals(1, game.score);

		// Waits until the block overlaps the top block, so the drop lands and scores.
		dropWhen(x -> x + game.blockWidth > topLeft() && x < topRight());
		assertEquals(3, game.engine.count);
		assertEquals(2, game.score);
		// The opposite condition makes this drop miss, ending the round without adding a block.
		dropWhen(x -> x + game.blockWidth <= topLeft() || x >= topRight());
		assertEquals(StackGame.OVER, game.state);
		assertEquals(3, game.engine.count);
		assertEquals(2, game.highScore);
		assertEquals(2, RecordStorage.loadLong(StackGame.HIGH_SCORE_RECORD));

		softKey(true);
		waitFor(() -> game.state == StackGame.MENU);
		// A new StackGame reads the high score back from the record store in its constructor.
		assertEquals(2, new StackGame(view).highScore);
	}

	@Test
	public void dropCutsTheOverhangOnEitherSide() throws Exception
	{
		startRound();
		int left = topLeft(), width = game.blockWidth;
		// With its left edge between 0 and the top block's left edge, the block keeps from that
		// edge to its own right edge, cutting the left overhang.
		int x = dropWhen(at -> at > 0 && at < left);
		assertEquals(left, topLeft());
		assertEquals(x + width, topRight());
		assertEquals(x + width - left, game.blockWidth);

		int newLeft = topLeft(), right = topRight();
		// The sliding block is as wide as the top block, so a left edge past newLeft puts its
		// right edge past right and the right overhang is cut.
		x = dropWhen(at -> at > newLeft && at < right - 4);
		assertEquals(x, topLeft());
		assertEquals(right, topRight());
		assertEquals(right - x, game.blockWidth);
		finishRound();
	}

	@Test
	public void eachScreenHasItsCommandsAndNullDoesNothing() throws Exception
	{
		assertEquals(0, StackGame.leftCommand.index);
		assertEquals("Exit", StackGame.leftCommand.getLabel());
		assertEquals("Start", StackGame.rightCommand.getLabel());
		IndexedCommand start = StackGame.rightCommand;
		// With no right command, # hands markKeyPressed a null, which it ignores, so the menu
		// stays while frames run.
		StackGame.rightCommand = null;
		press('#');
		assertTrue(framesRun());
		assertEquals(StackGame.MENU, game.state);
		StackGame.rightCommand = start;

		// Each state swaps only the right command, Start 1, Pause 2, Resume 3, Menu 4, while Exit
		// stays on the left; -7 and # both fire it.
		press(-7);
		waitFor(() -> game.state == StackGame.PLAY);
		assertEquals(2, StackGame.rightCommand.index);
		assertEquals("Pause", StackGame.rightCommand.getLabel());
		press('#');
		waitFor(() -> game.state == StackGame.PAUSED);
		assertEquals(3, StackGame.rightCommand.index);
		assertEquals("Resume", StackGame.rightCommand.getLabel());
		press(-7);
		waitFor(() -> game.state == StackGame.PLAY);
		endRound();
		assertEquals(4, StackGame.rightCommand.index);
		assertEquals("Menu", StackGame.rightCommand.getLabel());
		assertEquals(0, StackGame.leftCommand.index);
		press('#');
		waitFor(() -> game.state == StackGame.MENU);
		assertEquals(1, StackGame.rightCommand.index);
	}

	@Test
	public void hiddenOrPausedByTheHostTheFramesStopUntilShownOrStarted() throws Exception
	{
		startRound();
		GameCanvas gameCanvas = (GameCanvas) canvas;
		// hideNotify pauses without confirmation, so the request alone stops the frames.
		gameCanvas.hideNotify();
		waitFor(() -> game.state == StackGame.PAUSED);
		assertFalse(StackGame.pauseConfirmed);
		assertFalse(framesRun());
		// Showing the canvas restarts the frames but leaves the game paused until Resume.
		gameCanvas.showNotify();
		assertTrue(framesRun());
		assertEquals(StackGame.PAUSED, game.state);

		press(-7);
		waitFor(() -> game.state == StackGame.PLAY);
		assertFalse(StackGame.pauseRequested);
		Startup midlet = (Startup) GameHost.currentMidlet;
		// pauseApp stops the frames in the same way; after startApp they run again and the same
		// canvas is still current.
		midlet.pauseApp();
		waitFor(() -> game.state == StackGame.PAUSED);
		assertFalse(framesRun());
		midlet.startApp();
		assertTrue(framesRun());
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
		press(-7);
		waitFor(() -> game.state == StackGame.PLAY);
		finishRound();
	}

	@Test
	public void counterRollsToTheScore() throws Exception
	{
		startRound();
		dropWhen(x -> x + game.blockWidth > topLeft() && x < topRight());
		RollingDigits counter = game.counter;
		// The settled counter: white, with score 1 padded to twelve digits, each digit spaced by
		// the width of 0 inside a 3-pixel margin.
		Image expected = Image.createImage(counter.width, counter.height);
		Graphics g = expected.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, counter.width, counter.height);
		String digits = "000000000001";
		for(int i = 0; i < digits.length(); ++i)
		{
			g.drawImage(GameEngine.digitImages[digits.charAt(i) - '0'], 3 + i * GameEngine.digitWidths[0], 3, Graphics.LEFT | Graphics.TOP);
		}
		int[] settled = pixels(expected, 0, 0, counter.width, counter.height);
		// Just after the drop the counter is still rolling, so it differs from the settled image
		// until later frames reach it.
		assertFalse("rolling", Arrays.equals(settled, pixels(counter.image, 0, 0, counter.width, counter.height)));
		waitFor(() -> Arrays.equals(settled, pixels(counter.image, 0, 0, counter.width, counter.height)));
		finishRound();
	}

	@Test
	public void counterRollsOnThroughTheWheelToAHigherTarget()
	{
		// from 5 to 12 the ones digit rolls on through 6, 7, 8, 9 and 0 to 2
		RollingDigits counter = new RollingDigits(12, 0, 0, 0xFFFFFF);
		// The wheel stacks 0 to 9 and 0 again, one font height apart, so any one-digit window
		// between two neighbouring digits appears in it.
		int width = GameEngine.digitWidths[0], height = GameEngine.fontHeight;
		Image wheel = Image.createImage(width, 11 * height);
		for(int d = 0; d <= 10; ++d)
		{
			wheel.getGraphics().drawImage(GameEngine.digitImages[d % 10], 0, d * height, Graphics.LEFT | Graphics.TOP);
		}
		counter.setTarget(5, false);
		// Two hundred frames before the new target, so the ones digit starts from 5.
		for(int i = 0; i < 200; ++i)
		{
			counter.animate(false);
		}
		counter.setTarget(12, false);
		counter.animate(false);
		// The ones digit is the rightmost, inside the 3-pixel margin.
		int[] ones = pixels(counter.image, counter.width - 3 - width, 3, width, height);
		int shown = 0;
		while(shown < 10 * height && !Arrays.equals(ones, pixels(wheel, 0, shown, width, height)))
		{
			++shown;
		}
		// One frame toward 12 must show between 5 and 7, so the wheel moves up from 5 rather than
		// back toward 2.
		assertTrue("shown at " + shown, shown > 5 * height && shown < 7 * height);
	}

	@Test
	public void towerScrollsCleanlyAsItGrows() throws Exception
	{
		startRound();
		// Drops near the top block's left edge until the camera has risen at least two block
		// heights, 20 pixels.
		while(game.cameraY > -2 * GameEngine.BLOCK_HEIGHT)
		{
			dropWhen(x -> Math.abs(x - topLeft()) <= 4);
		}
		int width = view.getCanvasWidth(), height = view.getGameHeight();
		// Freezing keeps cameraY and the buffer still while its tiles are compared with a full
		// redraw at the camera position.
		freeze();
		Image tiles = Image.createImage(width, height);
		Graphics g = tiles.getGraphics();
		g.translate(0, -game.cameraY);
		game.scroll.drawTiles(g);
		int[] expected = pixels(fullRedraw(game.engine, 0, game.cameraY, width, height), 0, 0, width, height);
		unfreeze();
		assertArrayEquals(expected, pixels(tiles, 0, 0, width, height));
		finishRound();
	}

	@Test
	public void scrollBufferRedrawsWhatEveryMoveExposes()
	{
		GameEngine engine = new GameEngine();
		// A fixed seed gives the same blocks and moves on every run.
		Random random = new Random(7);
		for(int i = 0; i < 60; ++i)
		{
			int x = random.nextInt(150);
			engine.addBlock(x, x + 10 + random.nextInt(60));
		}
		int width = 64, height = 48;
		TileScrollBuffer scroll = new TileScrollBuffer(width, height, GameEngine.font, engine, 0);
		int x = 0, y = -100;
		for(int step = 0; step < 300; ++step)
		{
			// small moves reuse pixels, some wrap, and the largest redraw everything
			x += random.nextInt(3) == 0 ? 0 : random.nextInt(2 * width + 20) - width - 10;
			y += random.nextInt(3) == 0 ? 0 : random.nextInt(2 * height + 20) - height - 10;
			scroll.moveTo(x, y);
			scroll.renderDirtyRects();
			Image tiles = Image.createImage(width, height);
			Graphics g = tiles.getGraphics();
			g.translate(-x, -y);
			scroll.drawTiles(g);
			// After every move the buffered tiles at (x, y) must equal drawing the scene from
			// scratch there.
			assertArrayEquals("at " + x + ", " + y, pixels(fullRedraw(engine, x, y, width, height), 0, 0, width, height),
					pixels(tiles, 0, 0, width, height));
		}
	}

	@Test
	public void musicPlaysInRoundsAndStaysOffOnceSwitchedOff() throws Exception
	{
		assertTrue(game.music.isEnabled());
		startRound();
		waitFor(() -> game.music.isPlaying());
		// Here -7 fires Pause and then Resume: pausing stops the MIDI, resuming restarts it, and
		// the game over stops it.
		press(-7);
		waitFor(() -> game.state == StackGame.PAUSED);
		assertFalse(game.music.isPlaying());
		press(-7);
		waitFor(() -> game.music.isPlaying());
		endRound();
		assertFalse(game.music.isPlaying());
		press(-7);
		waitFor(() -> game.state == StackGame.MENU);

		// On the Music line RIGHT toggles the music off and saves the choice, which a new
		// StackGame reads back.
		press(canvas.getKeyCode(Canvas.DOWN));
		press(canvas.getKeyCode(Canvas.RIGHT));
		waitFor(() -> !game.music.isEnabled());
		startRound();
		assertTrue(framesRun());
		assertFalse(game.music.isPlaying());
		finishRound();
		assertFalse(new StackGame(view).music.isEnabled());

		press(canvas.getKeyCode(Canvas.DOWN));
		// LEFT toggles it as well, turning the music on again and leaving the record at 1 for
		// later tests.
		press(canvas.getKeyCode(Canvas.LEFT));
		waitFor(() -> game.music.isEnabled());
		assertEquals(1, RecordStorage.loadInt(StackGame.MUSIC_RECORD));
	}

	@Test
	public void loadMidisReadsEveryClip() throws Exception
	{
		MidiMusic music = new MidiMusic();
		music.loadMidis();
		// midis.dat holds a clip count, then each clip as a length and its bytes.
		DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/midis.dat"));
		assertEquals(data.readInt(), music.midiStreams.length);
		for(int i = 0; i < music.midiStreams.length; ++i)
		{
			byte[] clip = new byte[data.readInt()];
			data.readFully(clip);
			// A buffer one byte longer shows that each stream yields exactly its clip's bytes.
			byte[] loaded = new byte[clip.length + 1];
			assertEquals(clip.length, music.midiStreams[i].read(loaded, 0, loaded.length));
			assertArrayEquals(clip, Arrays.copyOf(loaded, clip.length));
			// Java Sound must parse each clip as a MIDI sequence with a nonzero length.
			assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(clip)).getTickLength() > 0);
		}
	}
}
