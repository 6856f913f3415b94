/*
 * Drives whole-game flows through the Phone helpers: a new game, play in level 0, the completed
 * and failed screens, the in-game menu, and Continue from a saved game. Each test reaches its
 * level with playLevel or menu, works keys on the emulator's event thread, and checks Game's
 * static fields and the texts screen() collects from one paint. All tests share one running MIDlet
 * and one Game, so each begins from the main menu or a freshly prepared level instead of relying
 * on what an earlier test left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class PlayTest extends Phone
{
	/** Job 4: New game clears the saves, shows "press 5", then the paged hint of level 0. */
	@Test
	public void newGameShowsPressFiveThenHint() throws Exception
	{
		menu();
		// Saving into "C" first lets the test show that New game clears that store as well as "B".
		onEventThread( () -> game.saveGame( "C" ) );
		// The menu item shown depends on where mainMenu leaves it, so step right until New game is
		// shown.
		while( !screen().equals( "New game|" ) )
		{
			press( RIGHT );
		}
		press( SELECT );
		assertEquals( 14, Game.mode );
		assertEquals( 0, Game.level );
		assertFalse( game.canLoadGame( "B" ) );
		assertFalse( game.canLoadGame( "C" ) );
		assertTrue( screen().contains( "Press 5 to continue|" ) );
		press( FIRE );
		assertEquals( 5, Game.mode );
		// Store "B" holds a game again once fire leaves "press 5", so entering the level saves it.
		assertTrue( game.canLoadGame( "B" ) );
		assertTrue( Game.hintVisible );
		String page = screen();
		assertTrue( page.contains( "Tutorial|" ) && page.contains( "Ladder|" ) );
		// DOWN pages the hint forward and UP back; the same text after UP shows paging returns to
		// the first page.
		press( DOWN );
		assertEquals( 1, Game.hintPage );
		press( UP );
		assertEquals( page, screen() );
		press( FIRE );
		assertFalse( Game.hintVisible );
	}

	/** Job 5: squirrels spawn one by one, fall and walk; the selector moves and selects; * and 0 work. */
	@Test
	public void playLevelSpawnsWalksAndSelects() throws Exception
	{
		playLevel( 0 );
		waitFor( () -> Game.getActiveSquirrels() == 1 );
		int left = Game.squirrelsToCreate;
		int first = selectSquirrel();
		// The squirrel stands within 2 pixels of 9 right of the spawn point, at pixel y 41, which
		// is 2*14+13, the row bottom selectSquirrel waits for.
		assertEquals( Game.spawnPosX + 9, Game.squirrelPosXPx[first], 2 );
		assertEquals( 41, Game.squirrelPosYPx[first] );
		// The game clears the selection while key 0 is down, so the test waits for that before
		// releasing it.
		hold( Canvas.KEY_NUM0 );
		waitFor( () -> Game.selectedSquirrel == -1 );
		release( Canvas.KEY_NUM0 );
		// Recording x and the clock lets the next checks show walking and the clock falling while
		// the second squirrel spawns.
		int x = Game.squirrelPosXPx[first], time = Game.levelTime;
		waitFor( () -> Game.getActiveSquirrels() == 2 );
		assertEquals( left - 1, Game.squirrelsToCreate );
		assertTrue( Game.squirrelPosXPx[first] > x );
		assertTrue( Game.levelTime < time );

		// Each press of star toggles fastTime.
		press( Canvas.KEY_STAR );
		assertTrue( Game.fastTime );
		press( Canvas.KEY_STAR );
		assertFalse( Game.fastTime );

		// Holding RIGHT moves the selector over several frames; waiting for more than 10 pixels
		// avoids relying on the step per frame.
		int sx = Game.selectorPosX;
		hold( RIGHT );
		waitFor( () -> Game.selectorPosX > sx + 10 );
		release( RIGHT );

		// at the cliff edge the first squirrel turns back
		waitFor( () -> Game.squirrelDir[first] == 0 );
		// When its direction becomes 0 the squirrel is still left of pixel 98, so it turned before
		// passing that x.
		assertTrue( Game.squirrelPosXPx[first] < 98 );
	}

	/** Job 6: with no squirrel left the level is completed and the right soft key starts the next. */
	@Test
	public void levelCompletedStartsNextLevel() throws Exception
	{
		playLevel( 2 );
		selectSquirrel();
		give( Canvas.KEY_NUM3 );
		waitFor( () -> Game.mode == 6 );
		// Game.level already holds the next index 3, and the title shows the played index 2 plus
		// one.
		assertEquals( 3, Game.level );
		assertTrue( screen().contains( "Level 3 completed|" ) );
		// The right soft key goes to "press 5" (mode 14) of the next level without advancing the
		// index again.
		press( RIGHT_SOFT );
		assertEquals( 14, Game.mode );
		assertEquals( 3, Game.level );
	}

	/** Job 7: when the clock runs out the level fails and fire starts it again. */
	@Test
	public void levelFailedRestartsSameLevel() throws Exception
	{
		playLevel( 1 );
		// Cutting the clock short makes it run out within a few frames.
		Game.levelTime = 400;
		waitFor( () -> Game.mode == 16 );
		assertEquals( 0, Game.levelTime );
		// Index 1 is titled "Level 2", as titles count from one.
		assertTrue( screen().contains( "Level 2 failed|" ) );
		press( FIRE );
		assertEquals( 14, Game.mode );
		assertEquals( 1, Game.level );
		// Fire restarts the same index with the clock back at 150000.
		assertEquals( 150000, Game.levelTime );
	}

	/** Job 8: the in-game menu opens from a soft key or a hidden canvas; its four items work. */
	@Test
	public void ingameMenuItems() throws Exception
	{
		playLevel( 3 );
		press( LEFT_SOFT );
		assertEquals( 4, Game.mode );
		assertTrue( screen().startsWith( "Continue|" ) );
		press( FIRE );
		assertEquals( 5, Game.mode );

		// Making another screen current hides the canvas, and the game opens its in-game menu in
		// answer.
		onEventThread( () -> Display.getDisplay( X.singleton ).setCurrent( new Form( "call" ) ) );
		waitFor( () -> Game.mode == 4 );
		// After the canvas is current again, fire resumes play, and a clock below 149000 proves
		// time runs again.
		onEventThread( () -> Display.getDisplay( X.singleton ).setCurrent( game ) );
		press( FIRE );
		waitFor( () -> Game.levelTime < 149000 );

		// The right soft key opens the same menu; one RIGHT reaches Restart.
		press( RIGHT_SOFT );
		press( RIGHT );
		assertTrue( screen().startsWith( "Restart|" ) );
		press( FIRE );
		assertEquals( 14, Game.mode );
		assertEquals( 3, Game.level );
		assertEquals( 150000, Game.levelTime );
		// Index 3 is below 6, so two fire presses leave "press 5" and the hint.
		press( FIRE );
		press( FIRE );

		// Two RIGHT steps reach the options item, opened as mode 19, from which the left soft key
		// returns to mode 4.
		press( RIGHT_SOFT );
		press( RIGHT );
		press( RIGHT );
		press( FIRE );
		assertEquals( 19, Game.mode );
		assertTrue( screen().contains( "music|" ) );
		press( LEFT_SOFT );
		assertEquals( 4, Game.mode );

		press( LEFT );
		assertTrue( screen().startsWith( "Main menu|" ) );
		press( FIRE );
		assertEquals( 3, Game.mode );
		assertEquals( "Continue|", screen() );
	}

	/** Job 9: Continue brings back level, clock, selector, squirrels, actions in their slots, bonuses with their counts and dug earth. */
	@Test
	public void continueRestoresTheSavedGame() throws Exception
	{
		// A dug tile and a second squirrel left selected give a save with dug earth and a live
		// selection.
		playLevel( 4 );
		int digger = selectSquirrel();
		give( Canvas.KEY_NUM5 );
		// Pixel x over 14 gives the column, e.g. 75 / 14 = 5.
		int column = Game.squirrelPosXPx[digger] / 14;
		waitFor( () -> Game.getCollision( column, 5 ) == 0 );
		waitFor( () -> Game.getActiveSquirrels() == 2 );
		int other = selectSquirrel();
		// A bonus with count 7 and a '#' action at 0,0 add slots the save must keep.
		onEventThread( () -> { Game.createBonus( 0, 0, 1, 7 ); Game.createAction( 0, 0, '#', (byte) 1 ); } );
		// The snapshot is taken with the in-game menu open, before Main menu saves the game.
		press( LEFT_SOFT );
		int time = Game.levelTime, selX = Game.selectorPosX, selY = Game.selectorPosY;
		int[] xs = Game.squirrelPosX.clone(), ys = Game.squirrelPosY.clone(), abilities = Game.squirrelAbility.clone();
		int[] actions = Game.actionX.clone(), bonuses = Game.bonusX.clone();
		byte[] states = Game.squirrelState.clone();
		press( LEFT );
		press( FIRE );
		assertEquals( 3, Game.mode );

		// another level in memory, not saved
		onEventThread( () -> { Game.level = 0; game.prepareGame(); game.mainMenu(); } );
		// Level 0 is now in memory but not stored, so values matching the snapshot below can only
		// come from store "B".
		assertEquals( "Continue|", screen() );
		press( SELECT );
		assertEquals( 14, Game.mode );
		assertEquals( 4, Game.level );
		assertEquals( time, Game.levelTime );
		assertEquals( selX, Game.selectorPosX );
		assertEquals( selY, Game.selectorPosY );
		assertArrayEquals( xs, Game.squirrelPosX );
		assertArrayEquals( ys, Game.squirrelPosY );
		assertArrayEquals( states, Game.squirrelState );
		assertArrayEquals( abilities, Game.squirrelAbility );
		assertEquals( other, Game.selectedSquirrel );
		assertEquals( 1, Game.squirrelSelected[other] );
		assertArrayEquals( actions, Game.actionX );
		// Bonuses are compared by intsInArray of both arrays rather than slot by slot; the bonus
		// at 0,0 must keep its count 7.
		assertEquals( Game.intsInArray( bonuses ), Game.intsInArray( Game.bonusX ) );
		for( int b = 0; b < Game.bonusX.length; b++ )
		{
			if( Game.bonusX[b] == 0 && Game.bonusY[b] == 0 )
			{
				assertEquals( 7, Game.bonusCount[b] );
			}
		}
		// The dug tile must be empty in both the collision map and the foreground layer.
		assertEquals( 0, Game.getCollision( column, 5 ) );
		assertEquals( 0, game.layerFore.getCell( column, 5 ) );
	}
}
