/*
 * Drives a classic round through real key and pointer input and checks it: a turn that lines up
 * three, a turn that lines up nothing, finishing a level, running out of time, and pausing.
 * startRound stores the screen in the static field game. atRest, setBoard and paint all read that
 * field, so startRound must run before them; SaveTest and SoundTest also call these helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

public class RoundTest {

	/**
	 * Raw key codes sent through GameRun.key; number keys use the Canvas constants instead.
	 */
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Set by startRound and read by atRest, setBoard and paint, also when other test classes call
	 * them.
	 */
	static GameScreen2 game;

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	/** from a first start through the menus into a classic round at rest **/
	static GameScreen2 startRound() throws Exception {
		game = MenuTest.firstStartToMainMenu();
		GameRun.key(FIRE);
		assertEquals(0, game.director.windowIndex);
		GameRun.key(FIRE);
		assertEquals(8, game.director.windowIndex);
		GameRun.key(LEFT_SOFT);
		assertEquals(4, game.currentState);
		// Waiting for phase 0 and atRest means later board edits and keys start from a settled
		// board.
		GameRun.waitFor(() -> game.phase == 0 && atRest());
		return game;
	}

	static boolean atRest() {
		// Rows and columns run from min inclusive to max exclusive; a single cell whose slot 5 is
		// not 2, or any active effect (highestActive not -1), means not at rest.
		for (int r = game.minRow; r < game.maxRow; r++) {
			for (int c = game.minCol; c < game.maxCol; c++) {
				if (game.tileMap[r][c][5] != 2) {
					return false;
				}
			}
		}
		return game.storage.highestActive == -1;
	}

	/**
	 * Holds the game thread off the board while the test sets it: no two cells along a line share a
	 * colour, and the given cells get the given colours.
	 */
	static void setBoard(int[][] cells) throws Exception {
		GameRun.hold(() -> {
			for (int r = game.minRow; r < game.maxRow; r++) {
				for (int c = game.minCol; c < game.maxCol; c++) {
					// q shifts the column back by half the row, rounded down for odd rows. For
					// example, r = 4 and c = 5 give q = 3 and colour (3 + 12) % 7 = 1, while (4,
					// 4) gets q = 2 and colour 0.
					int q = c - (r - (r & 1)) / 2;
					// Adding 7 before the second % keeps the colour in 0..6 even if q + 3r were
					// negative.
					paint(c, r, ((q + 3 * r) % 7 + 7) % 7);
				}
			}
			// The given cells are painted after the pattern, so they override it.
			for (int i = 0; i < cells.length; i++) {
				paint(cells[i][0], cells[i][1], cells[i][2]);
			}
		});
	}

	/**
	 * Writes the colour to slot 15, which the tests read back as a cell's colour, and to slot 2,
	 * and zeroes slot 16.
	 */
	private static void paint(int c, int r, int colour) {
		int[] cell = game.tileMap[r][c];
		cell[15] = colour;
		cell[2] = colour;
		cell[16] = 0;
	}

	/** the cursor starts at (4, 4): key 1 moves (5, 4) to (4, 4) **/
	private static final int[][] LINE_AFTER_TURN = { { 2, 4, 3 }, { 3, 4, 3 }, { 5, 4, 3 }, { 4, 4, 0 }, { 1, 4, 1 } };

	@Test
	public void aTurnThatLinesUpThreeClearsThemAndScores() throws Exception {
		startRound();
		setBoard(LINE_AFTER_TURN);
		int moves = game.movesLeft;
		// With LINE_AFTER_TURN, key 1 brings colour 3 from (5, 4) into (4, 4), so (2, 4), (3, 4)
		// and (4, 4) all hold 3.
		GameRun.key(Canvas.KEY_NUM1);
		GameRun.waitFor(() -> game.score > 0);
		// Lower bounds rather than exact values, so extra points or a larger drop in movesLeft
		// still pass.
		assertTrue(game.score >= 30);
		assertTrue(game.movesLeft <= moves - 3);
	}

	@Test
	public void aTurnThatLinesUpNothingScoresNothing() throws Exception {
		startRound();
		setBoard(new int[0][]);
		// Read before the turn; under the pattern this is colour 1, and the turn must carry it to
		// (4, 4).
		int turned = game.tileMap[4][5][15];
		GameRun.key(Canvas.KEY_NUM1);
		// The board is already at rest before the key takes effect, so the test first waits for
		// the turn to begin (playerMoved set or idleScan cleared).
		GameRun.waitFor(() -> game.playerMoved || !game.idleScan);
		GameRun.waitFor(RoundTest::atRest);
		// Ten more frames give the game thread time to change the score after rest, if it were
		// going to.
		GameRun.frames(10);
		assertEquals(0, game.score);
		assertEquals(turned, game.tileMap[4][4][15]);
	}

	@Test
	public void clearingTheLastJewelsOfALevelOpensTheNext() throws Exception {
		startRound();
		setBoard(LINE_AFTER_TURN);
		// The first test shows a cleared line lowers movesLeft by at least three, so starting from
		// 3 brings it to zero.
		game.movesLeft = 3;
		GameRun.key(Canvas.KEY_NUM1);
		GameRun.waitFor(() -> game.phase == 3);
		// The press at (10, 10) is held until the state reaches 3 or 2, and only then released.
		DisplayHost.getInstance().pointerPressed(10, 10);
		GameRun.waitFor(() -> game.currentState == 3 || game.currentState == 2);
		DisplayHost.getInstance().pointerReleased(10, 10);
		assertEquals(1, game.levelIndex);
		assertEquals(8, game.director.windowIndex);
		assertEquals(1, game.startLevels[0]);
	}

	@Test
	public void runningOutOfTimeEndsTheRoundAndRecordsABestScore() throws Exception {
		startRound();
		// Both are set directly; with timeLeft 0 the round ends without any key.
		game.score = 5000;
		game.timeLeft = 0;
		GameRun.waitFor(() -> game.currentState == 2);
		assertEquals(15, game.director.windowIndex);
		assertEquals(5000, game.bestScores[0]);
		assertEquals(0, game.flagsTable[0]);
		// DOWN (-2) then FIRE opens window 7, whose label must end with the lines shown.
		GameRun.key(-2);
		GameRun.key(FIRE);
		assertEquals(7, game.director.windowIndex);
		assertTrue(game.currentLabels[game.tileData[7][0]].toString().endsWith("\n\nColours\n1000"));
	}

	@Test
	public void pauseAndResumeKeepTheBoard() throws Exception {
		startRound();
		// Snapshot of slot 15 for rows and columns 0..8, the 9 by 9 grid these tests assume.
		int[][] colours = new int[9][9];
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				colours[r][c] = game.tileMap[r][c][15];
			}
		}
		GameRun.key(RIGHT_SOFT);
		assertTrue(game.director.visible);
		assertEquals(12, game.director.windowIndex);
		// Ten frames while paused let the game thread run, so any board change during the pause
		// would show.
		GameRun.frames(10);
		GameRun.key(FIRE);
		assertFalse(game.director.visible);
		assertEquals(4, game.currentState);
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				assertEquals(colours[r][c], game.tileMap[r][c][15]);
			}
		}
	}
}
