/*
 * Walks the first start: answering No to the music question, leaving the splash with fire, passing
 * the loader (mode 17) if it shows, and checking the main menu's first three items and load
 * counters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Phone
{
	/** Job 1: music question, splash, loader and the main menu with its items. */
	@Test
	public void startsThroughSplashAndLoaderToMainMenu() throws Exception
	{
		start();
		assertEquals( "Play music?|Yes|No|", screen() );
		press( RIGHT_SOFT );
		assertEquals( 1, Game.mode );
		press( FIRE );
		waitFor( () -> Game.mode == 17 || Game.mode == 3 );
		waitFor( () -> Game.mode == 3 );
		assertTrue( Game.resourcesLoaded );
		assertTrue( Game.iResLoadCur > 0 && Game.iResLoadCur <= Game.iResLoadMax );
		assertEquals( "New game|", screen() );
		press( RIGHT );
		assertEquals( "Instructions|", screen() );
		press( RIGHT );
		assertEquals( "Credits|", screen() );
	}
}
