import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest extends Phone
{
	/** Job 13: finishing level index 23 deletes the saves, shows the ending, and goes back to the menu. */
	@Test
	public void lastLevelLeadsToEndingAndMainMenu() throws Exception
	{
		playLevel( 23 );
		assertTrue( game.canLoadGame( "B" ) );
		waitFor( () -> Game.mode == 6 );
		press( FIRE );
		assertEquals( 15, Game.mode );
		assertFalse( game.canLoadGame( "B" ) );
		assertFalse( game.canLoadGame( "C" ) );
		assertTrue( screen().startsWith( "Well done!|" ) );
		press( FIRE );
		assertEquals( 3, Game.mode );
		assertEquals( "New game|", screen() );
		press( LEFT );
		press( LEFT );
		press( LEFT );
		press( LEFT );
		press( LEFT );
		assertEquals( "New game|", screen() );
	}
}
