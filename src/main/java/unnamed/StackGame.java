package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The tower-stacking game. A block slides above the tower; dropping it keeps the part over the
 * top block and cuts off the rest, and a block that misses ends the round. The canvases tick and
 * paint it from their frame threads and hand it keys and commands through the static members.
 */
public final class StackGame
{
	public static boolean started = false;
	public static boolean pauseRequested = false;
	public static boolean pauseConfirmed = false;
	public static IndexedCommand leftCommand;
	public static IndexedCommand rightCommand;

	private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_SELECT = 16, KEY_FIRE = 32;
	private static int keysDown = 0;
	private static int keyHits = 0;
	private static IndexedCommand commandHit = null;

	static final int MENU = 0, PLAY = 1, PAUSED = 2, OVER = 3;
	private static final IndexedCommand EXIT = new IndexedCommand( "Exit", Command.EXIT, 1, 0 );
	private static final IndexedCommand START = new IndexedCommand( "Start", Command.SCREEN, 1, 1 );
	private static final IndexedCommand PAUSE = new IndexedCommand( "Pause", Command.SCREEN, 1, 2 );
	private static final IndexedCommand RESUME = new IndexedCommand( "Resume", Command.SCREEN, 1, 3 );
	private static final IndexedCommand TO_MENU = new IndexedCommand( "Menu", Command.SCREEN, 1, 4 );

	static final String HIGH_SCORE_RECORD = "highscore";
	static final String MUSIC_RECORD = "music";

	private final GameView view;
	final GameEngine engine = new GameEngine();
	final MidiMusic music = new MidiMusic();
	TileScrollBuffer scroll;
	RollingDigits counter;

	int state = MENU;
	int cursor = 0;
	long score = 0;
	long highScore = 0;
	int cameraY = 0;
	/** The sliding block: its left edge, width and direction (1 right, -1 left). */
	int blockX, blockWidth, blockDir;

	public StackGame( GameView view )
	{
		this.view = view;
		view.setFrameInterval( 50 );
		view.setBufferFont( GameEngine.font );
		try
		{
			music.loadMidis();
			music.setEnabled( RecordStorage.loadInt( MUSIC_RECORD ) != 0 );
		}
		catch( Exception ex )
		{
			// no MIDI on this phone: loadMidis has switched the music off; no record: it stays on
		}
		try
		{
			highScore = RecordStorage.loadLong( HIGH_SCORE_RECORD );
		}
		catch( Exception ex )
		{
			// no record: no high score yet
		}
		counter = new RollingDigits( 12, view.getCanvasWidth(), view.getCanvasWidth(), 0xFFFFFF );
		leftCommand = EXIT;
		rightCommand = START;
		view.invalidateStatus( EXIT );
		view.invalidateStatus( START );
		started = true;
	}

	private static synchronized void setKey( int key, boolean down )
	{
		// a key acts once per press: only the change from up to down counts
		if( down && ( keysDown & key ) == 0 )
			keyHits |= key;
		keysDown = down ? keysDown | key : keysDown & ~key;
	}

	public static void setUpKey( boolean down )
	{
		setKey( KEY_UP, down );
	}

	public static void setDownKey( boolean down )
	{
		setKey( KEY_DOWN, down );
	}

	public static void setLeftKey( boolean down )
	{
		setKey( KEY_LEFT, down );
	}

	public static void setRightKey( boolean down )
	{
		setKey( KEY_RIGHT, down );
	}

	public static void setSelectKey( boolean down )
	{
		setKey( KEY_SELECT, down );
	}

	public static void setFireKey( boolean down )
	{
		setKey( KEY_FIRE, down );
	}

	/**
	 * Queues a command for the next tick; null (a soft key with no command) does nothing.
	 */
	public static synchronized void markKeyPressed( IndexedCommand command )
	{
		if( command != null )
			commandHit = command;
	}

	private static synchronized int takeKeyHits()
	{
		int hits = keyHits;
		keyHits = 0;
		return hits;
	}

	private static synchronized IndexedCommand takeCommand()
	{
		IndexedCommand command = commandHit;
		commandHit = null;
		return command;
	}

	private void setRightCommand( IndexedCommand command )
	{
		view.removeCommand( rightCommand );
		rightCommand = command;
		view.invalidateStatus( command );
	}

	/**
	 * Pauses the frames until the pause request is cleared; a confirmed pause keeps them running,
	 * to draw the paused screen.
	 */
	public void pause( boolean confirmed )
	{
		pauseRequested = true;
		pauseConfirmed = confirmed;
		if( state == PLAY )
		{
			music.stopMidi();
			setRightCommand( RESUME );
			state = PAUSED;
		}
	}

	public void tick( int frame )
	{
		music.ticksSincePlay++;
		int hits = takeKeyHits();
		IndexedCommand command = takeCommand();
		if( command != null )
		{
			doCommand( command.index );
		}
		else if( state == MENU )
		{
			if( ( hits & KEY_UP ) != 0 )
				cursor = 0;
			if( ( hits & KEY_DOWN ) != 0 )
				cursor = 1;
			if( cursor == 0 && ( hits & KEY_SELECT ) != 0 )
				startRound();
			else if( cursor == 1 && ( hits & ( KEY_LEFT | KEY_RIGHT | KEY_SELECT ) ) != 0 && music.player != null )
			{
				// without a player (no MIDI on this phone) the music stays off
				music.setEnabled( !music.isEnabled() );
				RecordStorage.saveInt( music.isEnabled() ? 1 : 0, MUSIC_RECORD );
			}
		}
		else if( state == PLAY )
		{
			if( ( hits & ( KEY_SELECT | KEY_FIRE ) ) != 0 )
				drop();
			else
				slide();
			// the camera rises until the sliding block is a third of the view below its top
			int target = Math.min( 0, engine.blockTop( engine.count ) - view.getGameHeight() / 3 );
			if( cameraY > target )
				cameraY = Math.max( target, cameraY - 1 - ( cameraY - target ) / 4 );
		}

		counter.setTarget( score, false );
		counter.animate( false );
	}

