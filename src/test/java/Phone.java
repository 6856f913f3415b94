import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet X in MicroEmulator's headless host inside the test JVM and works the game's
 * keys on the emulator's event thread, as a user's key presses arrive.
 */
abstract class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4,
			RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;

	/** The key with the FIRE game action, as a phone's select key. */
	static final int SELECT = -5;

	static Game game;

	/** Starts X once per test JVM and waits for the music question. */
	static Game start() throws Exception
	{
		if( game == null )
		{
			Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "X" } );
			waitFor( () -> X.singleton != null && Display.getDisplay( X.singleton ).getCurrent() instanceof Game );
			game = (Game) Display.getDisplay( X.singleton ).getCurrent();
			waitFor( () -> Game.mode == 20 );
		}
		return game;
	}

	/** Starts X, answers the music question and waits for the main menu. */
	static Game startToMenu( boolean music ) throws Exception
	{
		start();
		press( music ? LEFT_SOFT : RIGHT_SOFT );
		press( FIRE );
		waitFor( () -> Game.mode == 3 );
		return game;
	}

	/** Brings the game back to its main menu, starting X first where it has not run yet. */
	static void menu() throws Exception
	{
		if( game == null )
		{
			startToMenu( false );
		}
		onEventThread( () -> game.mainMenu() );
	}

	/** Starts level n as the game does between levels, then leaves "press 5" and the hint. */
	static void playLevel( int n ) throws Exception
	{
		menu();
		onEventThread( () -> { Game.level = n; game.prepareGame(); } );
		press( FIRE );
		if( n < 6 )
		{
			press( FIRE );
		}
		waitFor( () -> Game.mode == 5 && !Game.hintVisible );
	}

	/** Waits for a squirrel to stand under the selector and selects it with fire; returns its slot. */
	static int selectSquirrel()
	{
		waitFor( () -> Game.getSquirrelAtCursor() != -1 && Game.squirrelPosYPx[Game.getSquirrelAtCursor()] % 14 == 13 );
		hold( FIRE );
		waitFor( () -> Game.selectedSquirrel != -1 );
		release( FIRE );
		return Game.selectedSquirrel;
	}

	/** Gives the selected squirrel the ability of key 1-6 and returns its slot. */
	static int give( int key )
	{
		int i = Game.selectedSquirrel;
		hold( key );
		waitFor( () -> Game.selectedSquirrel == -1 );
		release( key );
		return i;
	}

	/** The settings record in store "A": music on, then volume. */
	static DataInputStream storedSettings() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( "A", false );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
		rs.closeRecordStore();
		return in;
	}

	static int actionOfType( int type )
	{
		for( int a = 0; a < Game.actionX.length; a++ )
		{
			if( Game.actionX[a] != -1979 && Game.actionType[a] == type )
			{
				return a;
			}
		}
		return -1;
	}

	static void onEventThread( Runnable r )
	{
		final CountDownLatch done = new CountDownLatch( 1 );
		Display.getDisplay( X.singleton ).callSerially( () -> { try { r.run(); } finally { done.countDown(); } } );
		try
		{
			done.await();
		}
		catch( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}

	static void press( int key )
	{
		onEventThread( () -> { game.keyPressed( key ); game.keyReleased( key ); } );
	}

	static void hold( int key )
	{
		onEventThread( () -> game.keyPressed( key ) );
	}

	static void release( int key )
	{
		onEventThread( () -> game.keyReleased( key ) );
	}

	static void waitFor( BooleanSupplier condition )
	{
		waitFor( condition, 30000 );
	}

	static void waitFor( BooleanSupplier condition, long ms )
	{
		long end = System.currentTimeMillis() + ms;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "timed out in mode " + Game.mode );
			}
			try
			{
				Thread.sleep( 20 );
			}
			catch( InterruptedException e )
			{
				throw new RuntimeException( e );
			}
		}
	}

	/** The texts the game draws when it paints the screen now, joined by '|'. */
	static String screen()
	{
		final Screen s = new Screen();
		onEventThread( () -> game.paint( s ) );
		return s.text.toString();
	}

	/** A Graphics that keeps the strings drawn on it and ignores the rest. */
	static class Screen extends Graphics
	{
		final StringBuffer text = new StringBuffer();
		int color;
		Font font = Font.getDefaultFont();

		public void drawString( String s, int x, int y, int anchor ) { if( text.indexOf( s ) < 0 ) text.append( s ).append( '|' ); }
		public void setColor( int c ) { color = c; }
		public int getColor() { return color; }
		public void setFont( Font f ) { font = f; }
		public Font getFont() { return font; }
		public void setClip( int x, int y, int w, int h ) { }
		public void clipRect( int x, int y, int w, int h ) { }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 128; }
		public int getClipHeight() { return 160; }
		public void fillRect( int x, int y, int w, int h ) { }
		public void drawRect( int x, int y, int w, int h ) { }
		public void drawLine( int x1, int y1, int x2, int y2 ) { }
		public void drawImage( Image i, int x, int y, int a ) { }
		public void drawRegion( Image i, int xs, int ys, int w, int h, int t, int x, int y, int a ) { }
		public void translate( int x, int y ) { }
		public int getTranslateX() { return 0; }
		public int getTranslateY() { return 0; }
	}
}
