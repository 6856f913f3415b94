import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

public class MenuTest extends Phone
{
	static String shownAfter( int key )
	{
		press( key );
		return screen();
	}

	/** Job 3: the main menu cycles both ways and offers Continue only while store "B" holds a game. */
	@Test
	public void mainMenuCyclesAndOffersContinueOnlyWithSavedGame() throws Exception
	{
		menu();
		onEventThread( () -> game.deleteSavedGame( "B" ) );
		menu();
		assertEquals( "New game|", screen() );
		StringBuffer right = new StringBuffer();
		for( int i = 0; i < 5; i++ )
		{
			right.append( shownAfter( RIGHT ) );
		}
		assertEquals( "Instructions|Credits|Options|Quit|New game|", right.toString() );
		assertEquals( "Quit|", shownAfter( LEFT ) );

		// a game left through the in-game menu is saved, and Continue comes first
		press( RIGHT );
		press( SELECT );
		waitFor( () -> Game.mode == 14 );
		press( FIRE );
		press( FIRE );
		press( LEFT_SOFT );
		assertEquals( 4, Game.mode );
		press( LEFT );
		assertTrue( screen().startsWith( "Main menu|" ) );
		press( FIRE );
		assertEquals( 3, Game.mode );
		assertEquals( "Continue|", screen() );
		assertEquals( "Quit|", shownAfter( LEFT ) );
		assertEquals( "Continue|", shownAfter( RIGHT ) );
		assertEquals( "New game|", shownAfter( RIGHT ) );
	}

	/** Job 10: music on/off and volume in steps of 5; right soft key saves, left soft key restores. */
	@Test
	public void optionsChangeSaveAndRestoreMusicSettings() throws Exception
	{
		menu();
		while( !screen().equals( "Options|" ) )
		{
			press( RIGHT );
		}
		boolean before = Game.musicOn;
		press( SELECT );
		assertEquals( 8, Game.mode );
		assertTrue( screen().contains( "music|" ) );
		press( FIRE );
		assertEquals( !before, Game.musicOn );
		press( DOWN );
		int vol = Game.musicVol;
		press( RIGHT );
		assertEquals( Math.min( 100, vol + 5 ), Game.musicVol );
		for( int i = 0; i < 25; i++ )
		{
			press( RIGHT );
		}
		assertEquals( 100, Game.musicVol );
		for( int i = 0; i < 25; i++ )
		{
			press( LEFT );
		}
		assertEquals( 0, Game.musicVol );
		press( RIGHT );
		press( RIGHT );
		press( RIGHT_SOFT );
		assertEquals( 3, Game.mode );
		assertEquals( "Options|", screen() );
		DataInputStream in = storedSettings();
		assertEquals( !before, in.readBoolean() );
		assertEquals( 10, in.readByte() );

		press( SELECT );
		press( UP );
		press( FIRE );
		press( DOWN );
		press( RIGHT );
		press( LEFT_SOFT );
		assertEquals( 3, Game.mode );
		assertEquals( "Options|", screen() );
		assertEquals( !before, Game.musicOn );
		assertEquals( 10, Game.musicVol );
	}

	/** Job 11: the instructions page with up and down and go back with fire to their item. */
	@Test
	public void instructionsPageAndGoBack() throws Exception
	{
		menu();
		while( !screen().equals( "Instructions|" ) )
		{
			press( RIGHT );
		}
		press( SELECT );
		assertEquals( 11, Game.mode );
		assertTrue( Game.hintPages > 1 );
		String first = screen();
		assertTrue( first.contains( "Instructions|" ) );
		press( DOWN );
		assertEquals( 1, Game.hintPage );
		assertNotEquals( first, screen() );
		press( UP );
		assertEquals( first, screen() );
		press( FIRE );
		assertEquals( 3, Game.mode );
		assertEquals( "Instructions|", screen() );
	}

	/** Job 12: the credits show and go back with the left soft key to their item. */
	@Test
	public void creditsShowAndGoBack() throws Exception
	{
		menu();
		while( !screen().equals( "Credits|" ) )
		{
			press( LEFT );
		}
		press( SELECT );
		assertEquals( 12, Game.mode );
		assertTrue( screen().contains( "Credits|" ) );
		assertTrue( screen().contains( "Developed by" ) );
		press( LEFT_SOFT );
		assertEquals( 3, Game.mode );
		assertEquals( "Credits|", screen() );
	}
}