	private void doCommand( int index )
	{
		switch( index )
		{
			case 0:
				music.stopMidi();
				view.exitApp();
				break;
			case 1:
				startRound();
				break;
			case 2:
				pause( true );
				break;
			case 3:
				pauseRequested = false;
				pauseConfirmed = false;
				view.resetTiming();
				setRightCommand( PAUSE );
				playMusic();
				state = PLAY;
				break;
			case 4:
				setRightCommand( START );
				state = MENU;
				break;
		}
	}

	private void playMusic()
	{
		if( music.player != null )
			music.playMidi( 0 );
	}

	private void startRound()
	{
		int width = view.getCanvasWidth();
		engine.count = 0;
		engine.groundY = view.getGameHeight();
		engine.addBlock( width / 4, width - width / 4 );
		// a new buffer starts with a full redraw
		scroll = new TileScrollBuffer( width, view.getGameHeight(), GameEngine.font, engine, 0 );
		cameraY = 0;
		score = 0;
		blockWidth = width - 2 * ( width / 4 );
		blockX = 0;
		blockDir = 1;
		setRightCommand( PAUSE );
		playMusic();
		state = PLAY;
	}

	private void slide()
	{
		int speed = Math.min( 8, 2 + (int) ( score / 5 ) );
		blockX += blockDir * speed;
		if( blockX <= 0 )
		{
			blockX = 0;
			blockDir = 1;
		}
		else if( blockX + blockWidth >= view.getCanvasWidth() )
		{
			blockX = view.getCanvasWidth() - blockWidth;
			blockDir = -1;
		}
	}

	private void drop()
	{
		int top = engine.count - 1;
		int x0 = Math.max( blockX, engine.left[ top ] );
		int x1 = Math.min( blockX + blockWidth, engine.right[ top ] );
		if( x1 <= x0 )
		{
			gameOver();
			return;
		}
		engine.addBlock( x0, x1 );
		// the buffer holds the view's pixels; draw the new block into each of its quarters
		int y0 = engine.blockTop( top + 1 );
		engine.drawScene( scroll.getLeftTopGraphics(), x0, x1, y0, y0 + GameEngine.BLOCK_HEIGHT, 0 );
		engine.drawScene( scroll.getRightTopGraphics(), x0, x1, y0, y0 + GameEngine.BLOCK_HEIGHT, 0 );
		engine.drawScene( scroll.getLeftBottomGraphics(), x0, x1, y0, y0 + GameEngine.BLOCK_HEIGHT, 0 );
		engine.drawScene( scroll.getRightBottomGraphics(), x0, x1, y0, y0 + GameEngine.BLOCK_HEIGHT, 0 );
		blockWidth = x1 - x0;
		blockX = 0;
		blockDir = 1;
		++score;
	}

	private void gameOver()
	{
		music.stopMidi();
		view.vibrate( 200 );
		if( score > highScore )
		{
			highScore = score;
			RecordStorage.saveLong( highScore, HIGH_SCORE_RECORD );
		}
		setRightCommand( TO_MENU );
		state = OVER;
	}

	public void paint( Graphics g )
	{
		int width = view.getCanvasWidth();
		int height = view.getGameHeight();
		int middle = height / 2;
		GameEngine.clearTransform( g );
		g.setClip( 0, 0, width, height );
		if( state == MENU )
		{
			g.setColor( 0x9CD0FF );
			g.fillRect( 0, 0, width, height );
			g.setColor( 0x000000 );
			g.drawString( "Start", width / 2, middle - GameEngine.fontHeight, Graphics.HCENTER | Graphics.TOP );
			g.drawString( music.isEnabled() ? "Music: On" : "Music: Off", width / 2, middle, Graphics.HCENTER | Graphics.TOP );
			g.drawString( ">", width / 4, middle - GameEngine.fontHeight * ( 1 - cursor ), Graphics.LEFT | Graphics.TOP );
			g.drawString( "High score: " + highScore, width / 2, middle + 2 * GameEngine.fontHeight, Graphics.HCENTER | Graphics.TOP );
			return;
		}

		scroll.moveTo( 0, cameraY );
		scroll.renderDirtyRects();
		g.translate( 0, - cameraY );
		scroll.drawTiles( g );
		g.setClip( 0, cameraY, width, height );
		if( state != OVER )
		{
			g.setColor( 0xFFFFFF );
			g.fillRect( blockX, engine.blockTop( engine.count ), blockWidth, GameEngine.BLOCK_HEIGHT );
		}
		GameEngine.clearTransform( g );

		g.drawImage( counter.image, width, 0, Graphics.RIGHT | Graphics.TOP );
		g.setColor( 0x000000 );
		if( state == PAUSED )
			g.drawString( "Paused", width / 2, middle, Graphics.HCENTER | Graphics.TOP );
		else if( state == OVER )
		{
			g.drawString( "Game over", width / 2, middle - GameEngine.fontHeight, Graphics.HCENTER | Graphics.TOP );
			g.drawString( "Score: " + score, width / 2, middle, Graphics.HCENTER | Graphics.TOP );
		}
	}
}
