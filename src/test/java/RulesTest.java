/*
 * Each test plays one level with playLevel, gives a squirrel an ability with a key from 1 to 6,
 * and waits until terrain or squirrel state shows it worked; waitFor fails after 30 seconds
 * otherwise. The last two tests edit the collision map to open a way out of the level, and place
 * each trap type ahead of the walking squirrels.
 */
import static org.junit.Assert.*;

import java.util.function.IntPredicate;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The rules play rests on: the six abilities, each where its terrain is, and the traps. */
public class RulesTest extends Phone
{
	/**
	 * True if any slot whose x is not -1979 passes the test; squirrelsLeaveThroughTheBottom waits
	 * for -1979 in a slot's x once its squirrel has left.
	 */
	static boolean anySquirrel( IntPredicate p )
	{
		for( int i = 0; i < Game.squirrelPosX.length; i++ )
		{
			if( Game.squirrelPosX[i] != -1979 && p.test( i ) )
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void ladderTakesSquirrelsDownTheCliff() throws Exception
	{
		playLevel( 0 );
		selectSquirrel();
		give( Canvas.KEY_NUM1 );
		// The test waits in order: a '#' action in state 1, then a squirrel in state 7, then one
		// at pixel y 125.
		waitFor( () -> actionOfType( '#' ) != -1 && Game.actionState[actionOfType( '#' )] == 1 );
		waitFor( () -> anySquirrel( i -> Game.squirrelState[i] == 7 ) );
		waitFor( () -> anySquirrel( i -> Game.squirrelPosYPx[i] == 125 ) );
	}

	@Test
	public void bridgeSpansTheGap() throws Exception
	{
		playLevel( 1 );
		selectSquirrel();
		give( Canvas.KEY_NUM2 );
		// Row 5 holding 4 in columns 6 and 7 shows the bridge laid; a squirrel past x 112 at y 69,
		// which is 4*14+13, has crossed on it.
		waitFor( () -> Game.getCollision( 6, 5 ) == 4 && Game.getCollision( 7, 5 ) == 4 );
		waitFor( () -> anySquirrel( i -> Game.squirrelPosXPx[i] > 112 && Game.squirrelPosYPx[i] == 69 ) );
	}

	/** The blocker turns every squirrel; with its stock used up, key 3 does nothing. */
	@Test
	public void blockerTurnsSquirrelsAndStockRunsOut() throws Exception
	{
		playLevel( 2 );
		int builder = selectSquirrel();
		give( Canvas.KEY_NUM3 );
		waitFor( () -> actionOfType( '$' ) != -1 );
		// The builder must turn back while still left of the wall's x, and the ability count at
		// index 2 is then used up.
		int wall = Game.actionX[actionOfType( '$' )];
		waitFor( () -> Game.squirrelDir[builder] == 0 );
		assertTrue( Game.squirrelPosXPx[builder] < wall );
		assertEquals( 0, Game.squirrelAbility[2] );

		int next = selectSquirrel();
		// With no stock, holding key 3 for 200 ms leaves the squirrel selected and in state 0.
		hold( Canvas.KEY_NUM3 );
		Thread.sleep( 200 );
		release( Canvas.KEY_NUM3 );
		assertEquals( next, Game.selectedSquirrel );
		assertEquals( 0, Game.squirrelState[next] );
	}

	@Test
	public void climberGoesOverTheWall() throws Exception
	{
		playLevel( 3 );
		int climber = selectSquirrel();
		give( Canvas.KEY_NUM4 );
		waitFor( () -> Game.squirrelState[climber] == 4 );
		waitFor( () -> Game.squirrelPosXPx[climber] > 105 && Game.squirrelPosYPx[climber] == 97 );
	}

	@Test
	public void diggerDigsDownThroughEarth() throws Exception
	{
		playLevel( 4 );
		int digger = selectSquirrel();
		give( Canvas.KEY_NUM5 );
		int column = Game.squirrelPosXPx[digger] / 14;
		// The digger enters state 5 as soon as key 5 is handled.
		assertEquals( 5, Game.squirrelState[digger] );
		waitFor( () -> Game.getCollision( column, 5 ) == 0 );
		waitFor( () -> Game.squirrelPosYPx[digger] == 111 );
	}

	@Test
	public void tunnellerDigsThroughTheEarthWall() throws Exception
	{
		playLevel( 5 );
		int tunneller = selectSquirrel();
		give( Canvas.KEY_NUM6 );
		waitFor( () -> Game.squirrelState[tunneller] == 6 );
		waitFor( () -> Game.getCollision( 7, 6 ) == 0 );
		waitFor( () -> Game.squirrelPosXPx[tunneller] > 112 && Game.squirrelState[tunneller] == 0 );
	}

	/** A squirrel that falls through a hole in the floor, or digs through the bottom row, leaves the level. */
	@Test
	public void squirrelsLeaveThroughTheBottom() throws Exception
	{
		playLevel( 4 );
		int digger = selectSquirrel();
		int column = Game.squirrelPosXPx[digger] / 14;
		// Filling rows 6 to 9 of the column with collision 1 gives the digger earth down to the
		// bottom row, so it digs out of the level.
		for( int y = 6; y < 10; y++ )
		{
			Game.modifyCollision( column, y, (byte) 1 );
		}
		give( Canvas.KEY_NUM5 );
		waitFor( () -> Game.squirrelPosX[digger] == -1979 );

		// Removing rows 7 to 9 under the spawn column while row 6 keeps 3 opens a hole below; with
		// every squirrel gone through it the level completes as mode 6.
		playLevel( 23 );
		int hole = ( Game.spawnPosX + 9 ) / 14;
		onEventThread( () -> { for( int y = 7; y < 10; y++ ) game.removeCollision( hole, y ); } );
		assertEquals( 0, Game.getCollision( hole, 9 ) );
		assertEquals( 3, Game.getCollision( hole, 6 ) );
		waitFor( () -> Game.mode == 6 );
	}

	/** Each trap type 20-27 kills a squirrel that walks into it, each with its own death (states 9-16). */
	@Test
	public void everyTrapKills() throws Exception
	{
		for( int type = 20; type <= 27; type++ )
		{
			// Types 23 and 27 are placed at top 90, the others at 84, and state 1 arms each at
			// once; type t kills with state t-11, so 20 gives 9 and 27 gives 16.
			final int t = type, top = ( type == 23 || type == 27 ) ? 90 : 84;
			playLevel( 23 );
			onEventThread( () -> Game.actionState[Game.createAction( 60, top, (char) t, (byte) 1 )] = 1 );
			waitFor( () -> anySquirrel( i -> Game.squirrelState[i] == t - 11 && Game.squirrelPosXPx[i] < 100 ) );
		}
	}
}
