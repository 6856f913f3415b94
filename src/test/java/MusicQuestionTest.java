import static org.junit.Assert.*;

import org.junit.Test;

public class MusicQuestionTest extends Phone
{
	/** Job 2: each answer is written to store "A" and read back by loadSettings. */
	@Test
	public void answerIsStoredAndReadBack() throws Exception
	{
		start();
		press( LEFT_SOFT );
		assertEquals( 1, Game.mode );
		assertTrue( Game.musicOn );
		assertTrue( game.musicPlaying() );
		assertTrue( storedSettings().readBoolean() );
		Game.musicOn = false;
		game.loadSettings();
		assertTrue( Game.musicOn );

		// the question again, as the next start asks it
		onEventThread( () -> Game.mode = 20 );
		press( RIGHT_SOFT );
		assertEquals( 1, Game.mode );
		assertFalse( storedSettings().readBoolean() );
		Game.musicOn = true;
		game.loadSettings();
		assertFalse( Game.musicOn );
	}
}
