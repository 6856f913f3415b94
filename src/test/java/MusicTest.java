import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiSystem;
import org.junit.Test;

public class MusicTest extends Phone
{
	static Object player() throws Exception
	{
		Field f = Game.class.getDeclaredField( "musicPlayer" );
		f.setAccessible( true );
		return f.get( game );
	}

	static int loops() throws Exception
	{
		Field f = Game.class.getDeclaredField( "iMusicLoop" );
		f.setAccessible( true );
		return f.getInt( null );
	}

	/** A new player starts for the new tune, looping only in the menu. */
	static Object assertNewTune( Object previous, int loops ) throws Exception
	{
		// the event thread may still be starting the tune
		onEventThread( () -> { } );
		Object p = player();
		assertNotNull( p );
		assertNotSame( previous, p );
		assertTrue( game.musicPlaying() );
		assertEquals( loops, loops() );
		return p;
	}

	/** Job 15: menu, level start, completed and failed tunes play with music on, none with it off. */
	@Test
	public void tunesPlayOnlyWithMusicOn() throws Exception
	{
		for( String tune : new String[] { "/mm.mid", "/mls.mid", "/mlc.mid", "/mlf.mid" } )
		{
			assertTrue( MidiSystem.getSequence( Game.class.getResourceAsStream( tune ) ).getTickLength() > 0 );
		}
		startToMenu( true );
		Object p = assertNewTune( null, -1 );
		onEventThread( () -> { Game.level = 2; game.prepareGame(); } );
		p = assertNewTune( p, 1 );
		press( FIRE );
		press( FIRE );
		selectSquirrel();
		give( Canvas.KEY_NUM3 );
		waitFor( () -> Game.mode == 6 );
		p = assertNewTune( p, 1 );
		press( FIRE );
		p = assertNewTune( p, 1 );
		press( FIRE );
		press( FIRE );
		Game.levelTime = 200;
		waitFor( () -> Game.mode == 16 );
		p = assertNewTune( p, 1 );

		// the in-game menu's Main menu goes back to the menu tune
		press( FIRE );
		p = assertNewTune( p, 1 );
		press( FIRE );
		press( FIRE );
		press( LEFT_SOFT );
		press( LEFT );
		press( FIRE );
		assertEquals( 3, Game.mode );
		assertNewTune( p, -1 );

		// music off in the options stops it, and nothing plays after that
		while( !screen().equals( "Options|" ) )
		{
			press( RIGHT );
		}
		press( SELECT );
		press( FIRE );
		assertFalse( Game.musicOn );
		assertNull( player() );
		press( RIGHT_SOFT );
		playLevel( 1 );
		assertNull( player() );
		Game.levelTime = 200;
		waitFor( () -> Game.mode == 16 );
		assertNull( player() );
	}
}
