import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class MusicQuestionTest extends Phone
{
	static boolean storedMusic() throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore( "A", false );
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
		rs.closeRecordStore();
		return in.readBoolean();
	}

	/** Job 2: each answer is written to store "A" and read back by loadSettings. */
	@Test
	public void answerIsStoredAndReadBack() throws Exception
	{
		start();
		press( LEFT_SOFT );
		assertEquals( 1, Game.mode );
		assertTrue( Game.musicOn );
		assertTrue( game.musicPlaying() );
		assertTrue( storedMusic() );
		Game.musicOn = false;
		game.loadSettings();
		assertTrue( Game.musicOn );

		// the question again, as the next start asks it
		onEventThread( () -> Game.mode = 20 );
		press( RIGHT_SOFT );
		assertEquals( 1, Game.mode );
		assertFalse( storedMusic() );
		Game.musicOn = true;
		game.loadSettings();
		assertFalse( Game.musicOn );
	}
}
