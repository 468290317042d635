/*
 * Stand-in for the media manager of a phone that plays MIDI. MicroEmulator's own Manager reports
 * no protocol for any content type, so on it the game's music stays off; this class goes ahead of
 * the emulator on the class path and hands MIDI playback to the emulator's MIDI player (Java
 * Sound). Only the two members the game calls are here.
 */
package javax.microedition.media;

import java.io.InputStream;

public final class Manager
{
	private static final String MIDI = "audio/midi";

	public static String[] getSupportedProtocols(String contentType)
	{
		return MIDI.equals(contentType) ? new String[] { "file" } : new String[0];
	}

	public static Player createPlayer(InputStream stream, String type) throws MediaException
	{
		if(!MIDI.equals(type))
		{
			throw new MediaException("unsupported content type: " + type);
		}
		MidiAudioPlayer player = new MidiAudioPlayer();
		// open reports false even when it succeeds
		player.open(stream, type);
		return player;
	}
}
