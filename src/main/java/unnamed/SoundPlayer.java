/*
 * Plays looping media on its own thread. setSource stores a stream and content type and wakes the
 * thread, which stops any current player under the same monitor and starts a new Player looping.
 * The consumed flag marks a stored source as taken; stopPlayer also sets it, so stopping cancels a
 * source not yet started.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音楽再生クラス。別スレッドで再生処理を行う。
 */
public final class SoundPlayer implements Runnable {
	private Thread thread;
	private ByteArrayInputStream pendingStream;
	private String contentType;
	private Player player;
	private boolean consumed;
	
	public SoundPlayer(MidiMusic midiMusic) {
		this.thread = new Thread(this);
		this.thread.start();
		this.consumed = false;
	}

	public synchronized void setSource(ByteArrayInputStream stream, String contenttype) {
		this.pendingStream = stream;
		this.contentType = contenttype;
		this.consumed = false;
		this.notifyAll();
	}
	
	private synchronized ByteArrayInputStream takeStream() {
		this.consumed = true;
		return this.pendingStream;
	}
	
	private synchronized boolean hasPendingSource() {
		if(this.consumed) return false;
		else return true;
	}	
	
	public final boolean isPlaying() {
		if(player != null) {
			// Any state except CLOSED counts as playing, including a stopped but prefetched
			// player.
			switch(player.getState()) {
			case Player.CLOSED:
				return false;
			default:
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	public final synchronized void stopPlayer() {
		if(player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch(Exception ex) {
				// 何もしない
			}
		}
		this.consumed = true;
	}
	
	public final void run(){
		while(true){
			try {
				synchronized(this) {
					try {
						// Wakes on setSource's notifyAll, or after at most 2 s, then checks for a
						// new source.
						this.wait(2000);
					} catch(InterruptedException iex) {
						// do nothing
					}
					if(this.hasPendingSource()) {
						// 以前の再生を停止
						this.stopPlayer();
						
						ByteArrayInputStream stream = takeStream();
						// Rewinds the ByteArrayInputStream to its mark, the start unless mark was
						// called, so a stream can be played again.
						stream.reset();
						
						player = Manager.createPlayer(stream, contentType);
						player.realize();
						player.prefetch();
						
						player.setMediaTime(0);
						// A loop count of -1 repeats playback indefinitely.
						player.setLoopCount(-1);
						player.start();
					}
				}
			} catch(Exception ex) {
				// ここに来てしまったらもはやどうしようも無いな...
			}
		}
	}
}
