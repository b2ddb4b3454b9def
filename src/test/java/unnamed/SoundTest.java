/*
 * Follows the game's Player through its states. The menu tune keeps looping, and switching music
 * off in the options stops it. It stays stopped when a round starts, and the pause window stops
 * the round tune.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.Test;

public class SoundTest {

	private static final int FIRE = -5, RIGHT_SOFT = -7, DOWN = -2, RIGHT = -4;

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	@Test
	public void musicOnLoopsTheMenuTuneAndMusicOffStopsItForGood() throws Exception {
		GameScreen2 game = MenuTest.firstStartToMainMenu();
		Player menuTune = game.sound.player;
		assertEquals(Player.STARTED, menuTune.getState());
		// the menu tune lasts a second: it still plays after its end
		Thread.sleep(1500);
		assertEquals(Player.STARTED, menuTune.getState());
		GameRun.key(DOWN);
		GameRun.key(FIRE);
		GameRun.key(RIGHT);
		// DOWN, FIRE, RIGHT sets the option dropTable[0][0] to 0, and the tune must stop at once.
		assertEquals(0, game.dropTable[0][0]);
		assertNotEquals(Player.STARTED, menuTune.getState());
		// RIGHT_SOFT, FIRE, FIRE and LEFT_SOFT (-6) lead into a round (state 4); the game keeps
		// the same Player object and leaves it stopped.
		GameRun.key(RIGHT_SOFT);
		GameRun.key(FIRE);
		GameRun.key(FIRE);
		GameRun.key(-6);
		assertEquals(4, game.currentState);
		assertTrue(game.sound.player == menuTune && menuTune.getState() != Player.STARTED);
	}

	@Test
	public void pauseMutesTheRound() throws Exception {
		GameScreen2 game = RoundTest.startRound();
		Player roundTune = game.sound.player;
		assertEquals(Player.STARTED, roundTune.getState());
		GameRun.key(RIGHT_SOFT);
		assertEquals(12, game.director.windowIndex);
		assertNotEquals(Player.STARTED, roundTune.getState());
	}
}
