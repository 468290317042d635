/*
 * An LCDUI Command that also carries a public integer index set by its constructor.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class IndexedCommand extends Command
{
	public int index;

	public IndexedCommand( String label, int commandType, int priority, int index )
	{
		super( label, commandType, priority );
		this.index = index;
	}
}
