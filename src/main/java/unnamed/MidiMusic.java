/*
 * Keeps a set of MIDI tunes from one resource in memory and plays them by index through a
 * SoundPlayer. loadMidis must run before playMidi because it fills midiStreams and creates the
 * player. Any load failure leaves the object disabled, so later playMidi calls return at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;

public class MidiMusic
{
	//<editor-fold defaultstate="collapsed" desc="midi wrapper">
	private boolean enabled = true;
	public ByteArrayInputStream[] midiStreams;
	public SoundPlayer player;

	/**
	 * Each accepted play resets this to zero. With minTicksBetweenPlays at 1, a second play is
	 * dropped until this has been raised to at least 1.
	 */
	public int ticksSincePlay = 0;
	//minimum frame changes between playing
	private static int minTicksBetweenPlays = 1;

	/**
	 * The resource holds an int count, then for each tune an int length followed by that many
	 * bytes. For example, count 2 with lengths 300 and 120 gives two streams.
	 * Startup.currentMidlet must already be set.
	 */
	public final void loadMidis() throws Exception
	{
		try
		{
			String[] protocols = Manager.getSupportedProtocols("audio/midi");
			if(protocols.length == 0)
			{
				throw new Exception("midi not supported");
			}
			//------------------------------------------------------------------
			InputStream is = Startup.currentMidlet.getClass().getResourceAsStream("/midis.dat");
			DataInputStream dis = new DataInputStream(is);
			midiStreams = new ByteArrayInputStream[dis.readInt()];
			int i = 0;
			while(i < midiStreams.length)
			{
				int l = dis.readInt();
				byte[] b = new byte[l];
				for(int k = 0; k < l; ++k)
				{
					b[k] = dis.readByte();
				}
				midiStreams[i] = new ByteArrayInputStream(b);
				++i;
			}
			player = new SoundPlayer(this);

			try
			{   //release
				dis.close();
			}
			catch(Exception e)
			{
				//do nothing
			}
			try
			{
				is.close();
			}
			catch(Exception e)
			{
				//do nothing
			}
			//------------------------------------------------------------------
		}
		catch(Exception ex)
		{
			// This calls stopMidi, which returns quietly while player is still null, and then the
			// original exception goes to the caller.
			setEnabled(false);
			throw ex;
		}
	}

	public final void setEnabled(boolean val)
	{
		enabled = val;
		if(!enabled)
		{
			stopMidi();
		}
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * plays the midi at the given index
	 */
	public final void playMidi(int id)
	{
		if(!enabled)
		{
			return;
		}
		if(ticksSincePlay < minTicksBetweenPlays)
		{
			return;
		}
		ticksSincePlay = 0;
		// id must be a valid index into midiStreams, or the array access throws.
		player.setSource(midiStreams[id], "audio/midi");
	}

	public final void stopMidi()
	{
		try
		{
			if(player == null)
			{
				return;
			}
			player.stopPlayer();
		}
		catch(Exception ex)
		{
		}
	}

	public final boolean isPlaying()
	{
		return (player != null) ? player.isPlaying() : false;
	}
	//</editor-fold>
}
