import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it builds the one Game canvas and shows it.
 */
public class X extends MIDlet
{
	static X singleton;

	private Game game;

	public X()
	{
		singleton = this;
	}

	protected void startApp()
	{
		if( game == null )
		{
			game = new Game();
		}
		Display display = Display.getDisplay( this );
		// MicroEmulator calls showNotify before it makes the canvas current, and the serviceRepaints
		// in Game.showNotify needs a current screen: an empty Form stands there until the game does.
		if( display.getCurrent() == null )
		{
			display.setCurrent( new Form( "" ) );
		}
		display.setCurrent( game );
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}

	static void quitApp()
	{
		singleton.destroyApp( true );
		singleton.notifyDestroyed();
	}
}
