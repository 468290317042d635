package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Drawing surface the game uses for screen size, frame timing, commands and platform calls.
 */
public interface GameView {

	int getCanvasWidth();
	
	int getGameHeight();
	
	/** Initialize the timing variables */
	void resetTiming();
	
	/**
	 * limitFramesを外部から設定できるように　どうぞお好きなように…
	 * @param limitFrames
	 */
	void setLimitFrames(boolean limitFrames);

	/**
	 * In GameCanvas this is frames per second times 1024, while getRawFrameRate gives times 1000.
	 */
	long getFrameRate();

    long getRawFrameRate();
	
	/**
	 * 終了
	 */
	void exitApp();

	void invalidateStatus(Command command);
	
	/**
	 * コマンド削除
	 */
	void removeCommand(Command command);

	/**
	 * バッファのフォントを設定する
	 */
	void setBufferFont(Font font);
	
	/**
	 * ゲームを取得する
	 */
	StackGame getGame();
	
	/**
	 * ゲームを初期化する
	 */
	void init(Startup startup);
	
	/**
	 * frameIntervalを外部から設定できるように
	 * @param frameInterval
	 */
	void setFrameInterval(long frameInterval);
	
	void vibrate(int msec);

	/**
	 * URL起動
	 * @param url
	 * @throws Exception
	 */
	void openUrl(String url) throws Exception;	

	int getMode();
}
