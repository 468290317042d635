/*
 * Runs the game on a full-screen canvas. init builds an off-screen frame buffer and a status-strip
 * image, creates the StackGame and starts a thread. That thread's run loop ticks the game, has it
 * paint into the buffer, stamps the soft-key label strip under the game area, then shows the
 * buffer through repaint and serviceRepaints. Key events on the UI thread become StackGame key
 * flags or soft-command presses. The loop paces itself by frameInterval, corrects each sleep by
 * measured oversleep, and keeps a 20-slot ring of frame start times for the frame-rate getters.
 * Every field is static, so all instances share this state.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements GameView, Runnable, CommandListener {

	/** フレーム計測開始時刻 (ms) */
	private static long startTime;
	
	/** フレーム計測中の総フレーム数 */
	private static long frameCount;
	
	/** 背景バッファ */
	private static Graphics bufferGraphics;
	/**
	 * Off-screen image that the whole frame is composed into; init sizes it to the canvas, and
	 * paint only ever copies it to the screen.
	 */
	private static Image bufferImage;
	
	/**
	 * Graphics and image for the soft-key label strip. They are redrawn only when statusDrawn is
	 * false, then copied into the bottom statusHeight rows of bufferImage each frame.
	 */
	private static Graphics statusGraphics;
	private static Image statusImage;
	
	/** 画面サイズ */
	private static int canvasWidth = 0;
	/**
	 * Height of the label strip. It is 32 until init replaces it with the small font's height plus
	 * 2, and getGameHeight subtracts it from the canvas height.
	 */
	private static int statusHeight = 32;
	
	/** tick実行回数 */
	private static int tickCount = 0;
	
	/** ゲームクラス */
	private static StackGame game;
	
	/** Startup */
	private static Startup startup;
	
	private static String lastMessage = null;

	/**
	 * ハイド
	 */
	private static boolean hidden = false;
	
	// should init to zero, so early frames won't be skipped
	private static long lateness = 0;
	/**
	 * Running sum and mean of measured oversleep in ms, taken from the first samples after
	 * resetTiming; averageLateness is subtracted from each planned sleep.
	 */
	private static long latenessSum = 0;
	private static long averageLateness = 0;
	private static long sampleCount = 0;
	 
	// フレームレートのカウント
	private static boolean limitFrames = true;
	/**
	 * Target ms per frame when limitFrames is on. With the default 0, every computed sleep is zero
	 * or below and is clamped to 1 ms.
	 */
	private static long frameInterval = 0;
	/**
	 * Ring buffer of frame start times. sampleIndex is the slot written most recently, and
	 * sampleBufferFull becomes true once the index reaches the last slot.
	 */
	private static int sampleIndex = 0;
	private static final int FRAME_SAMPLE_SIZE = 20;
	private static long[] sampleTimes = new long[FRAME_SAMPLE_SIZE];
	private static boolean sampleBufferFull = false;
	
	/**
	 * repainting is true while the game thread draws into bufferImage, so paint skips a half-built
	 * frame. painted stops paint from copying the same finished frame twice. Setting statusDrawn
	 * false forces the label strip to be rebuilt on the next tick.
	 */
	private static boolean repainting;
	private static boolean painted = false;
	private static boolean statusDrawn = false;
	
	/**
	 * Create the Canvas
	 */
	public GameCanvas() {
	}
	
	/**
	 * Pauses the game once per hide. hidden stays true until the run loop renders a frame, so
	 * repeated hide notifications before then do not call pause again.
	 */
	public void hideNotify() {
		if(game != null) {
			if(StackGame.started && !hidden) {
				hidden = true;
				game.pause(false);
			}
		}
	}
	
	/**
	 * Only clears the pause request; the run loop's guard tests pauseRequested, so ticking resumes
	 * on its next pass.
	 */
	public void showNotify() {
		if(game != null) {
			if(StackGame.started) {
				StackGame.pauseRequested = false;
			}
		}
	}
	
	
	/**
	 * ゲームを初期化する
	 */
	public final void init(Startup startup) {

		GameCanvas.startup = startup;
		
		// Image and font failures are swallowed, so the game is still created. If StackGame
		// construction throws, the method returns before the loop thread starts.
		try {
			try {
				bufferImage = Image.createImage(this.getWidth(), this.getHeight());
				bufferGraphics = bufferImage.getGraphics();
				Font font = Font.getDefaultFont();
				
				try {
					// 小さいフォントをチョイス
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				} catch(Exception ex) {
					font = Font.getDefaultFont();
				}
				
				canvasWidth = this.getWidth();
				// The strip is one small-font line with a pixel above and below; e.g. a 14 px font
				// gives statusHeight 16.
				statusHeight = font.getHeight()+2;
				statusImage = Image.createImage(canvasWidth, statusHeight);
				statusGraphics = statusImage.getGraphics();
				statusGraphics.setFont(font);
			} catch (Exception ex) {
				// 画像の生成に失敗した
			}
			
			startTime = 0;
			frameCount = 0;
			game = new StackGame(this);
		} catch (Exception ex) {
			// ゲームの生成に失敗した
			ex.printStackTrace();
			return;
		}
		
		lateness = 0;
		latenessSum = 0;
		averageLateness = 0;
		sampleCount = 0;
		startTime = System.currentTimeMillis();
		frameCount = 0;
		
		resetTiming();

		// Set up a new thread so that game execution and input
		// handling can go on independently
		new Thread(this).start();		
	}
	
	/**
	 * 終了
	 */
	public final void exitApp() {
		startup.exitApp();
	}
	
	/** Initialize the timing variables */
	public final void resetTiming() {
		startTime = System.currentTimeMillis();
		frameCount = 0;
		
		lateness = 0;
		latenessSum = 0;
		averageLateness = 0;
		sampleCount = 0;
		
		// Every slot is seeded with the start time. Before the ring fills, the slot after
		// sampleIndex still holds startTime, so the frame-rate getters measure from the reset.
		for(int i=0; i < FRAME_SAMPLE_SIZE; i++) {
			sampleTimes[i] = startTime;
		}
		sampleIndex = 0;
		sampleBufferFull = false;
	}
	
	/**
	 * limitFramesを外部から設定できるように　どうぞお好きなように…
	 * @param limitFrames
	 */
	public final void setLimitFrames(boolean limitFrames) {
		GameCanvas.limitFrames = limitFrames;
	}

	/**
	 * frameIntervalを外部から設定できるように
	 * @param frameInterval
	 */
	public final void setFrameInterval(long frameInterval) {
		GameCanvas.frameInterval = frameInterval;
	}

	public void run() {
		long beforeTime, afterTime, sleepTime, runtime;

		resetTiming();
		
		beforeTime = 0;
		afterTime = 0;
		sleepTime = 0;
		runtime = 0;
		
		while (true) {
			beforeTime = System.currentTimeMillis();
			// Advance the ring, then record this frame's start. Reaching the last slot marks the
			// ring full, e.g. on the 19th frame after a reset.
			sampleIndex = (sampleIndex+1) % FRAME_SAMPLE_SIZE; 
			sampleTimes[sampleIndex] = beforeTime;
			if (sampleIndex == FRAME_SAMPLE_SIZE-1) sampleBufferFull = true;
			
			// Do the simulation -- always do something
			try {
				// Ticks run when no pause is requested, or when a requested pause has been
				// confirmed. Otherwise nothing is drawn, but the pass is still timed, counted and
				// slept.
				if(!StackGame.pauseRequested || StackGame.pauseConfirmed) {
					tickCount++;
					repainting = true;
					painted = false;
					game.tick(tickCount);
					
					if(!statusDrawn) {
						statusGraphics.setColor(0xffffff);
						statusGraphics.fillRect(0, 0, canvasWidth, statusHeight);
						statusGraphics.setColor(0x000000);
						if(StackGame.leftCommand != null) {
							statusGraphics.drawString(StackGame.leftCommand.getLabel(), 0, 1, Graphics.LEFT|Graphics.TOP);
						}
						if(StackGame.rightCommand != null) {
							statusGraphics.drawString(StackGame.rightCommand.getLabel(), this.getWidth()-1, 1, Graphics.RIGHT|Graphics.TOP);
						}
						statusDrawn = true;
					}
					
					// bufferを描画
					game.paint(bufferGraphics);

					// 描画座標をもとに戻す
					int translateX = bufferGraphics.getTranslateX();
					int translateY = bufferGraphics.getTranslateY();
					bufferGraphics.translate(-1*translateX, -1*translateY);
					bufferGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
					bufferGraphics.drawImage(statusImage, 0, this.getGameHeight(), Graphics.LEFT|Graphics.TOP);

					// The frame is finished before repainting is cleared, and serviceRepaints
					// waits until the pending paint has copied it.
					repainting = false;
					
					// ここで初めて本当の描画を行う
					repaint();
					serviceRepaints();
					hidden = false;
				}
			} catch(Exception ex) {
				// 何もできないもの
			}
			
			// Performance management
			afterTime = System.currentTimeMillis();
			runtime = afterTime - beforeTime;
			frameCount++;
			
			// 休み時間 
			if (limitFrames) {
				// Sleep is interval minus work time minus mean oversleep, e.g. 50 - 30 - 2 = 18
				// ms; a frame that runs late still sleeps 1 ms.
				sleepTime = frameInterval 
						  - runtime					// フレーム中にかかった時間                  [ms]
						  - averageLateness;		// レイトネスの平均値
				if (sleepTime <= 0) {
					// lagging behind schedule
					sleepTime = 1;
				}
			} else {
				sleepTime = 1; // don't skip - sleep for least amount of time (can't sleep for less)
			}

			try {
				// just sleep and we're done!
				Thread.sleep(sleepTime);  // 寝る
			} catch (Exception e) { /* supress exceptions */
			}
			
			// 実際の睡眠時間と要求した睡眠時間の差を計測して、次の休み時間を補正する
			long lagTime = System.currentTimeMillis() - afterTime; // 実際に眠っていた時間 [ms]
			// Lateness is sampled only while sampleCount is at most 20, so the mean comes from the
			// first 21 frames after a reset and then stays fixed. Each sample is capped at 3 ms,
			// while negative values pass through.
			if (sleepTime > 0 &&sampleCount <= FRAME_SAMPLE_SIZE) {
				sampleCount++;
				
				lateness = lagTime - sleepTime;			
				lateness = Math.min(lateness, 3); // no biggies - don't kill on temp slower performance
				latenessSum += lateness;
				averageLateness = latenessSum / sampleCount;
			}
		}
	}
	
	private static long getOldestSampleTime() {
		// The slot after the newest is the oldest once the ring has wrapped; before that it still
		// holds the seeded startTime.
		return sampleTimes[(sampleIndex + 1) % FRAME_SAMPLE_SIZE];
	}

	private static int getSampleCount() {
		// Number of frame intervals spanned: 19 between 20 samples once the ring is full,
		// otherwise sampleIndex intervals since the reset.
		return sampleBufferFull ? FRAME_SAMPLE_SIZE - 1 : sampleIndex;
	}
	
	public final long getFrameRate() {
		// +1: don't break when duration = 0
		long duration = sampleTimes[sampleIndex] - getOldestSampleTime() + 1;
		long count = getSampleCount();

		// fpsを1024倍した固定小数点値で返す
		return (count << 20) / ((duration << 10) / 1000);
	}

    public final long getRawFrameRate() {
    	// Gives frames per second times 1000; e.g. 19 intervals over 632 ms give 19000000/632 =
    	// 30063.
    	long duration = Math.max(1, sampleTimes[sampleIndex] - getOldestSampleTime());
		long count = getSampleCount();
		return (1000000L * count) / duration;
    }
	
	public void paint(Graphics g) {
		if(!repainting) {
			if (!painted) {
				painted = true;
				g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Game actions are checked first. Digit keys without a game action then act as eight
		// directions plus select on 5, with the corner digits setting two keys. #, *, -6 and -7
		// press the right or left soft command.
		int action = getGameAction(keyCode);
		
		switch (action) {
			case Canvas.UP:
				StackGame.setUpKey(true);
				return;
			case Canvas.DOWN:
				StackGame.setDownKey(true);
				return;
			case Canvas.LEFT:
				StackGame.setLeftKey(true);
				return;
			case Canvas.RIGHT:
				StackGame.setRightKey(true);
				return;
			case Canvas.FIRE:
				StackGame.setSelectKey(true);
				return;
				
		}
		switch (keyCode) {
			case '1':
				StackGame.setUpKey(true);
				StackGame.setLeftKey(true);
				return;
			case '2':
				StackGame.setUpKey(true);
				return;
			case '3':
				StackGame.setUpKey(true);
				StackGame.setRightKey(true);
				return;
			case '4':
				StackGame.setLeftKey(true);
				return;
			case '5':
				StackGame.setSelectKey(true);
				return;
			case '6':
				StackGame.setRightKey(true);
				return;
			case '7':
				StackGame.setDownKey(true);
				StackGame.setLeftKey(true);
				return;
			case '8':
				StackGame.setDownKey(true);
				return;
			case '9':
				StackGame.setDownKey(true);
				StackGame.setRightKey(true);
				return;

			case '#':
				commandAction(StackGame.rightCommand, null);
				break;

			case '*':
				commandAction(StackGame.leftCommand, null);
				return;

			case -6:
				commandAction(StackGame.leftCommand, null);
				return;

			case -7:
				commandAction(StackGame.rightCommand, null);
				return;
		
		}
	}
	
	public void keyReleased(int keyCode) {
		// Mirrors keyPressed for the direction and select keys; soft commands have no release
		// handling.
		int action = getGameAction(keyCode);
		switch (action) {
			case Canvas.UP:
				StackGame.setUpKey(false);
				return;

			case Canvas.DOWN:
				StackGame.setDownKey(false);
				return;

			case Canvas.LEFT:
				StackGame.setLeftKey(false);
				return;

			case Canvas.RIGHT:
				StackGame.setRightKey(false);
				return;
				
			case Canvas.FIRE:
				StackGame.setSelectKey(false);
				return;
				
		}
		switch (keyCode) {
			case '1':
				StackGame.setUpKey(false);
				StackGame.setLeftKey(false);
				return;
			case '2':
				StackGame.setUpKey(false);
				return;
			case '3':
				StackGame.setUpKey(false);
				StackGame.setRightKey(false);
				return;
			case '4':
				StackGame.setLeftKey(false);
				return;
			case '5':
				StackGame.setSelectKey(false);
				return;
			case '6':
				StackGame.setRightKey(false);
				return;
			case '7':
				StackGame.setDownKey(false);
				StackGame.setLeftKey(false);
				return;
			case '8':
				StackGame.setDownKey(false);
				return;
			case '9':
				StackGame.setDownKey(false);
				StackGame.setRightKey(false);
		}		

	}

	public final int getCanvasWidth() {
		return this.getWidth();
	}
	
	public final int getGameHeight() {
		return this.getHeight() - statusHeight;
	}

	public final void invalidateStatus(Command command) {
		// The command argument is not read; any call makes the next tick rebuild the strip from
		// StackGame's current left and right commands.
		statusDrawn = false;
	}
	
	/**
	 * コマンド実行
	 */
	public void commandAction(Command cmd, Displayable disp) {
		// Every soft command arrives here, including those raised by keyPressed with a null
		// Displayable; the cast needs an IndexedCommand or null.
		StackGame.markKeyPressed((IndexedCommand) cmd);
	}

	/**
	 * バッファのフォントを設定する
	 */
	public final void setBufferFont(Font font){
		bufferGraphics.setFont(font);
	}
	
	public final StackGame getGame() {
		return game;
	}
	
	public final void vibrate(int msec) {
		// The Display is looked up from the startup MIDlet on each call, so init must have run
		// first.
		Display display = Display.getDisplay(startup);
		display.vibrate(5);
	}
	
	/**
	 * URL起動
	 * @param url
	 * @throws Exception
	 */
	public final void openUrl(String url) throws Exception {
		// Delegates to the MIDlet's platformRequest; its exceptions reach the caller.
		startup.platformRequest(url);
	}

	public final int getMode() {
		return 2;
	}
	
}
