/*
 * Stand-in for Nokia's UI API, which no package registry serves: a Nokia phone supplies this
 * class, so it goes on the emulator's class path, never into the MIDlet jar. Like the phone's,
 * it is a Canvas that covers the whole screen; nothing more is here than the game's canvases use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
