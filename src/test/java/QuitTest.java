/*
 * Checks that Quit on the main menu ends the MIDlet: MicroEmulator's current MIDlet is X before
 * fire, changes afterwards, and the game canvas is no longer shown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends Phone
{
	/** Job 14: Quit in the main menu ends the MIDlet. */
	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		menu();
		while( !screen().equals( "Quit|" ) )
		{
			press( LEFT );
		}
		assertSame( X.singleton, MIDletBridge.getCurrentMIDlet() );
		press( FIRE );
		waitFor( () -> MIDletBridge.getCurrentMIDlet() != X.singleton );
		assertNotSame( game, Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).getCurrent() );
	}
}
