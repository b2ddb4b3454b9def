/*
 * Checks what survives an exit and a second start on the same record store: a round quit mid-play,
 * the options and best scores, and a store with a wrong record count. Each test leaves through
 * exitFromMainMenu or GameRun.stop and comes back with GameRun.startToMenu(false). The class
 * borrows RoundTest's static helpers, which need RoundTest.startRound to have run first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** One record store across two starts of the MIDlet. */
public class SaveTest {

	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4;

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	/** the main menu's exit and its confirm end the game, which saves on the way out **/
	private static void exitFromMainMenu(GameScreen2 game) throws Exception {
		// Must be called on the main menu, window 2; ending the run afterwards means the next
		// start reads the store as the exit left it.
		assertEquals(2, game.director.windowIndex);
		GameRun.key(UP);
		GameRun.key(FIRE);
		assertEquals(4, game.director.windowIndex);
		GameRun.key(LEFT_SOFT);
		GameRun.stop();
	}

	@Test
	public void aRoundLeftInPlayComesBackWhole() throws Exception {
		GameScreen2 game = RoundTest.startRound();
		// Same cells as RoundTest.LINE_AFTER_TURN, which is private there: key 1 lines up three of
		// colour 3.
		RoundTest.setBoard(new int[][] { { 2, 4, 3 }, { 3, 4, 3 }, { 5, 4, 3 }, { 4, 4, 0 }, { 1, 4, 1 } });
		GameRun.key(Canvas.KEY_NUM1);
		// Waiting for both a score and a board at rest means the quit happens after a finished
		// clear.
		GameRun.waitFor(() -> game.score > 0 && RoundTest.atRest());
		GameRun.key(-4);
		// pause, quit, yes
		GameRun.key(RIGHT_SOFT);
		GameRun.key(DOWN);
		GameRun.key(DOWN);
		GameRun.key(FIRE);
		GameRun.key(FIRE);
		// Snapshots are taken after quitting to the menu and before the exit, so they hold the
		// values the exit's save should keep.
		int[] before = round(game);
		int[][] board = board(game);
		exitFromMainMenu(game);

		GameScreen2 again = GameRun.startToMenu(false);
		assertEquals(2, again.director.windowIndex);
		// FIRE, FIRE and LEFT_SOFT lead from window 2 through 11 and 8 back into the round.
		GameRun.key(FIRE);
		assertEquals(11, again.director.windowIndex);
		GameRun.key(FIRE);
		assertEquals(8, again.director.windowIndex);
		GameRun.key(LEFT_SOFT);
		GameRun.waitFor(() -> again.currentState == 4 && again.phase == 0);
		assertArrayEquals(before, round(again));
		for (int r = 0; r < 9; r++) {
			// board(again) reads slot 15 of the loaded board; it is rebuilt on each row.
			assertArrayEquals(board[r], board(again)[r]);
		}
	}

	/**
	 * Packs the round's fields in a fixed order so that one assertArrayEquals compares them all;
	 * only pieceCounts 0, 3 and 6 are checked.
	 */
	private static int[] round(GameScreen2 g) {
		return new int[] { g.levelIndex, g.gameMode, g.score, g.lives, g.cellX, g.cellY, g.pixelX, g.pixelY,
				g.movesLeft, g.maxTime, g.timeLeft, g.colorCursor, g.pieceCounts[0], g.pieceCounts[3], g.pieceCounts[6] };
	}

	private static int[][] board(GameScreen2 g) {
		int[][] b = new int[9][9];
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				b[r][c] = g.tileMap[r][c][15];
			}
		}
		return b;
	}

	@Test
	public void optionsAndBestScoresComeBack() throws Exception {
		GameScreen2 game = MenuTest.firstStartToMainMenu();
		// Written straight into memory with no round played, so only the exit's save can bring it
		// back.
		game.bestScores[1] = 4321;
		GameRun.key(DOWN);
		GameRun.key(FIRE);
		GameRun.key(DOWN);
		// DOWN, FIRE, DOWN, RIGHT sets the option dropTable[15][0] to 2; RIGHT_SOFT then returns
		// to the main menu.
		GameRun.key(RIGHT);
		assertEquals(2, game.dropTable[15][0]);
		GameRun.key(RIGHT_SOFT);
		exitFromMainMenu(game);

		GameScreen2 again = GameRun.startToMenu(false);
		assertEquals(2, again.dropTable[15][0]);
		assertEquals(0, again.easiness);
		assertEquals(1, again.dropTable[0][0]);
		assertEquals(4321, again.bestScores[1]);
	}

	@Test
	public void aStoreWithAWrongRecordCountIsRebuiltWithDefaults() throws Exception {
		GameScreen2 game = MenuTest.firstStartToMainMenu();
		// Opens the game's store with create set to false, so the test fails if none exists, and
		// deletes record 42 to leave a wrong count.
		RecordStore store = RecordStore.openRecordStore("DEFAULTUSER", false);
		store.deleteRecord(42);
		store.closeRecordStore();
		// Set in memory, then the run is stopped without the menu exit; after the rebuild the
		// option reads 1 again.
		game.dropTable[15][0] = 2;
		GameRun.stop();

		GameScreen2 again = GameRun.startToMenu(false);
		store = RecordStore.openRecordStore("DEFAULTUSER", false);
		assertEquals(42, store.getNumRecords());
		// The rebuilt store has 42 records again, and record 25 decodes through
		// input.readValue(record, 0, 4) to 1.
		assertEquals(1, again.input.readValue(store.getRecord(25), 0, 4));
		store.closeRecordStore();
		assertEquals(1, again.dropTable[15][0]);
	}
}
