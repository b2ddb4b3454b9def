/*
 * Runs a hex-grid match-three puzzle screen together with its menu, profile and online score
 * actions. On each play tick, onPlayUpdate advances the phase animation and lets cells fall. It
 * then finds lines with countFreeSlots and expandGroup, removes them through scoreGroup, refills
 * holes with dropCells, and finally moves the cursor and rotates three cells through
 * advanceCursor, canMove and slideCell. All board state lives in the inherited tileMap, one int
 * array per cell, which every method reads and writes. pathCells, pathCellsCopy and pathDistances
 * are scratch buffers that each search overwrites, so a result must be used before the next search
 * runs. Menu input reaches handleKey as action codes, and onTick forwards finished network
 * requests to the stored done or fail action.
 */
package unnamed;

import com.trantorgames.SpaceJewels;

import javax.microedition.lcdui.Graphics;

/**
 * Each tileMap cell array uses 0 and 1 for the home pixel position, 2 for the sprite index, 3 for
 * the animation frame, 4 for the idle delay, 5 for a state bit, 6 and 7 for the drawn position, 8
 * for the chained-fall flag, 9 to 12 for reserved cells released on landing, 13 for a countdown,
 * 15 for the color (7 never forms lines, 255 marks walls), 16 for the power-up kind and 17 for the
 * score multiplier. The states used are 1 empty, 2 resting, 4 falling, 8 reserved, 16 being
 * removed, 32 rotating, 128 wall, 256 shielded and 512 shield just broken.
 */
public class GameScreen2 extends GameScreen {

	/**
	 * Leftmost used column of the board.
	 */
	public int minCol;

	/**
	 * Rightmost used column of the board (exclusive).
	 */
	public int maxCol;

	/**
	 * Topmost used row of the board.
	 */
	public int minRow;

	/**
	 * Bottom used row of the board (exclusive).
	 */
	public int maxRow;

	/**
	 * Full value of the time bar.
	 */
	public int maxTime;

	/**
	 * Current value of the time bar.
	 */
	public int timeLeft;

	/**
	 * Number of gems that still have to be cleared.
	 */
	public int movesLeft;

	/**
	 * Value of movesLeft when the level was built.
	 */
	public int startMoves;

	/**
	 * Time drained per step while the remaining time is counted into the score.
	 */
	public int timeStep;

	/**
	 * Gems still to clear per color.
	 */
	public int[] pieceCounts = new int[14];

	/**
	 * Identity order of the seven colors.
	 */
	public int[] columnOrder = new int[7];

	/**
	 * Color that has to be cleared next in game mode 2.
	 */
	public int colorCursor;

	/**
	 * Cursor X position in pixels.
	 */
	public int pixelX;

	/**
	 * Cursor Y position in pixels.
	 */
	public int pixelY;

	/**
	 * Cursor column.
	 */
	public int cellX;

	/**
	 * Cursor row.
	 */
	public int cellY;

	/**
	 * Orientation of the cursor sprite (0 or 1).
	 */
	public int facing;

	/**
	 * Orientation of the cursor triangle (1 or -1).
	 */
	public int stepDir;

	/**
	 * Animation frame of the cursor sprite.
	 */
	public int cursorFrame;

	/**
	 * Cell coordinates (x, y pairs) collected by the line search.
	 */
	public int[] pathCells = new int[162];

	/**
	 * Cell coordinates (x, y pairs) of the group being expanded.
	 */
	public int[] pathCellsCopy = new int[162];

	/**
	 * Animation delays of the cells in pathCells.
	 */
	public int[] pathDistances = new int[81];

	/**
	 * Number of entries used in pathCellsCopy.
	 */
	public int pathLength;

	/**
	 * Cells carrying power-ups that are triggered after a match.
	 */
	private int[] pendingCells = new int[60];

	/**
	 * Shielded cells hit by a match (x, y, delay).
	 */
	private int[] effectCells = new int[90];

	/**
	 * Set while any cell is still moving.
	 */
	public boolean boardChanged;

	/**
	 * Set when the board should be scanned for matches.
	 */
	public boolean checkMatches;

	/**
	 * Set when no rotation by the player is in progress.
	 */
	public boolean idleScan;

	/**
	 * Set when a falling cell landed during the current tick.
	 */
	public boolean pieceDropped;

	/**
	 * Set after the player rotated cells.
	 */
	public boolean playerMoved;

	/**
	 * Color whose stored power-up is armed, or -1 if none.
	 */
	public int selectedColor;

	/**
	 * Rotation offsets (x, y pairs) for even rows, one direction.
	 */
	private int[] evenRowDx = { 0, 0, 0, 1, 1, 0, 0, 0 };

	/**
	 * Rotation offsets (x, y pairs) for even rows, other direction.
	 */
	private int[] evenRowDy = { 0, 0, -1, 1, 0, 1, 0, 0 };

	/**
	 * Rotation offsets (x, y pairs) for odd rows, one direction.
	 */
	private int[] oddRowDx = { 0, 0, 1, 1, 1, 0, 0, 0 };

	/**
	 * Rotation offsets (x, y pairs) for odd rows, other direction.
	 */
	private int[] oddRowDy = { 0, 0, 0, 1, 1, 1, 0, 0 };

	/**
	 * Neighbor offsets (x, y, delay) for small blasts on odd rows.
	 */
	private int[] neighborOffsetsA = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7 };

	/**
	 * Neighbor offsets (x, y, delay) for small blasts on even rows.
	 */
	private int[] neighborOffsetsB = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7 };

	/**
	 * Neighbor offsets (x, y, delay) for large blasts on odd rows.
	 */
	private int[] neighborOffsetsC = { 0, 1, 2, -1, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 6, 1, 1, 7, 0, -2, 2, 1, -2, 3, 2,
			-1, 4, 2, 0, 5, 2, 1, 6, 1, 2, 7, 0, 2, 2, -1, 2, 3, -1, 1, 4, -2, 0, 5, -1, -1, 6, -1, -2, 7 };

	/**
	 * Neighbor offsets (x, y, delay) for large blasts on even rows.
	 */
	private int[] neighborOffsetsD = { -1, -1, 2, 0, -1, 3, 1, 0, 4, 0, 1, 5, -1, 1, 6, -1, 0, 7, 1, -2, 2, 1, -1, 3, 2,
			0, 4, 1, 1, 5, 1, 2, 6, 0, 2, 7, -1, 2, 2, -2, 1, 3, -2, 0, 4, -2, -1, 5, -1, -2, 6, 0, -2, 7 };

	/**
	 * Rotation offset table chosen by canMove.
	 */
	private int[] activeOffsets;

	/**
	 * Copy of the cell at the rotation center.
	 */
	private int[] tempCell = new int[17];

	/**
	 * Tick counter of the current phase.
	 */
	private int phaseTicks;

	/**
	 * Current game phase.
	 * <p>
	 * Values:
	 * <ul>
	 *   <li>0 - playing</li>
	 *   <li>1 - start playing (switches to 0 at once)</li>
	 *   <li>2 - level failed</li>
	 *   <li>3 - level cleared, remaining time is counted</li>
	 *   <li>4 - board flies in</li>
	 * </ul>
	 */
	public int phase = -1;

	/**
	 * Bit mask of the directions from which the board flies in.
	 */
	public int effectMask;

	/**
	 * Number of chained matches in the current cascade.
	 */
	public int matchStreak;

	/**
	 * Ticks left of the time freeze; values above 10000 mark the level clear sweep.
	 */
	public int bonusTimer;

	/**
	 * Score gained since the last power-up was spawned.
	 */
	public int scoreSincePowerUp;

	/**
	 * Score gained since the round started.
	 */
	public int scoreSinceStart;

	/**
	 * Timestamp of last second tick.
	 */
	private long lastSecondMillis;

	/**
	 * Timestamp of last tick update.
	 */
	private long lastTickMillis;

	/**
	 * Quick matches counted toward the time bonus.
	 */
	public int comboCount;

	/**
	 * Seconds left to continue the quick match chain.
	 */
	public int comboTimer;

	/**
	 * Height of the bars at the bottom of the screen.
	 */
	public int bottomBarHeight;

	/**
	 * Vertical position of the score text.
	 */
	public int scoreTextY;

	/**
	 * Power-up table; index 2 holds the number of stored charges.
	 */
	public int[][] powerUps = { { 6, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 }, { 3, 3, 0 }, { 3, 3, 0 }, { 2, 3, 0 },
			{ 2, 3, 0 }, { 2, 3, 0 }, { 1, 3, 0 } };

	/**
	 * Singleton instance of GameScreen2.
	 */
	private static GameScreen2 instance;

	/**
	 * Private constructor to prevent multiple instantiations.
	 */
	private GameScreen2() {
	}

	/**
	 * Returns the singleton instance of this game screen.
	 *
	 * @return the instance of {@code GameScreen2}
	 */
	public static GameScreen2 getInstance() {
		// The screen is created on the first call and reused afterwards, so every field below
		// survives across menus, levels and rounds.
		if (instance == null) {
			instance = new GameScreen2();
		}
		return instance;
	}

	/**
	 * Performs a menu or game action.
	 *
	 * @param action    the action code to perform
	 * @param data      action data; the low 16 bits and the high 16 bits are separate values
	 * @param arg       an additional argument for the action
	 * @param secondRun unused flag
	 * @return always {@code true}
	 */
	public boolean handleKey(int action, int data, int arg, boolean secondRun) {
		// The high half goes through an arithmetic shift, so data 0x00020003 gives dataHigh 2 and
		// dataLow 3, while data with the top bit set gives a negative dataHigh.
		int dataHigh = (data & 0xFFFF0000) >> 16;
		int dataLow = (data & 0x0000FFFF);

		// Nested handleKey calls re-enter this switch; any case that does not return early reaches
		// the shared redraw request at the end.
		switch (action) {
		case 1:
			// Opening window 2 also starts the looping music; this case and case 8 guard against a
			// null sound player.
			if (dataLow == 2 && sound != null) {
				sound.play(0, -1);
			}
			director.loadWindow(dataLow);
			changeState(2);
			break;

		case 2:
			director.visible = false;
			if (currentState == 4) {
				input.dirty = true;
			}
			break;

		case 3:
			if (dataLow == 0) {
				needsRedraw = true;
				gameRunning = false;
			}
			break;

		case 5:
			// Round over: the stored start level for the mode goes back to the first level, and
			// the label is rewritten in all six label sets so that every language shows the new
			// value.
			startLevels[gameMode] = 0;

			for (int i = 0; i < 6; i++) {
				input.appendNumber(labelTable[i][20 + gameMode], startLevels[gameMode] + 1, 0, 0, false);
			}
			newBestScore = false;
			if (score > bestScores[gameMode]) {
				bestScores[gameMode] = score;
				newBestScore = true;
				// Only the low three bits are kept, one per game mode; setting this mode's bit
				// marks its best score as not yet uploaded, and flag 8 mirrors whether any bit is
				// set.
				unsentScores = (unsentScores & 7) | (1 << gameMode);
				flagsTable[8] = (unsentScores != 0) ? 1 : 0;

				for (int i = 0; i < 6; i++) {
					labelTable[i][104] = new StringBuffer(labelTable[i][18].toString());
					input.appendNumber(labelTable[i][104], score, 0, 0, false);
				}
				director.loadWindow(15);
			} else {
				// Without a new record, case 20 builds the high score list and opens it.
				handleKey(20, 0, 0, false);
			}
			break;

		case 8:
			if (sound != null) {
				// A dataLow of 99 switches music on; dropTable[0][0] keeps the choice so that case
				// 17 can restore it later.
				if (dataLow == 99) {
					SoundPlayer.musicOn = true;
					sound.play(0, -1);
					dropTable[0][0] = 1;
				} else {
					SoundPlayer.musicOn = false;
					dropTable[0][0] = 0;
				}
			}
			director.loadWindow(2);
			break;

		case 9:
			director.loadWindow(-1);
			break;

		case 18:
			// Abandoning the round clears the flags and then runs case 11, which now finds
			// roundInProgress false and opens window 0.
			roundInProgress = false;
			flagsTable[0] = 0;
			// fall through
		case 11:
			if (roundInProgress) {
				director.loadWindow(11);
			} else {
				super.gameOver = false;
				director.loadWindow(0);
			}
			break;

		case 12:
			sound.setMuted(false);
			director.visible = false;
			// A saved round or a fresh start (dataLow 1) goes to state 3, the level intro;
			// otherwise the board is shown again in state 4 and case 14 unpauses it.
			if (savedRoundLoaded || dataLow == 1) {
				if (dataLow == 1) {
					resetRound();
				}
				savedRoundLoaded = false;
				roundInProgress = true;
				flagsTable[0] = 1;
				changeState(3);
			} else {
				changeState(4);
				handleKey(14, 0, 0, false);
				sound.play(1);
			}
			break;

		case 13:
			sound.setMuted(true);
			super.paused = true;
			director.loadWindow(12);
			break;

		case 14:
			super.paused = false;
			director.visible = false;
			if (currentState == 4) {
				input.dirty = true;
				input.keyState = 0;
			}
			sound.play(1);
			break;

		case 15:
			needsRedraw = true;
			gameRunning = false;
			break;

		case 16:
			try {
				// platformRequest returning true means the application has to exit before the
				// request is served, so the game loop stops; if it throws, window 2 opens through
				// case 1.
				if (SpaceJewels.getInstance().platformRequest(GameBase.siteUrl)) {
					gameRunning = false;
				}
				return true;
			} catch (Exception ex) {
				handleKey(1, 2, 0, false);
			}
			break;

		case 17:
			// Applies the saved music setting from dropTable[0][0], starting the track only while
			// a menu (state 2) is shown.
			if (dropTable[0][0] == 0) {
				sound.setMuted(true);
				SoundPlayer.musicOn = false;
			} else {
				SoundPlayer.musicOn = true;
				if (currentState == 2) {
					sound.play(0, -1);
				}
			}
			break;

		case 19:
			director.loadWindow(2);
			changeState(2);
			sound.play(0, -1);
			break;

		case 20: { // builds the high score text
			// The text alternates each mode name with its best score, separated by blank lines,
			// and is stored in the label slot that window 7 reads through tileData[7][0].
			StringBuffer buffer = new StringBuffer();
			buffer.append(currentLabels[15]);
			for (int i = 0; i < bestScores.length; i++) {
				currentLabels[104] = new StringBuffer();
				input.appendNumber(currentLabels[104], bestScores[i], 0, 0, false);
				buffer.append(new StringBuffer().append("\n\n").append(currentLabels[30 + i]).append("\n")
						.append(currentLabels[104]).toString());
			}
			currentLabels[tileData[7][0]] = buffer;
			director.loadWindow(7);
			break;
		}

		case 21:
			if (newBestScore) {
				changeState(2);
				handleKey(20, 0, 0, false);
			} else {
				handleKey(19, 0, 0, false);
			}
			break;

		case 22: // next level
			// After index 49 the round is over: the end image is drawn into the back buffer that
			// paintBehindWindow shows behind window 17, and the buffer is filled instead if the
			// image fails to load.
			levelIndex++;
			if (levelIndex == 50) {
				sound.setMuted(false);
				levelIndex = 0;
				flagsTable[0] = 0;
				roundInProgress = false;
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				try {
					currentImage = GameImage.load(new StringBuffer().append(basePath).append("/w.png").toString());
					backBuffer.drawImage(currentImage, (backImage.getWidth() - currentImage.getWidth()) / 2,
							(backImage.getHeight() - currentImage.getHeight()) / 2, DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);
					currentImage = null;
					System.gc();
					Thread.yield();
				} catch (Exception ex) {
					backBuffer.fillRect(0, 0, screenWidth, screenHeight);
					currentImage = null;
				}
				director.loadWindow(17);
				changeState(2);
			} else {
				// For any other level, the new level becomes the start level for the mode and
				// raises the unlock record if it is higher.
				startLevels[gameMode] = levelIndex;
				for (int i = 0; i < 6; i++) {
					input.appendNumber(labelTable[i][20 + gameMode], startLevels[gameMode] + 1, 0, 0, false);
				}
				if (levelIndex > levelUnlocks[gameMode]) {
					levelUnlocks[gameMode] = levelIndex;
				}
				changeState(3);
			}
			break;

		case 23: { // cycles the selected start level
			int level = dataLow;
			// A dataHigh of 2 steps back, wrapping to the highest unlocked level; anything else
			// steps forward and wraps to 0 past 49 or past the unlock. With unlocks at 5, stepping
			// forward from 5 gives 0, and stepping back from 0 gives 5.
			if (dataHigh == 2) {
				startLevels[level]--;
				if (startLevels[level] < 0) {
					startLevels[level] = levelUnlocks[level];
				}
			} else {
				startLevels[level]++;
				if (startLevels[level] > 49 || startLevels[level] > levelUnlocks[level]) {
					startLevels[level] = 0;
				}
			}
			for (int i = 0; i < 6; i++) {
				input.appendNumber(labelTable[i][20 + level], startLevels[level] + 1, 0, 0, false);
			}
			break;
		}

		case 24:
			gameMode = dataLow;
			sound.setMuted(false);
			director.visible = false;
			roundInProgress = true;
			flagsTable[0] = 1;
			// easiness is 2 minus the saved setting, so a saved 0 gives 2 and a saved 2 gives 0;
			// it feeds every timing and spawn formula below.
			easiness = 2 - dropTable[15][0];
			levelIndex = startLevels[gameMode];
			resetRound();
			changeState(3);
			break;

		case 25:
			director.visible = false;
			buildLevel();
			roundInProgress = true;
			changeState(4);
			break;

		case 26:
			// resetRound sets lives to 1, so after a reset the first failure reaches the game-over
			// branch below.
			lives--;
			sound.setMuted(false);
			if (lives == 0) {
				flagsTable[0] = 0;
				roundInProgress = false;
				changeState(2);
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				try {
					// As in case 22, the result image is drawn into the back buffer so that
					// windows 14 and 15 appear over it.
					currentImage = GameImage.load(new StringBuffer().append(basePath).append("/d.png").toString());
					backBuffer.drawImage(currentImage, (backImage.getWidth() - currentImage.getWidth()) / 2,
							(backImage.getHeight() - currentImage.getHeight()) / 2, DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);
					currentImage = null;
					System.gc();
					Thread.yield();
				} catch (Exception ex) {
					backBuffer.fillRect(0, 0, screenWidth, screenHeight);
					currentImage = null;
				}
				newBestScore = false;
				if (score > bestScores[gameMode]) {
					bestScores[gameMode] = score;
					for (int i = 0; i < 6; i++) {
						labelTable[i][104] = new StringBuffer(labelTable[i][18].toString());
						input.appendNumber(labelTable[i][104], score, 0, 0, false);
					}
					newBestScore = true;
					unsentScores = (unsentScores & 7) | (1 << gameMode);
					flagsTable[8] = (unsentScores != 0) ? 1 : 0;
					director.loadWindow(15);
				} else {
					director.loadWindow(14);
				}
				return true;
			} else {
				changeState(3);
			}
			break;

		case 28:
			handleKey(22, 0, 0, false);
			break;

		case 29:
			// Window 10 shows label 75 plus dataLow as its text.
			tileData[10][0] = (75 + dataLow);
			director.loadWindow(10);
			break;

		case 30: // profile and login handling
			// dataLow 0 opens the login window 20 when there is neither a login nor a guest
			// session, saving the current profile first; otherwise it opens window 21.
			if (dataLow == 0) {
				if (!profile.loggedIn && !profile.guest) {
					storage.saveProfile(profile.userName, false);
					director.loadWindow(20);
				} else {
					director.loadWindow(21);
				}
			} else if (dataLow == 1 || dataLow == 2) {
				// dataLow 1 and 2 copy the entered name and password into the profile. A deferred
				// request from case 31 is then sent with an extra "&aa=" flag of 0 or 1; otherwise
				// a plain request 0 or 1 is sent whose success and failure both come back to case
				// 30 with dataLow 0.
				for (int i = 0; i < 6; i++) {
					profile.userName = labelTable[i][114].toString();
					profile.password = labelTable[i][115].toString();
				}
				previousAction = 2;
				changeState(7);
				if (pendingRequest != -1) {
					pendingText = new StringBuffer().append(pendingText).append("&aa=")
							.append((dataLow == 1) ? 0 : 1).toString();

					profile.request(pendingRequest, pendingMode, pendingText);
				} else {
					doneAction = 30;
					doneData = 0;
					failAction = 30;
					failData = 0;
					profile.request((dataLow == 1) ? 0 : 1, 0, "");
				}
			} else if (dataLow == 3) {
				// Logging out saves the profile, switches to the default name and password in the
				// profile and in all label sets, reloads that profile and reapplies the music
				// setting. It then re-enters this case with dataLow 0, which now opens the login
				// window.
				storage.saveProfile(profile.userName, false);
				profile.loggedIn = false;
				profile.guest = false;
				profile.userName = "DEFAULTUSER";
				profile.password = "DEFAULTUSER_PASSWORD";
				flagsTable[6] = 1;

				for (int i = 0; i < 6; i++) {
					labelTable[i][114] = new StringBuffer("DEFAULTUSER");
					labelTable[i][115] = new StringBuffer("DEFAULTUSER");
					labelTable[i][116] = new StringBuffer("*******");
				}
				resetRound();
				storage.loadProfile(profile.userName);
				if (SoundPlayer.musicOn) {
					sound.play(0, -1);
				} else {
					sound.setMuted(true);
				}
				handleKey(30, 0, 1, false);
			} else if (dataLow == 4) {
				// dataLow 4 only resets the profile to the default credentials and returns to
				// window 2.
				profile.userName = "DEFAULTUSER";
				profile.password = "DEFAULTUSER_PASSWORD";
				director.loadWindow(2);
			}
			break;

		case 31: { // uploads scores
			String gameFolder = "&gameFolder=spacejewels/";
			String scoreData;

			// dataLow 0 sends only the current "mode:score"; dataLow 1 skips the upload and
			// reports failure through case 35; every other value sends "mode:best#" for each
			// unsent mode bit. For example, unsentScores 5 sends modes 0 and 2.
			if (dataLow == 0) {
				scoreData = new StringBuffer().append("&gid=9&score=").append(gameMode).append(":").append(score)
						.toString();
			} else {
				if (dataLow == 1) {
					handleKey(35, failData, 0, false);
					break;
				}
				scoreData = "&gid=9&score=";

				for (int j = 0; j < 3; j++) {
					if ((unsentScores & (1 << j)) != 0) {
						scoreData = new StringBuffer().append(scoreData).append(j).append(":").append(bestScores[j])
								.append("#").toString();
					}
				}
			}

			// Completion always routes to case 35. failData selects that case's failure branch (0
			// gives 1, 3 gives 4, 5 gives 6), while other dataLow values keep the previous
			// failData, and flag 9 records which branch started the upload.
			doneAction = 35;
			doneData = dataLow;
			failAction = 35;
			if (dataLow == 0) {
				failData = 1;
			} else if (dataLow == 3) {
				failData = 4;
				flagsTable[9] = 0;
			} else if (dataLow == 5) {
				failData = 6;
				flagsTable[9] = 1;
			}
			flagsTable[7] = 1;

			// Without a session, the request is stored and the login window opens; case 30 appends
			// the login flag and sends it after the user logs in.
			if (!profile.loggedIn && !profile.guest) {
				pendingRequest = 3;
				pendingMode = dataLow;
				pendingText = scoreData;
				director.loadWindow(20);
				break;
			}
			flagsTable[7] = 0;
			changeState(7);
			profile.request(3, dataLow, scoreData);
			break;
		}

		case 32:
			handleKey(1, (unsentScores != 0) ? 24 : 15, 0, false);
			break;

		case 33: // opens the login page
			try {
				String loginUrl = new StringBuffer().append("https://m.portal.example/en/login/").append(profile.userName)
						.append("/").toString();
				if (SpaceJewels.getInstance().platformRequest(loginUrl)) {
					handleKey(15, 0, 0, false);
				}
				return true;
			} catch (Exception ex) {
			}
			break;

		case 34: // opens the online hall of fame
			if (dataLow == 0) {
				try {
					String hofUrl = "http://m.portal.example/en/hall_of_fame/spacejewels/";
					// arg 2 appends the game mode and the mode's online score to the page path.
					if (arg == 2) {
						hofUrl = new StringBuffer().append(hofUrl).append(gameMode).append("/0/").append(onlineScores[gameMode])
								.append("/").toString();
					}
					if (SpaceJewels.getInstance().platformRequest(hofUrl)) {
						handleKey(15, 0, 0, false);
						return true;
					}
				} catch (Exception ex) {
				}
			}
			// This is reached when dataLow is nonzero, when the page request threw, or when it
			// returned false; arg picks the window to return to.
			if (arg == 1) {
				director.loadWindow(21);
				changeState(2);
			} else if (arg == 2) {
				if (lives == 0) {
					director.loadWindow(14);
				} else {
					handleKey(20, 0, 0, false);
				}
			} else if (arg == 3) {
				handleKey(15, 0, 0, false);
			}
			break;

		case 35:
			flagsTable[7] = 0;
			// Routes the upload result, using the dataLow or failData that case 31 stored.
			if (dataLow == 0) {
				configureItem(130, 99, 0, false);
			} else if (dataLow == 4) {
				handleKey(15, 0, 0, false);
			} else if (dataLow == 3) {
				configureItem(134, 99, 0, false);
			} else if (dataLow == 1) {
				if (lives == 0) {
					director.loadWindow(14);
				} else {
					handleKey(20, 0, 0, false);
				}
			} else if (dataLow == 5) {
				configureItem(134, 99, 0, false);
			} else if (dataLow == 6) {
				director.loadWindow(21);
				changeState(2);
			}
			break;

		case 96: // selects the language
			// Switching language swaps currentLabels to another label set. On the first start,
			// window 1 opens if a sound player exists and window 2 otherwise, and the first-start
			// flag is cleared.
			labelSet = dataLow;
			currentLabels = labelTable[labelSet];
			if (firstStart) {
				tileData[25][6] = 1;
				tileData[25][7] = 3;
				if (sound != null) {
					director.loadWindow(1);
				} else {
					director.loadWindow(2);
				}
				firstStart = false;
			} else {
				director.loadWindow(3);
			}
			break;

		case 97: // opens text input
			// textLength 0 edits the name and 1 the password, as case 98 shows; touchDown is the
			// length limit that onStateUpdate checks.
			textLength = dataLow;
			touchDown = arg;
			changeState(6);
			if (textLength == 0) {
				// The name is copied into the edit buffer only if it is shorter than 11
				// characters; otherwise editing starts from whatever the buffer holds.
				if (currentLabels[114].length() < 11) {
					for (int i = 0; i < 6; i++) {
						labelTable[i][117].append(currentLabels[114]);
					}
				}
			}
			break;

		case 98: { // closes text input
			// dataLow 99 cancels the edit. Otherwise the name buffer is shared by all label sets,
			// and the password is stored together with a mask of one star per character.
			if (dataLow != 99) {
				if (textLength == 0) {
					StringBuffer buffer = new StringBuffer(currentLabels[117].toString());
					for (int i = 0; i < 6; i++) {
						labelTable[i][114] = buffer;
					}
				} else if (textLength == 1) {
					currentLabels[115] = new StringBuffer(currentLabels[117].toString());

					currentLabels[116].setLength(0);
					for (int j = 0; j < currentLabels[117].length(); j++) {
						currentLabels[116].append("*");
					}
					for (int i = 0; i < 6; i++) {
						labelTable[i][115] = currentLabels[115];
					}
				}
			}
			director.loadWindow(20);
			changeState(2);
			break;
		}

		default:
			break;
		}
		needsRedraw = true;
		return true;
	}

	/**
	 * Handles the result of a finished online request.
	 */
	public void onTick() {
		// A requestState of 0 handles a finished request. The profile's own pendingRequest, which
		// is separate from this screen's pendingRequest field, is -1 on success and an error code
		// otherwise.
		if (this.profile.requestState == 0) {
			if (this.profile.pendingRequest == -1) {
				if ((!this.profile.guest && !this.profile.loggedIn)
						|| this.profile.loginMode == 0
						|| this.profile.loginMode == 1) {
					this.profile.guest = true;
					flagsTable[6] = 0;
					resetRound();
					storage.loadProfile(this.profile.userName);
					if (SoundPlayer.musicOn) {
						sound.play(0, -1);
					} else {
						sound.setMuted(true);
					}
				}

				// Score data is parsed before the error check below, so a parse failure, which
				// sets the profile's pendingRequest to 5, is reported in the same pass.
				if (this.profile.loginMode == 3) {
					parseScoreData();
				}
			}

			if (this.profile.pendingRequest != -1) {
				if (this.profile.pendingRequest == 0
						|| this.profile.pendingRequest == 5) {
					// Error codes 0 and 5 show error window 118 plus the code and then go to the
					// stored fail action; other codes end the session and return to the login flow
					// through case 30.
					configureItem(118 + this.profile.pendingRequest, failAction, failData, true);
				} else {
					this.profile.guest = false;
					this.profile.loggedIn = false;
					flagsTable[6] = 1;
					configureItem(118 + this.profile.pendingRequest, 30, 0, true);
				}
			} else {
				// On success the stored done action runs, and all deferred request state is
				// cleared so that a later request starts clean.
				handleKey(doneAction, doneData, 0, false);
				doneAction = -1;
				doneData = -1;
				failAction = -1;
				failData = -1;
				pendingRequest = -1;
				pendingMode = -1;
				pendingText = "";
			}
		} else if ((this.profile.requestState == 1
				|| this.profile.requestState == 2) && this.profile.pendingRequest == -1) {
			handleKey(doneAction, doneData, 0, false);
		}
	}

	/**
	 * Parses the server response with the player's high scores and updates the
	 * stored values. Values are separated by colons (:) and entries by hash
	 * symbols (#).
	 *
	 * <p>If an invalid character is found or parsing fails, the profile's pending
	 * request is set to 5.</p>
	 */
	private void parseScoreData() {
		try {
			int updated = 0;
			char[] chars = this.profile.responseText.toCharArray();
			int field = 0;
			// The first two response characters are skipped. Each ':' or '#' ends a number: field
			// 0 is a mode index, field 1 its score, and fields 2 to 4 go to labels 131 to 133. For
			// "1:5200#", onlineScores[1] becomes 5200 and bit 2 is set in updated.
			int start = 2;
			int scoreIndex = -1;
			int value = -1;
			for (int pos = start; pos < chars.length; pos++) {
				char c = chars[pos];
				if (c != '#' && c != ':' && (c < '0' || c > '9')) {
					this.profile.pendingRequest = 5;
					break;
				}

				if (c == ':' || c == '#') {
					// Two separators in a row give an empty number, which throws and lands in the
					// catch as error 5; a trailing number without a separator is never read.
					int intValue = Integer.valueOf(String.valueOf(chars, start, pos - start));
					switch (field) {
					case 0: // score index
						value = intValue;
						break;

					case 1: { // score value
						int score = intValue;
						if (value >= 0 && value < onlineScores.length) {
							onlineScores[value] = score;
							updated |= 1 << value & 7;
						}
						break;
					}

					case 2:
					case 3:
					case 4:
						input.appendNumber(currentLabels[129 + field], intValue, 0, 0, false);
						break;

					default:
						break;
					}

					start = pos + 1;
					field++;
				}

				// A '#' starts a new entry unless it is the last character.
				if (c == '#' && pos != chars.length - 1) {
					field = 0;
				}
			}

			// Modes confirmed by the server lose their unsent bit.
			unsentScores = (unsentScores & 7) & ~(updated & 7);
			flagsTable[8] = (unsentScores != 0) ? 1 : 0;
		} catch (Exception ex) {
			this.profile.pendingRequest = 5;
		}
	}

	/**
	 * Resets round state.
	 */
	private void resetRound() {
		// Starts a round with no score and one life, and clears every power-up charge both in the
		// table and in its saved copy in dropTable rows 6 to 14.
		score = 0;
		scoreSincePowerUp = 0;
		scoreSinceStart = 0;
		lives = 1;
		super.paused = false;
		for (int i = 0; i < powerUps.length; i++) {
			powerUps[i][2] = 0;
			dropTable[6 + i][0] = 0;
		}
	}

	/**
	 * Loads the level resources if needed and shows the level intro window.
	 */
	protected void onStateStart() {
		// Resources are grouped 13 levels per file: level index 27 gives pack 2 and the file
		// "/res12.dat". loadStage 2 makes onMenuUpdate wait until the load finishes.
		int res = levelIndex / 13;
		if (currentLevel != res) {
			input.loadResource(new StringBuffer().append("/res").append(res + 10).append(".dat").toString(), 0);
			loadStage = 2;
			currentLevel = res;
		} else {
			loadStage = 0;
		}

		currentLabels[10].delete(0, currentLabels[10].length());
		StringBuffer buffer1 = new StringBuffer();
		// The level number is padded to one or two digits; index 8 is shown as level 9 and index 9
		// as level 10.
		int digits = levelIndex < 9 ? 1 : 2;
		StringBuffer buffer2 = new StringBuffer(digits == 1 ? "0" : "00");
		input.appendNumber(buffer2, levelIndex + 1, 0, digits, false);

		buffer1.append(new StringBuffer()
				.append(currentLabels[30 + gameMode]).append("\n\n").append(currentLabels[33]).append(buffer2)
				.append("\n\n").append(currentLabels[34]).toString());
		currentLabels[10] = buffer1;

		director.loadWindow(8);
	}

	/**
	 * Waits for resources to load, then lets the menu handle input.
	 */
	protected void onMenuUpdate() {
		// Menu input is ignored while a resource pack is still loading; isLoaded is polled each
		// update.
		if (loadStage != 0) {
			super.resourcesLoaded = input.isLoaded();
			if (super.resourcesLoaded && loadStage == 2) {
				loadStage = 0;
			}
		}
		if (loadStage == 0) {
			director.handleInput();
		}
	}

	/**
	 * Builds the level, resets the round state and starts the board animation.
	 */
	protected void buildLevel() {
		// super.gameOver serves here as the resume flag. When it is set, the board and the cursor
		// are kept and phase 1 starts play at once; otherwise the cursor is centered and phase 4
		// flies the board in.
		setupBoard(super.gameOver);
		storage.clearEffects();
		storage.clearTextSlots();
		needsRedraw = true;
		if (!super.gameOver) {
			cellY = 4;
			cellX = 4;
			boardChanged = true;
			checkMatches = true;
			idleScan = true;
			playerMoved = false;
			matchStreak = 0;
			selectedColor = -1;
			bonusTimer = 0;
			lastSecondMillis = 0;
			lastTickMillis = 0;
			comboCount = 0;
			comboTimer = 0;
			// The cursor sprite sits 2 pixels up and left of the cell; with panelX 43, column 4
			// gives 4 * 16 + 43 - 2 = 105.
			pixelX = cellX * 16 + panelX - 2;
			pixelY = cellY * 13 + panelY - 2;
			// Row 4 is even, so the cursor starts with facing 1 and stepDir -1; advanceCursor
			// flips both on every move.
			if (cellY % 2 == 0) {
				facing = 1;
				stepDir = -1;
			} else {
				facing = 0;
				stepDir = 1;
			}
		}
		if (!super.gameOver) {
			setPhase(4);
		} else {
			setPhase(1);
			super.gameOver = false;
		}
		input.dirty = true;
		input.keyState = 0;
		sound.play(1, 1);
	}

	/**
	 * Sets up the board tiles according to the current level data.
	 *
	 * @param resume true if resuming a suspended game
	 */
	private void setupBoard(boolean resume) {
		int type;

		// A new level clears all 81 cells; a resumed one keeps the loaded board.
		if (!resume) {
			for (int r = 0; r < 9; r++) {
				for (int c = 0; c < 9; c++) {
					for (int k = 0; k < tileMap[r][c].length; k++) {
						tileMap[r][c][k] = 0;
					}
				}
			}
		}

		// Slot frames and the toolbar are drawn once into backImage, so paintBoard only copies
		// that image each frame.
		backBuffer = backImage.getGraphics();
		this.input.prepare(backImage.getWidth(), backImage.getHeight(), 0, backBuffer);
		backBuffer.drawImage(this.sprites[51].frames[0],
				(screenWidth - this.sprites[51].frames[0].getWidth()) / 2,
				(screenHeight - this.sprites[51].frames[0].getHeight()) / 2,
				DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);
		// Sprites with a height of 1 or less count as absent. Very small screens and 320 by 240
		// use no bottom bar, so the board can use the full height.
		bottomBarHeight = this.sprites[64].height
				+ this.sprites[69].height
				+ (this.sprites[71].height > 1 ? this.sprites[71].height : 0);

		if (this.screenHeight < 480) {
			scoreTextY = 0;
			if (this.screenHeight < 128) {
				bottomBarHeight = 0;
			}
			if (screenWidth == 320 && this.screenHeight == 240) {
				bottomBarHeight = 0;
			}
		} else {
			scoreTextY = this.fonts[0].height + (this.fonts[0].height / 2);
		}
		byte[] bs = resourceData[2];
		// Each level takes 81 bytes, so level index 3 starts at byte 243.
		int base = levelIndex * 9 * 9;
		minCol = 9;
		maxCol = 0;
		minRow = 9;
		maxRow = 0;
		int evenFlag = 0;

		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				int cell = bs[base + r * 9 + c];
				// Codes of 20 and above carry extras in the tens digit; only the units digit
				// counts for the bounds, so 25 counts as type 5.
				if (cell >= 20) {
					cell %= 10;
				}

				if (cell != 0 && cell != 12) {
					if (r < minRow) {
						minRow = r;
					}
					if (r > maxRow) {
						maxRow = r;
					}

					if (c < minCol) {
						minCol = c;
					}
					// evenFlag ends up 1 when the cell that decides maxCol lies on an odd row,
					// which is drawn 8 pixels to the right, so the board width gains 8 pixels.
					if (c >= maxCol) {
						if (r % 2 != 0) {
							evenFlag = 1;
						} else if (maxCol != c) {
							evenFlag = 0;
						}
						maxCol = c;
					}
				}
			}
		}

		// maxCol and maxRow become exclusive bounds; every later loop runs from min up to but not
		// including max.
		maxCol++;
		maxRow++;

		// Example: columns 0 to 8 with evenFlag 1 give 9 * 16 + 8 = 152 pixels, and on a 240-pixel
		// screen panelX = (240 - 152) / 2 - 0 - 1 = 43.
		int boardWidth = ((maxCol - minCol) * 16) + ((evenFlag != 0) ? 8 : 0);
		int boardHeight = (maxRow - minRow) * 13;
		panelX = (screenWidth - boardWidth) / 2 - minCol * 16
				+ ((evenFlag == 0) ? 3 : -1);
		// Screens taller than 240 reserve the score line above the board; the board is centered in
		// the space between that line and the bottom bar.
		panelY = ((this.screenHeight > 240)
				? scoreTextY + fonts[0].height : 0) + (this.screenHeight - bottomBarHeight
						- ((this.screenHeight > 240)
								? scoreTextY + fonts[0].height : 0)
								- boardHeight) / 2 - minRow * 13;

		if (!resume) {
			for (int r = minRow; r < maxRow; r++) {
				for (int c = minCol; c < maxCol; c++) {
					type = bs[base + r * 9 + c];
					int extra = 0;
					int extra2 = 0;

					// Codes 31 and up add a power-up of kind (code - 30) / 10 + 1, so 45 gives
					// kind 2 on type 5; codes 21 to 29 make the cell shielded.
					if (type > 20) {
						if (type > 30) {
							extra = (type - 30) / 10 + 1;
						} else {
							extra2 = 1;
						}
						type %= 10;
					}

					if (type != 0 && type != 12) {
						int x = c * 16 + panelX + ((r % 2 != 0) ? 8 : 0);
						int y = r * 13 + panelY;
						this.sprites[50].draw(backBuffer, x - 2, y - 2, 0, 1);
					}

					// Type 9 cells are left zeroed here and get their color in the second pass,
					// once all their neighbors exist.
					if (type == 9 && type != 12) {
						for (int k = 0; k < tileMap[r][c].length; k++) {
							tileMap[r][c][k] = 0;
						}
					} else {
						setupCell(c, r, type);
						if (extra2 != 0) {
							tileMap[r][c][5] = 256;
						} else if (extra != 0) {
							spawnPowerUp(c, r, extra);
						}
					}
				}
			}

			for (int r = minRow; r < maxRow; r++) {
				for (int c = minCol; c < maxCol; c++) {
					byte b1 = bs[base + r * 9 + c];
					if (b1 == 9) {
						// pick a random color that does not form a line, up to 31 tries
						boolean found = false;
						// Rerolls up to 31 times until countFreeSlots in mode 1 returns 2, meaning
						// that only the cell itself was found and no line exists; after the last
						// try the final color stays.
						for (int tries = 0; !found && tries <= 30; tries++) {
							setupCell(c, r, 9);
							if (countFreeSlots(c, r, 1) == 2) {
								found = true;
							}
						}
					}

					// Raw code 8 sets a score multiplier of 2 and codes 21 to 29 set 4; scoreGroup
					// reads field 17, and a matching slot frame is drawn.
					if (b1 == 8 || (b1 > 20 && b1 < 30)) {
						int x = c * 16 + panelX + ((r % 2 != 0) ? 8 : 0);
						int y = r * 13 + panelY;
						tileMap[r][c][17] = b1 == 8 ? 2 : 4;
						this.sprites[50].draw(backBuffer, x - 2, y - 2, b1 == 8 ? 1 : 2, 1);
					}
				}
			}

			for (int k = 0; k < pieceCounts.length; k++) {
				pieceCounts[k] = 0;
			}
			int total = 0;
			int overflow = 0;

			// Colors below 7 are counted per color; every third other cell (color 7 or a wall)
			// also adds one to the total.
			for (int r = minRow; r < maxRow; r++) {
				for (int c = minCol; c < maxCol; c++) {
					if (tileMap[r][c][15] < 7) {
						pieceCounts[tileMap[r][c][15]]++;
						total++;
					} else if (overflow++ % 3 == 0) {
						total++;
					}
				}
			}

			// Example: total 60 on level index 5 in mode 0 gives 60 + 60 * 1 + 20 = 140 gems to
			// clear. Mode 1 and 2 double the middle term.
			movesLeft = total + (total + levelIndex / 10) * (gameMode == 0 ? 1 : 2) + total / 3;
			startMoves = movesLeft;
			// With 140: 46 * 2 = 92, minus 9 for each step of easiness below 2, so easiness 0
			// gives 74.
			maxTime = movesLeft / 3 * 2 - movesLeft / 3 * 2 / 10 * (2 - easiness);

			int sum = 0;
			// The goal is split evenly across the seven colors; the upper half of pieceCounts
			// keeps each color's starting share.
			for (int k = 0; k < 7; k++) {
				int share = movesLeft / 7;
				sum += share;
				pieceCounts[k] = share;
				pieceCounts[k + 7] = share;
			}

			// The remainder of the division is dropped, so 143 becomes 7 * 20 = 140.
			if (movesLeft - sum != 0) {
				movesLeft = sum;
			}

			switch (gameMode) {
			case 1:
				// Mode 1 measures time in 100-millisecond ticks: 140 gives (46 * 3 + 46 *
				// easiness) * 10, which is 2300 at easiness 2.
				maxTime = movesLeft / 3 * 3 + movesLeft / 3 * easiness;
				maxTime *= 10;
				break;
			case 2:
				colorCursor = 0;
				break;
			default:
				break;
			}

			timeLeft = maxTime;
		} else {
			// On resume the saved progress is taken as the starting count, and only the slot
			// graphics are redrawn.
			startMoves = movesLeft;
			for (int r = minRow; r < maxRow; r++) {
				for (int c = minCol; c < maxCol; c++) {
					type = bs[base + r * 9 + c];

					if (type > 20) {
						type %= 10;
					}

					if (type != 0 && type != 12) {
						int x = c * 16 + panelX + ((r % 2 != 0) ? 8 : 0);
						int y = r * 13 + panelY;
						this.sprites[50].draw(backBuffer, x - 2, y - 2, 0, 1);
					}
				}
			}

			for (int r = minRow; r < maxRow; r++) {
				for (int c = minCol; c < maxCol; c++) {
					byte b1 = bs[base + r * 9 + c];
					if (b1 == 8 || (b1 > 20 && b1 < 30)) {
						int x = c * 16 + panelX + ((r % 2 != 0) ? 8 : 0);
						int y = r * 13 + panelY;
						tileMap[r][c][17] = b1 == 8 ? 2 : 4;
						this.sprites[50].draw(backBuffer, x - 2, y - 2, b1 == 8 ? 1 : 2, 1);
					}
				}
			}
		}

		// Resets columnOrder to the identity order 0 to 6.
		for (int k = 0; k < columnOrder.length; k++) {
			columnOrder[k] = k;
		}

		// Draw bottom toolbar
		if (this.sprites[64].height > 1) {
			// The toolbar is drawn at the very bottom, above the optional extra bar of sprite 71.
			int x = (screenWidth - this.sprites[64].width) / 2;
			int y = screenHeight;
			int h = this.sprites[64].height;
			int extra = ((this.sprites[71].height > 1)
					? this.sprites[71].height : 0);
			this.sprites[64].draw(backBuffer, x, y - (h + extra), 0, 0);
		}
	}

	/**
	 * Configures a single board cell based on its type.
	 *
	 * @param col  board column
	 * @param row  board row
	 * @param type cell type
	 * @return the cell's color
	 */
	private int setupCell(int col, int row, int type) {
		int[] cell = tileMap[row][col];
		// Odd rows are shifted half a cell right: column 2 on row 1 with panelX 43 gives x = 32 +
		// 43 + 8 = 83, and rows are 13 pixels apart.
		cell[0] = col * 16 + panelX + ((row % 2 != 0) ? 8 : 0);
		cell[1] = row * 13 + panelY;
		cell[3] = 0;
		cell[4] = 0;

		// Types 1 to 8 give colors 0 to 7 and type 9 a random color; type 12 is a wall and type 0
		// an empty cell. Other type values leave the state field unchanged.
		if (type != 0 && type <= 9) {
			cell[5] = 2;
			if (type == 9) {
				cell[15] = input.random(699) / 100;
			} else {
				cell[15] = type - 1;
			}
			cell[2] = 0 + cell[15];
		} else if (type == 12) {
			cell[5] = 128;
			cell[15] = 255;
			cell[2] = 0;
		} else if (type == 0) {
			cell[5] = 1;
		}

		// Drawn and home positions start out equal, so the cell appears at once; callers such as
		// dropCells then offset field 7 to animate it in.
		cell[6] = cell[0];
		cell[7] = cell[1];
		cell[8] = 0;
		cell[9] = -1;
		cell[10] = -1;
		cell[11] = -1;
		cell[12] = -1;
		cell[13] = 0;
		cell[14] = 0;
		cell[16] = 0;

		return cell[15];
	}

	/**
	 * Collects the cells that form lines of the same color through a cell.
	 *
	 * @param col  board column
	 * @param row  board row
	 * @param mode evaluation mode
	 * @return number of entries written to pathCells
	 */
	private int countFreeSlots(int col, int row, int mode) {
		// Unless mode is 2, a start cell carrying power-up 1 returns 2 at once, so it never starts
		// a line of its own.
		if (tileMap[row][col][16] == 1 && mode != 2) {
			return 2;
		}

		// Color 7 never starts a line and returns 0.
		if (tileMap[row][col][15] == 7) {
			return 0;
		}
		int n = 0;
		// The start cell always comes first with delay 1. Each arm's cells get delays 2, 3 and
		// onwards, so removal ripples outward from the start.
		pathDistances[n >> 1] = 1;
		int i, dir;
		pathCells[n++] = col;
		pathCells[n++] = row;

		// Three axes are searched: dir 0 is the row, and dir -1 and 1 are the two diagonals. On
		// each axis both arms walk until they stop; alive keeps bit 0 for the left or upper arm
		// and bit 1 for the right or lower arm.
		for (dir = -1; dir < 2; dir++) {
			int hits = 0;
			i = n;
			int alive = 3;
			int leftCol = col;
			int leftRow = row;
			int rightCol = col;
			int rightRow = row;
			int leftDist = 2;
			int rightDist = 2;

			while (alive != 0) {
				if (dir != 0) {
					// The flag is 1 when the arm's current row is even. For dir -1, even rows step
					// the upper arm left and odd rows step the lower arm right. From (4,4) the
					// first step visits (3,3) and (4,5).
					int leftOdd = (leftRow & 1) == 0 ? 1 : 0;
					int rightOdd = (rightRow & 1) == 0 ? 1 : 0;
					if (dir == -1) {
						leftCol = leftOdd != 0 ? leftCol - 1 : leftCol;
						rightCol = rightOdd != 0 ? rightCol : rightCol + 1;
					} else if (dir == 1) {
						leftCol = leftOdd != 0 ? leftCol : leftCol + 1;
						rightCol = rightOdd != 0 ? rightCol - 1 : rightCol;
					}
					leftRow--;
					rightRow++;
				} else {
					leftCol--;
					rightCol++;
				}

				// An arm stops at the board edge or at a wall. Only equality with maxCol and
				// maxRow is tested, because each step changes a coordinate by at most one.
				if ((alive & 1) == 1
						&& (leftCol < minCol || leftCol == maxCol || leftRow < minRow || leftRow == maxRow
								|| tileMap[leftRow][leftCol][15] == 255)) {
					alive &= 2;
				}

				if ((alive & 2) == 2
						&& (rightCol < minCol || rightCol == maxCol || rightRow < minRow || rightRow == maxRow
								|| tileMap[rightRow][rightCol][15] == 255)) {
					alive &= 1;
				}

				// States 2, 16, 32 and 256 (mask 0x132) can join when the color is the same. Cells
				// with power-up 1 join in any mode but 1, and mode 3 joins every such state
				// regardless of color.
				if ((alive & 1) == 1 && (tileMap[leftRow][leftCol][5] & 0x132) != 0
						&& (tileMap[leftRow][leftCol][15] == tileMap[row][col][15]
								|| (tileMap[leftRow][leftCol][16] == 1 && mode != 1) || mode == 3)) {

					pathDistances[n >> 1] = leftDist++;
					pathCells[n++] = leftCol;
					pathCells[n++] = leftRow;

					if (tileMap[leftRow][leftCol][5] == 16) {
						hits++;
					}

					// A joining power-up 1 cell takes on the start cell's color, so a later
					// removal counts it toward that color.
					if (tileMap[leftRow][leftCol][16] == 1) {
						tileMap[leftRow][leftCol][15] = tileMap[row][col][15];
					}
				} else {
					alive &= 2;
				}

				if ((alive & 2) == 2 && (tileMap[rightRow][rightCol][5] & 0x132) != 0
						&& (tileMap[rightRow][rightCol][15] == tileMap[row][col][15]
								|| (tileMap[rightRow][rightCol][16] == 1 && mode != 1) || mode == 3)) {

					pathDistances[n >> 1] = rightDist++;
					pathCells[n++] = rightCol;
					pathCells[n++] = rightRow;

					if (tileMap[rightRow][rightCol][5] == 16) {
						hits++;
					}

					if (tileMap[rightRow][rightCol][16] == 1) {
						tileMap[rightRow][rightCol][15] = tileMap[row][col][15];
					}
				} else {
					alive &= 1;
				}
			}

			// Mode 0 drops an axis that adds fewer than two cells, or that holds two or more cells
			// already being removed, which keeps lines that are being removed from being found
			// again.
			if (mode == 0) {
				if ((n - i < 4) || hits >= 2) {
					n = i;
				}
			} else if (mode == 1 && easiness != 0) {
				if (easiness == 1) {
					if (dir == 0 && (n - i < 4)) {
						n = i;
					}
				} else if (easiness == 2) {
					if ((n - i < 4)) {
						n = i;
					}
				}
			}
		}

		return n;
	}

	/**
	 * Moves a cell from one board position to another.
	 *
	 * @param fromCol source column
	 * @param fromRow source row
	 * @param toCol   destination column
	 * @param toRow   destination row
	 */
	private void moveCell(int fromCol, int fromRow, int toCol, int toRow) {
		// Fields 2 to 16 move, including the drawn position, so the cell starts where it was and
		// animates toward the target's home; the home position and the multiplier stay with each
		// board slot.
		for (int k = 2; k < 17; k++) {
			tileMap[toRow][toCol][k] = tileMap[fromRow][fromCol][k];
		}
		// The source becomes empty and loses its power-up, and the target is marked falling
		// without the chained flag.
		tileMap[fromRow][fromCol][5] = 1;
		tileMap[fromRow][fromCol][16] = 0;
		tileMap[toRow][toCol][5] = 4;
		tileMap[toRow][toCol][8] = 0;
	}

	/**
	 * Animates a moving cell and lets a resting cell fall into a lower row.
	 *
	 * @param col column of the cell
	 * @param row row of the cell
	 */
	private void updateFalling(int col, int row) {
		int found = 0;
		int leftTarget = 0;
		int supportCol = -1;
		int supportRow = -1;
		int fallCol = -1;
		int fallRow = -1;
		int slide = 0;
		int targetCol = 0;
		int nextRow = row + 1;
		int[] cell = tileMap[row][col];

		if (cell[5] == 4 || cell[5] == 32) {
			// Rotating cells close the vertical gap 3 pixels a tick while drifting 2 horizontally,
			// then finish horizontally 3 a tick; placeCell's countdown of 3 ends the rotation on
			// the fourth tick.
			if (cell[5] == 32) {
				if (cell[7] != cell[1]) {
					cell[7] += (cell[7] > cell[1]) ? -3 : 3;
					cell[6] += (cell[6] < cell[0]) ? 2 : -2;
				} else {
					cell[6] += (cell[6] > cell[0]) ? -3 : 3;
				}
			} else {
				// Falling cells drop 4 pixels a tick. Unchained cells also drift 2 horizontally,
				// while chained ones (field 8) fall straight because their target is two rows down
				// in the same column.
				if (cell[7] != cell[1]) {
					cell[7] += 4;
				}

				if (cell[8] == 0 && cell[6] != cell[0]) {
					cell[6] += (cell[6] < cell[0]) ? 2 : -2;
				}
			}

			// The countdown is read and then decremented, so a rotating cell stops after the
			// countdown passes 0 whether or not it has reached home; landing then snaps it to its
			// home.
			if ((cell[7] >= cell[1] && (cell[5] == 4)) || (cell[5] == 32 && cell[13]-- == 0)) {
				if (cell[5] == 32) {
					// A finished rotation triggers a match scan and releases the input lock that
					// slideCell set.
					idleScan = true;
					checkMatches = true;
				} else {
					// A fall that finishes releases the cells it reserved, but only if they are
					// still marked reserved.
					if (cell[9] != -1 && tileMap[cell[10]][cell[9]][5] == 8) {
						tileMap[cell[10]][cell[9]][5] = 1;
					}
					if (cell[11] != -1 && tileMap[cell[12]][cell[11]][5] == 8) {
						tileMap[cell[12]][cell[11]][5] = 1;
					}
				}

				if (cell[15] != 255) {
					if (cell[5] == 4) {
						pieceDropped = true;
					}
					cell[5] = 2;
				} else {
					cell[5] = 128;
				}
				cell[6] = cell[0];
				cell[7] = cell[1];
			} else {
				boardChanged = true;
			}
		}
		// Cells only start falling while no freeze runs and there is a row below; the last row
		// cannot fall.
		if (bonusTimer == 0 && cell[5] == 2 && row <= maxRow - 2) {
			if (col != minCol && col != maxCol - 1) {
				// The two cells below are (row + 1, col) and (row + 1, col + dCol), with dCol -1
				// under even rows and +1 under odd rows.
				int dCol = (row & 1) == 0 ? -1 : 1;
				// With both cells empty, the cell takes the same column and remembers the other
				// one in fallCol for reservation. leftTarget marks a single open cell whose
				// partner is neither chained nor reserved, which blocks the two-row drop below.
				if (tileMap[nextRow][col + dCol][5] == 1 && tileMap[nextRow][col][5] == 1) {
					targetCol = col;
					found = 1;
					fallCol = col + dCol;
					fallRow = nextRow;
				} else if (tileMap[nextRow][col + dCol][5] == 1) {
					targetCol = col + dCol;
					found = 1;
					if (tileMap[nextRow][col][8] != 1 && tileMap[nextRow][col][5] != 8) {
						leftTarget = 1;
					}
				} else if (tileMap[nextRow][col][5] == 1) {
					targetCol = col;
					found = 1;
					if (tileMap[nextRow][col + dCol][8] != 1 && tileMap[nextRow][col + dCol][5] != 8) {
						leftTarget = 1;
					}
				}
			} else {
				// In the edge columns only one lower neighbor exists inside the board; slide
				// points to it on odd rows at the left edge and even rows at the right edge.
				if ((row & 1) != 0 && col == minCol) {
					slide = 1;
				} else if ((row & 1) == 0 && col == maxCol - 1) {
					slide = -1;
				}

				if (tileMap[nextRow][col][5] == 1 || tileMap[nextRow][col][5] == 8) {
					targetCol = col;
					found = 1;
					if (slide != 0 && tileMap[nextRow][col + slide][5] == 1) {
						fallCol = col + slide;
						fallRow = row + 1;
					}
				} else if ((slide != 0 && tileMap[nextRow][col + slide][5] == 1)
						|| (slide < 0 && tileMap[nextRow][col + slide][5] == 8)) {
					targetCol = col + slide;
					found = 1;
				}
			}

			if (found != 0) {
				int chain;
				// When the cell two rows straight down is empty or reserved, the cell drops there
				// at once. The cell it passes is reserved in state 8 and stored as support, so no
				// other cell claims it mid-fall.
				if (row < maxRow - 2
						&& (tileMap[row + 2][col][5] == 1 || tileMap[row + 2][col][5] == 8)) {
					if (leftTarget == 0) {
						supportCol = targetCol;
						supportRow = nextRow;
						targetCol = col;
						nextRow++;
					}
					chain = leftTarget == 0 ? 1 : 0;
				} else {
					chain = 0;
				}

				moveCell(col, row, targetCol, nextRow);
				int[] moved = tileMap[nextRow][targetCol];

				if (chain != 0) {
					tileMap[supportRow][supportCol][5] = 8;
					if (fallCol != -1) {
						tileMap[fallRow][fallCol][5] = 8;
					}
					moved[8] = 1;
				}

				// The reserved cells (or -1) are stored in the moved cell, whose landing in the
				// branch above releases them.
				moved[9] = supportCol;
				moved[10] = supportRow;
				moved[11] = fallCol;
				moved[12] = fallRow;

				boardChanged = true;
			}
		}
	}

	/**
	 * Processes player movement, falling cells and power-up logic each game tick.
	 */
	protected void onPlayUpdate() {
		// Either of the two pause key bits opens the pause menu through action 13, unless a menu
		// is already shown.
		if ((this.input.keyState & 0x40000) == 262144
				|| (this.input.keyState & 0x8000) == 32768) {
			if (!director.visible) {
				handleKey(13, 0, 0, true);
				this.input.keyState = 0;
				return;
			}
		}

		if (director.visible) {
			director.handleInput();
			return;
		}

		storage.updateEffects();
		int scoreBefore = score;

		// During the fly-in, level-end and failure phases only the phase animation runs.
		if (updatePhase()) {
			return;
		}

		pieceDropped = false;
		// boardChanged is rebuilt during this tick; when moving stops after the previous tick had
		// movement, a match scan is requested.
		boolean boardChangedBefore = boardChanged;
		boardChanged = false;

		// Rows are processed from the bottom up so a lower cell moves before the one above it
		// looks for space. The column direction is picked at random per row so that neither side
		// always claims a hole first.
		for (int r = maxRow - 1; r > minRow - 1; r--) {
			if (input.random(1000) > 500) {
				for (int c = maxCol - 1; c >= minCol; c--) {
					updateFalling(c, r);
				}
			} else {
				for (int c = minCol; c < maxCol; c++) {
					updateFalling(c, r);
				}
			}
		}
		if (!boardChanged && boardChangedBefore) {
			checkMatches = true;
		}

		if (idleScan && checkMatches) {
			int extra = 0;
			boolean hadGroup = false;
			int groupCount = 0;
			int pickedCol = -1;
			boolean playerMovedBefore = playerMoved;
			// In this scan c walks rows and r walks columns; only resting cells start a search.
			for (int c = minRow; c < maxRow; c++) {
				for (int r = minCol; r < maxCol; r++) {
					int colorOfCell;
					if (tileMap[c][r][5] == 2) {
						int groupSize = countFreeSlots(r, c, 0);

						if (groupSize > 2) {
							hadGroup = true;
							// Only the first group after a player rotation handles arming. The
							// same color with charges left fires its stored power-up after the
							// scan, a different color disarms it, and a color with charges arms
							// it.
							if (playerMoved) {
								playerMoved = false;
								colorOfCell = tileMap[c][r][15];
								if (selectedColor == colorOfCell && powerUps[selectedColor][2] > 0) {
									pickedCol = selectedColor;
									selectedColor = -1;
								} else if (selectedColor != -1 && selectedColor != colorOfCell) {
									selectedColor = -1;
								} else if (powerUps[colorOfCell][2] > 0) {
									selectedColor = colorOfCell;
								}
							}

							groupCount++;
							// The line result is copied into pathCellsCopy and grown into the full
							// connected group before scoring.
							System.arraycopy(pathCells, 0, pathCellsCopy, 0, groupSize);
							pathLength = groupSize;
							expandGroup(0, groupSize, 0);

							// Every two extra cells pulled in by expansion count as one more
							// group: three extra cells add 6 entries, giving 6 / 4 = 1.
							if (pathLength > groupSize) {
								groupCount += (pathLength - groupSize) / 4;
							}
							System.arraycopy(pathCellsCopy, 0, pathCells, 0, pathLength);
							// Scoring sets all group cells to state 16, so this scan does not
							// count them again.
							storage.addGold(scoreGroup(pathLength, false));
						}
					}
				}
			}
			if (hadGroup) {
				if (groupCount != 0) {
					matchStreak++;
					// After a player move, another match within two seconds extends the combo. The
					// third quick match refills maxTime / 30 of the time (76 for a maxTime of
					// 2300) and restarts the count; mode 2 gets no combo.
					if (playerMovedBefore && gameMode != 2) {
						if (comboTimer > 0) {
							comboCount++;
							if (comboCount == 3) {
								if (gameMode == 1) {
									timeLeft += maxTime / 30;
								} else if (gameMode == 0) {
									timeLeft += maxTime / 30;
								}
								if (timeLeft > maxTime) {
									timeLeft = maxTime;
								}
								comboCount = 0;
							}
							comboTimer = 2;
						} else {
							comboTimer = 2;
							comboCount = 0;
						}
					}
				}
				// Two or more groups in one scan earn 1000 per group plus a message effect; the
				// effect index is 40 plus groupCount - 2, capped at 2.
				if (groupCount >= 2) {
					storage.addGold(1000 * groupCount);
					groupCount -= 2;
					if (groupCount > 2) {
						groupCount = 2;
					}
					storage.addEffect(3, 1, 0, 0, 0, 10, 1, 40 + groupCount, 0, 0);
				}

				if (pickedCol != -1) {
					// The charge is used up only when the power-up found something to act on.
					if (usePowerUp(pickedCol)) {
						powerUps[pickedCol][2]--;
						dropTable[6 + pickedCol][0]--;
					}
				}
			}
			checkMatches = false;
			playerMoved = false;
		}

		int colorOfCell;
		int dropped = 0;
		boolean hasFalling = false;
		// One random choice per tick alternates the burst animation used for all removals in this
		// tick.
		boolean animSeed = (input.random(1000) > 500);
		for (int c = minRow; c < maxRow; c++) {
			for (int r = minCol; r < maxCol; r++) {
				int[] cell = tileMap[c][r];
				switch (cell[5]) {
				case 1:
				case 32:
					dropped = 1;
					break;
				case 2:
					// Resting power-up cells loop their own animation. Plain cells play the idle
					// sprite, then wait a random 100 to 499 ticks, and at the end of each loop
					// reset field 2 to their color's sprite.
					if (cell[16] != 0) {
						if (cell[16] == 1) {
							cell[3] = this.sprites[cell[2]].advance(cell[3], 1);
						} else {
							cell[3] = this.sprites[36 + cell[16]].advance(cell[3], 1);
						}
					} else {
						if (cell[4] == 0) {
							cell[3] = this.sprites[49].advance(cell[3], 1);
							if (cell[3] == 0) {
								cell[4] = input.random(400) + 100;
								cell[2] = 0 + cell[15];
							}
						} else {
							cell[4]--;
						}
					}
					break;
				case 16:
					cell[3] = this.sprites[cell[2]].advance(cell[3], 1);
					hasFalling = true;
					// A removing cell waits its delay from scoreGroup, then becomes empty after
					// spawning particles; boardChanged keeps the fall loop active next tick.
					if (--cell[13] <= 0) {
						cell[3] = 0;
						int burst = 3;
						// Fewer particles are spawned while many effects are live. With 50 active
						// effects, burst = 3 - (17 / 8 + 1) = 0 and is raised to 1; with 70 it
						// reaches -2, which gives no sparks and one fragment.
						if (storage.activeCount > 100 / 3) {
							burst -= (storage.activeCount - 100 / 3) / 8 + 1;
							if (burst <= 0 && burst >= -1) {
								burst = 1;
							}
						}
						int spawned = 0;
						// Color 7 cells spawn one fragment of a fixed effect and stop; other
						// colors spawn one or two fragments chosen by color and chance.
						while (spawned < (burst <= 1 ? 1 : 2)) {
							if (tileMap[c][r][15] != 7) {
								colorOfCell = 10 + (tileMap[c][r][15] * 4 + input.random(4));
								storage.addEffect(6, 64, r, c, 0, 0, 2, colorOfCell, 0, 0);
								spawned++;
							} else {
								storage.addEffect(6, 64, r, c, 0, 0, 2, 7, 0, 0);
								break;
							}
						}

						int sparkEffect = 56 + input.random(3);
						for (int k = 0; k < burst; k++) {
							int side = (input.random(1000) > 500) ? 0 : 1;
							storage.addEffect(4 + side, 0x10 | 0x40, r, c, 0, 0, 2, sparkEffect, 0, 0);
						}

						storage.addEffect(1, 0x10 | 0x40, r, c, 0, 0, 1, (animSeed) ? 54 : 55, 0, 0);
						cell[5] = 1;
						boardChanged = true;
					}
					break;
				// A broken shield shows for one tick and then becomes a plain resting cell again.
				case 512:
					cell[5] = 2;
					break;
				default:
					break;
				}
			}
		}

		// Only empty or rotating cells trigger a refill attempt.
		if (dropped != 0) {
			dropCells();
		}

		// A new power-up appears once the score since the last one passes (50 * maxTime + 500 *
		// easiness) times (mode + 1), or rarely once it passes 1000 times (mode + 1). A second
		// roll decides whether it spawns or the score counter is simply reset.
		if (scoreSincePowerUp > ((50 * maxTime) + (easiness * 50 * 10)) * (gameMode + 1) || (scoreSincePowerUp > 1000 * (gameMode + 1) && input.random(1000) > 998)) {
			if (input.random(1000) > 150 * (2 - easiness)) {
				if (spawnPowerUp(-1, -1, -1)) {
					scoreSincePowerUp = 0;
				}
			} else {
				scoreSincePowerUp = 0;
			}
		}

		// The level is cleared. A bonusTimer of 10000 or more marks the clear sweep from power-up
		// 0: once it counts down to 10000, every cell in states 1 to 32 or 256 that is neither
		// empty nor a broken shield is turned into a wall.
		if (movesLeft == 0) {
			if (bonusTimer-- == 10000) {
				int sweepCount = countCells(5, 319, 513, -1, false);
				for (int k = 0; k < sweepCount; k += 2) {
					tileMap[pathCells[k + 1]][pathCells[k]][5] = 128;
				}
			}

			// Phase 3 starts only after the removals and all effects are done.
			if (!hasFalling && storage.highestActive == -1) {
				setPhase(3);
			}
			return;
		}

		if (timeLeft <= 0) {
			// When time runs out, a stored time charge is used first; failure waits until the
			// board is settled.
			if (powerUps[7][2] > 0) {
				powerUps[7][2]--;
				usePowerUp(7);
			} else if (!hasFalling && idleScan && !boardChanged) {
				setPhase(2);
				return;
			}
		}

		advanceCursor(hasFalling);

		if (bonusTimer != 0) {
			bonusTimer--;

			if (bonusTimer == 0 && powerUps[8][2] > 0) {
				usePowerUp(8);
			}
		}

		long now = System.currentTimeMillis();
		// Time advances in 100-millisecond steps. The remainder is carried: an elapsed 130 ms
		// stores now + 30, so the next step waits 130 ms more, while a gap of 200 ms or more
		// stores now - 100.
		if (now - lastTickMillis >= 100) {
			lastTickMillis = now + (((now - lastTickMillis) < 200 ? (now - lastTickMillis) : 0) - 100);

			// Modes 1 and 2 lose time by the clock unless a freeze runs; mode 0 loses time per
			// rotation in advanceCursor.
			if ((gameMode == 1 || gameMode == 2) && bonusTimer == 0) {
				timeLeft--;
			}
		}

		// The combo window counts down in whole seconds with the same carry rule.
		if (now - lastSecondMillis >= 1000) {
			lastSecondMillis = now + (((now - lastSecondMillis) < 2000 ? (now - lastSecondMillis) : 0) - 1000);

			if (comboTimer > 0) {
				comboTimer--;
			}
		}

		// Score added this tick, including by storage.addGold, feeds the power-up spawn counter
		// and the round counter.
		if (score != scoreBefore) {
			scoreSincePowerUp += score - scoreBefore;
			scoreSinceStart += score - scoreBefore;
		}
	}

	/**
	 * Moves the cursor based on input and rotates cells when requested.
	 *
	 * @param hasFalling true when cells are being removed from the board
	 */
	private void advanceCursor(boolean hasFalling) {
		int moveKind = 0;

		// The cursor state is saved so that a move canMove rejects can be undone completely.
		int savedPixelX = pixelX;
		int savedCellX = cellX;
		int savedPixelY = pixelY;
		int savedCellY = cellY;
		int savedFacing = facing;
		int savedStepDir = stepDir;

		// This key bit fires the armed power-up directly and always disarms it.
		if ((this.input.keyState & 0x200) == 512 && selectedColor != -1
				&& powerUps[selectedColor][2] > 0) {
			if (usePowerUp(selectedColor)) {
				powerUps[selectedColor][2]--;
				dropTable[6 + selectedColor][0]--;
			}
			selectedColor = -1;
		}

		// Up and down move one row of 13 pixels, and the downward move stops one row above the
		// last row of tileMap.
		if ((this.input.keyState & 1) == 1 || (this.input.keyState & 0x40) == 64) {
			if (this.cellY - 1 >= 0) {
				pixelY -= 13;
				moveKind = 1;
				this.cellY--;
			}
		} else if ((this.input.keyState & 2) == 2
				|| (this.input.keyState & 0x1000) == 4096) {
			if (this.cellY + 1 <= tileMap.length - 2) {
				moveKind = 1;
				pixelY += 13;
				this.cellY++;
			}
		} else if ((this.input.keyState & 4) == 4
				|| (this.input.keyState & 0x100) == 256) {
			// A left move is a half cell of 8 pixels. The column changes only when the triangle
			// pointed one way before the move; the other half step only flips the triangle within
			// the same column.
			if (cellX - 1 >= 0 || (cellX >= 0 && stepDir < 0 && this.cellY % 2 != 0)) {
				moveKind = 2;
				pixelX -= 8;
				if (stepDir > 0 && cellX - 1 >= 0) {
					cellX--;
				}
			}
		} else if ((this.input.keyState & 8) == 8
				|| (this.input.keyState & 0x400) == 1024) {
			if (cellX + 1 <= tileMap[0].length - 1
					&& (cellX != tileMap[0].length - 2 || this.cellY % 2 == 0 || stepDir >= 0)) {

				moveKind = 2;
				pixelX += 8;
				if (stepDir < 0 && cellX + 1 <= tileMap[0].length - 1) {
					cellX++;
				}
			}
		}

		if (moveKind != 0) {
			// On a row change the column is corrected for the half-cell shift: going to an odd row
			// with stepDir > 0 moves one column left, and going to an even row with stepDir < 0
			// one column right.
			if (moveKind == 1) {
				if (this.cellY % 2 != 0 && stepDir > 0) {
					cellX--;
				}
				if (this.cellY % 2 == 0 && stepDir < 0) {
					cellX++;
				}
			}
			// Every accepted move flips the triangle: facing picks the sprite and stepDir the
			// rotation offset table.
			this.facing = (this.stepDir < 0) ? 0 : 1;
			this.stepDir = (this.stepDir > 0) ? -Math.abs(this.stepDir) : Math.abs(this.stepDir);
			// The non-strict check only asks that all three cells exist in a movable state, so the
			// cursor never rests on walls or shields.
			if (!canMove(this.stepDir, cellX, this.cellY, false)) {
				pixelX = savedPixelX;
				cellX = savedCellX;
				pixelY = savedPixelY;
				this.cellY = savedCellY;
				this.facing = savedFacing;
				this.stepDir = savedStepDir;
			}
		}

		// Once the board has settled, a chain of two or more cascades earns 500 per match, and the
		// streak resets for the next move.
		if (!boardChanged && !hasFalling) {
			int bonus;
			if (matchStreak >= 2) {
				bonus = matchStreak;
				storage.addGold(500 * bonus);
				bonus -= 2;
				if (bonus > 2) {
					bonus = 2;
				}
				storage.addEffect(3, 1, 0, 0, 0, 12, 1, 43 + bonus, 0, 0);
			}

			matchStreak = 0;

			if ((this.input.keyState & 0x20) == 32) {
				// The two rotate key bits turn the three cells in opposite directions. Clearing
				// idleScan blocks match scans until the rotation lands, and in mode 0 each
				// rotation costs one unit of time.
				if (slideCell(stepDir, -1, cellX, cellY)) {
					idleScan = false;
					playerMoved = true;
					if (gameMode == 0 && bonusTimer == 0) {
						timeLeft--;
					}
				}
			} else if ((this.input.keyState & 0x80) == 128) {
				if (slideCell(stepDir, 1, cellX, cellY)) {
					idleScan = false;
					playerMoved = true;
					if (gameMode == 0 && bonusTimer == 0) {
						timeLeft--;
					}
				}
			}
		}
	}

	/**
	 * Changes the current phase and starts its effects.
	 *
	 * @param newPhase the new phase value
	 */
	private void setPhase(int newPhase) {
		phase = newPhase;
		switch (newPhase) {
		case 1:
			// Phase 1 switches straight to play; restarting both clocks keeps the first tick from
			// counting the time spent in menus or the fly-in.
			phase = 0;
			lastSecondMillis = System.currentTimeMillis();
			lastTickMillis = System.currentTimeMillis();
			break;
		case 2:
			// The failure phase runs 30 ticks before the board starts dissolving; the message
			// differs when this is the last life.
			phaseTicks = 30;
			storage.addEffect(1, 1 | 0x20, screenWidth >> 1, screenHeight >> 1, 0, 0, 1, lives == 1 ? 9 : 38,
					phaseTicks * 2, 0);
			break;
		case 3:
			if (levelIndex < 49) {
				storage.addEffect(1, 1 | 0x20, screenWidth >> 1, screenHeight >> 1, 0, 0, 1, 39, 360, 0);
			}
			phaseTicks = 10;
			// timeStep holds the remaining time, at least 12, so updatePhase can drain it in
			// twelve equal steps.
			timeStep = timeLeft;
			if (timeStep < 12) {
				timeStep = 12;
			}
			break;
		case 4:
			// Bits 0 and 1 choose a vertical entry and bits 2 to 4 a horizontal one; a mask of 0
			// becomes 17, which enters from the top with rows alternating sides.
			effectMask = input.random(1499) / 500;
			effectMask |= (4 << input.random(1999) / 500) & 0x1f;

			if (effectMask == 0) {
				effectMask = 17;
			}

			// Cells are placed a row or column outside their home on the entry axes before the
			// first animation step.
			for (int c = minRow; c < maxRow; c++) {
				for (int r = minCol; r < maxCol; r++) {
					if ((effectMask & 3) != 0) {
						tileMap[c][r][7] = -13;
					}
					if ((effectMask & 28) != 0) {
						tileMap[c][r][6] = -16;
					}
				}
			}
			phaseTicks = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the board animations of the current phase.
	 *
	 * @return true while a phase animation is active
	 */
	private boolean updatePhase() {
		if (phase == 4 || phase == 3) {
			if (phase == 3) {
				int points = 0;
				// Each step removes a twelfth of timeStep and pays timeStep * 10000 / maxTime / 12
				// points while time remains. With timeStep 120 and maxTime 2300, that is 43 points
				// per step.
				timeLeft -= timeStep / 12;

				if (timeLeft > 0 && phaseTicks <= 142) {
					points = timeStep * 10000 / maxTime / 12;
				}

				storage.addGold(points);
				scoreSincePowerUp += points;
				scoreSinceStart += points;
			}

			// Steps run at phaseTicks 0, 12 up to 144 for the fly-in, and 10, 22 up to 142 for the
			// level end, which gives twelve draining steps.
			if (phaseTicks <= 144) {
				byte step = primaryData[phaseTicks % 628];
				// The offset scales the curve value by 8 cells in phase 4 and 10 in phase 3. A
				// step value of 99 gives dx = 104 and dy = 128, which puts each fly-in cell
				// exactly at its home.
				int dx = (step * (13 * (9 - ((phase == 4) ? 1 : -1)))) / 99;
				int dy = (step * (16 * (9 - ((phase == 4) ? 1 : -1)))) / 99;

				if (phase == 3) {
					dy = dy / 10 * 13;
					dx = dx / 10 * 13;
				}

				for (int c = minRow; c < maxRow; c++) {
					for (int r = minCol; r < 9; r++) {
						// Bit 0 brings rows down from above and bit 1 up from below; phase 3
						// instead moves cells away from home.
						if ((effectMask & 1) == 1) {
							if (phase == 4) {
								tileMap[c][r][7] = dx - (8 - c) * 13 + panelY;
							} else {
								tileMap[c][r][7] = tileMap[c][r][1] + dx;
							}
						} else if ((effectMask & 2) == 2) {
							if (phase == 4) {
								tileMap[c][r][7] = 104 + panelY - dx + c * 13;
							} else {
								tileMap[c][r][7] = tileMap[c][r][1] - dx;
							}
						}

						// Bit 2, or bit 4 on odd rows, enters from the right; bit 3, or bit 4 on
						// even rows, enters from the left.
						if ((effectMask & 4) != 4 && (((c & 1) != 1) || (effectMask & 16) != 16)) {
							if ((effectMask & 8) == 8 || (((c & 1) != 1) && (effectMask & 16) == 16)) {
								if (phase == 4) {
									tileMap[c][r][6] = dy - (8 - r) * 16 + panelX + (((c & 1) == 1) ? 8 : 0);
								} else {
									tileMap[c][r][6] = tileMap[c][r][0] - dy;
								}
							}
						} else {
							if (phase == 4) {
								tileMap[c][r][6] = 128 + panelX - dy + r * 16 + (((c & 1) == 1) ? 8 : 0);
							} else {
								tileMap[c][r][6] = tileMap[c][r][0] - dy;
							}
						}
					}
				}
				phaseTicks += 12;
			} else {
				if (phase == 4) {
					setPhase(1);
				} else {
					// After the level-end animation, the next level starts once the time is used
					// up and 240 ticks have passed, the screen was touched, or this was the last
					// level.
					if ((phaseTicks++ > 240 || this.input.touchState != 0 || levelIndex + 1 == 50) && timeLeft <= 0) {
						handleKey(28, 0, 0, false);
					}
				}
			}
			return true;
		} else if (phase == 2) {
			// Every cell that is neither empty nor a wall gets a removal delay from one of three
			// sweep patterns, by row, by column or by distance from the corner. When too many
			// effects are live, the counter is held so the sweep is tried again next tick.
			if (phaseTicks >= 30) {
				if (storage.activeCount < 81) {
					int pickA = 0;
					int pickB = 0;
					int pickC = 0;
					int pattern = input.random(1000) / 333;

					for (int r = minCol; r < maxCol; r++) {
						for (int c = minRow; c < maxRow; c++) {
							switch (pattern) {
							case 0:
								pickA = (c % 2 == 0) ? r : (maxCol - 1 - (r - minCol));
								pickB = c;
								pickC = r;
								break;
							case 1:
								pickA = r;
								pickB = (r % 2 == 0) ? c : (maxRow - 1 - (c - minRow));
								pickC = c;
								break;
							case 2:
								pickC = ((c - minRow) > (r - minCol)) ? c : r;
								pickA = r;
								pickB = c;
								break;
							default:
								break;
							}

							if ((tileMap[pickB][pickA][5] & 0x81) == 0) {
								tileMap[pickB][pickA][13] = pickC;
								storage.addEffect(1, 0x10 | 0x40, pickA, pickB, 0, 0, 1, (c % 2 == 0) ? 55 : 54, 0,
										pickC);
							}
						}
					}
				} else {
					phaseTicks++;
				}
			}

			// About 56 ticks after the failure starts, action 26 takes a life.
			if (phaseTicks-- < -25) {
				handleKey(26, 0, 0, false);
			}

			for (int r = minCol; r < maxCol; r++) {
				for (int c = minRow; c < maxRow; c++) {
					// Cells vanish one by one as their delays run out.
					if ((tileMap[c][r][5] & 0x81) == 0 && tileMap[c][r][13]-- < 0) {
						tileMap[c][r][5] = 1;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Places a power-up on a cell of the board.
	 *
	 * @param col    the column of the cell (if -1, a random cell is chosen)
	 * @param row    the row of the cell (if -1, a random cell is chosen)
	 * @param kind   the type of power-up (if -1, a random type is chosen)
	 * @return {@code true} if the power-up was placed, {@code false} otherwise
	 */
	private boolean spawnPowerUp(int col, int row, int kind) {
		int spawnCol = col;
		int spawnRow = row;
		int attempts = 0;
		int slot = 1;
		int limit = 50;
		int type;
		if (kind == -1) {
			int roll = input.random(1000);
			// With rolls out of 1000, below 500 gives a time or score power-up (7 or 8), below 700
			// power-up 1, below 950 one of the blast kinds 4, 5 or 6, and the rest power-up 2.
			if (roll < 500) {
				type = (input.random(1000) > 500) ? 7 : 8;
			} else if (roll < 700) {
				type = 1;
			} else if (roll < 950) {
				int roll2 = input.random(1000);
				if (roll2 < 500) {
					type = 4;
				} else if (roll2 < 750) {
					type = 5;
				} else {
					type = 6;
				}
			} else {
				type = 2;
			}

			if (type == 0) {
				return false;
			}
		} else {
			type = kind;
		}

		boolean randomPick = false;
		// With either coordinate at -1, a random cell is drawn on each attempt; otherwise the same
		// given cell is tried each time.
		if (spawnCol == -1 || spawnRow == -1) {
			randomPick = true;
		}

		while (slot != 0) {
			if (randomPick) {
				spawnCol = input.random(9);
			}
			if (randomPick) {
				spawnRow = input.random(9);
			}

			// The target must be a resting cell of a normal color with no power-up yet.
			if (tileMap[spawnRow][spawnCol][15] != 7 && tileMap[spawnRow][spawnCol][5] == 2
					&& tileMap[spawnRow][spawnCol][16] == 0) {
				slot = 0;

				// Power-up 1 is rejected when any of the seven colors would already complete a
				// line there, so a new one never finishes a line at once; the color is restored
				// afterwards.
				if (type == 1) {
					int savedColor = tileMap[spawnRow][spawnCol][15];

					for (int color = 0; color < 7; color++) {
						tileMap[spawnRow][spawnCol][15] = color;
						if (countFreeSlots(spawnCol, spawnRow, 0) > 2) {
							slot = 1;
							break;
						}
					}

					tileMap[spawnRow][spawnCol][15] = savedColor;
				}
			}

			// Gives up after about fifty attempts.
			if (limit-- == 0) {
				return false;
			}
		}

		tileMap[spawnRow][spawnCol][16] = type;

		if (type == 1) {
			// Power-up 1 swaps the cell to sprite 9; the other kinds keep the gem sprite and
			// paintBoard draws an overlay.
			tileMap[spawnRow][spawnCol][2] = 9;
		}
		tileMap[spawnRow][spawnCol][3] = 0;

		return true;
	}

	/**
	 * Adds the lines through every new group cell until the group stops growing.
	 *
	 * @param from the start index in pathCellsCopy
	 * @param to the end index in pathCellsCopy
	 * @param mode the line search mode
	 */
	private void expandGroup(int from, int to, int mode) {
		int r;

		// Each pass searches lines through the cells added in the previous pass only, appending
		// cells not yet in the group. The loop ends when a pass adds nothing, so crossing lines
		// join into one group.
		do {
			r = this.pathLength;
			for (int i = from; i < to; i += 2) {
				int count = countFreeSlots(pathCellsCopy[i], pathCellsCopy[i + 1], mode);

				for (int j = 0; j < this.pathLength; j += 2) {
					for (int k = 2; k < count; k += 2) {
						// Entry 0 of each search result is the searched cell itself, so
						// comparisons start at index 2; cells already in the group are blanked
						// with -1.
						if (pathCellsCopy[j] == pathCells[k] && pathCellsCopy[j + 1] == pathCells[k + 1]) {
							pathCells[k] = -1;
						}
					}
				}

				for (int j = 2; j < count; j += 2) {
					if (pathCells[j] != -1) {
						pathCellsCopy[this.pathLength++] = pathCells[j];
						pathCellsCopy[this.pathLength++] = pathCells[j + 1];
					}
				}
			}

			to = this.pathLength;
			from = r;
		} while (r != this.pathLength);
	}

	/**
	 * Fills the topmost hole of each column with a new cell that falls in.
	 */
	private void dropCells() {
		// No new cells enter during a freeze.
		if (bonusTimer != 0) {
			return;
		}
		int lowHole;
		int leftCol;
		int rightCol;
		int tries;
		boolean done;

		for (int col = minCol; col < maxCol; col++) {
			lowHole = -1;

			// Only the first empty cell from the top of each column counts. It is refilled when it
			// is on the first row, or when a wall above on one side and a non-empty cell on the
			// other keep cells from falling into it.
			for (int row = minRow; row < maxRow; row++) {
				leftCol = ((row % 2) == 0) ? (col - 1) : col;
				rightCol = ((row % 2) == 0) ? col : (col + 1);

				if (leftCol < minCol) {
					leftCol = minCol;
				}
				if (rightCol == maxCol) {
					rightCol = maxCol - 1;
				}

				if (tileMap[row][col][5] != 1) {
					continue;
				}
				if (row == minRow || (row > minRow && ((tileMap[row - 1][leftCol][5] == 128
						&& tileMap[row - 1][rightCol][5] != 1 && leftCol != minCol)
						|| (tileMap[row - 1][leftCol][5] != 1
								&& tileMap[row - 1][rightCol][5] == 128 && rightCol != maxCol - 1)))) {

					lowHole = row;
				}
				break;
			}

			if (lowHole < 0 || tileMap[lowHole][col][5] != 1) {
				continue;
			}

			tries = 0;
			done = false;

			while (!done) {
				// Up to 31 colors are tried so that the new cell does not complete a line. From
				// level index 11 on, a failed roll (threshold 970 + 15 * (easiness - 1) - level /
				// 10, for example 982 at easiness 2 and level 30) places a color 7 block instead.
				if (tries++ <= 30
						&& (levelIndex <= 10 || (input.random(1000) <= (970 + (easiness - 1) * 15) - levelIndex / 10))) {
					setupCell(col, lowHole, 9);
					if (countFreeSlots(col, lowHole, 1) == 2) {
						// The new cell starts one row above its slot and falls in.
						tileMap[lowHole][col][5] = 4;
						tileMap[lowHole][col][7] -= 13;
						done = true;
					}
				} else {
					setupCell(col, lowHole, 8);
					done = true;
				}
			}
		}
		checkMatches = true;
	}

	/**
	 * Scores a group of cells and applies power-up effects.
	 *
	 * @param count number of entries in pathCells
	 * @param fast true when called for a power-up blast
	 * @return total score
	 */
	private int scoreGroup(int count, boolean fast) {
		boolean hasPowerUps = false;
		int pendingLength = 0;
		boolean shieldHit = false;
		int shieldLength = 0;

		// A random choice reverses the delay order, so removal ripples from one end or the other.
		int roll = input.random(1000) > 500 ? 0 : 1;
		int extraTotal = 0;
		int minX = screenWidth;
		int maxX = 0;
		int minY = screenHeight;
		int maxY = 0;

		for (int i = 0; i < count; i += 2) {
			int cellCol = pathCells[i];
			int cellRow = pathCells[i + 1];
			int distance = roll == 0 ? pathDistances[i >> 1] : pathDistances[((count - 2) >> 1) - (i >> 1)];

			// Shielded cells are not removed. They are collected, at most 29 of them, and broken
			// further down, scoring 50 each.
			if (tileMap[cellRow][cellCol][5] == 256) {
				shieldHit = true;
				if (shieldLength + 3 < effectCells.length) {
					effectCells[shieldLength++] = cellCol;
					effectCells[shieldLength++] = cellRow;
					effectCells[shieldLength++] = distance;
				}
			} else {
				tileMap[cellRow][cellCol][2] = 0 + tileMap[cellRow][cellCol][15];
				tileMap[cellRow][cellCol][3] = 0;

				if (!fast) {
					// Blast calls (fast) leave field 13 alone because applyMatchEffect sets those
					// delays itself.
					tileMap[cellRow][cellCol][13] = distance;
				}

				// Cells already being removed add no points and do not count toward the goal
				// again.
				if (tileMap[cellRow][cellCol][5] != 16) {
					if (tileMap[cellRow][cellCol][6] < minX) {
						minX = tileMap[cellRow][cellCol][6];
					}
					if (tileMap[cellRow][cellCol][6] > maxX) {
						maxX = tileMap[cellRow][cellCol][6];
					}

					if (tileMap[cellRow][cellCol][7] < minY) {
						minY = tileMap[cellRow][cellCol][7];
					}
					if (tileMap[cellRow][cellCol][7] > maxY) {
						maxY = tileMap[cellRow][cellCol][7];
					}

					int mult = 1;
					// The multiplier field doubles the 10 points for a value of 2 and quadruples
					// them otherwise.
					if ((tileMap[cellRow][cellCol][17] & 6) != 0) {
						mult *= (tileMap[cellRow][cellCol][17] == 2 ? 2 : 4);
					}
					extraTotal += 10 * mult;

					int colorIdx = tileMap[cellRow][pathCells[i]][15];
					// Modes 0 and 1 count every color. Mode 2 counts only colorCursor, and
					// clearing its last gem moves the cursor to the next color, so colors must be
					// cleared in order.
					if (pieceCounts[colorIdx] > 0 && colorIdx < 7 && (gameMode == 0 || gameMode == 1 || (gameMode == 2 && colorIdx == colorCursor))) {
						pieceCounts[colorIdx]--;

						if (movesLeft > 0) {
							movesLeft--;
						}

						if (gameMode == 2 && pieceCounts[colorIdx] == 0 && colorCursor + 1 < 7) {
							colorCursor++;
						}
					}
				}

				tileMap[cellRow][cellCol][5] = 16;

				// Power-ups inside a normal match are queued, up to 29, and fire after the loop;
				// any that do not fit in the queue are lost. Inside a blast they are cleared
				// without firing.
				if (tileMap[cellRow][cellCol][16] != 0) {
					if (!fast) {
						hasPowerUps = true;
						if (pendingLength + 2 < pendingCells.length) {
							pendingCells[pendingLength++] = cellCol;
							pendingCells[pendingLength++] = cellRow;
						} else {
							tileMap[cellRow][cellCol][16] = 0;
						}

						if (tileMap[cellRow][cellCol][16] != 1) {
							storage.addEffect(2, 4 | 0x40, cellCol, cellRow, 1, 5, 1, 36 + tileMap[cellRow][cellCol][16],
									0, 0);
						}
					} else {
						tileMap[cellRow][pathCells[i]][16] = 0;
					}
				}
			}
		}

		if (hasPowerUps) {
			int bonus = 0;
			for (int i = 0; i < pendingLength; i += 2) {
				// Each effect receives the points of the whole match so far, so kinds 7 and 8
				// multiply that total.
				bonus += applyMatchEffect(pendingCells[i], pendingCells[i + 1], extraTotal);
			}
			extraTotal += bonus;
		}

		if (!fast) {
			// The score text is centered over the bounding box of the removed cells, each 16 by 13
			// pixels; during a freeze the total is quadrupled.
			int textX = minX + ((maxX + 16) - minX >> 1) - 1;
			int textY = minY + ((maxY + 13) - minY >> 1) - 1;

			if (bonusTimer != 0) {
				extraTotal *= 4;
			}
			int textSlot = storage.addText(new StringBuffer(String.valueOf(extraTotal)));
			storage.addEffect(1, 1 | 2 | 0x20, textX, textY, 0, 0, 1, textSlot | 0x560000, 20, 0);
		}

		if (shieldHit) {
			for (int i = 0; i < shieldLength; i += 3) {
				// A broken shield shows for one tick and then becomes a plain resting cell.
				tileMap[effectCells[i + 1]][effectCells[i]][5] = 512;

				storage.addEffect(1, 0x10 | 0x40, effectCells[i], effectCells[i + 1], 0, 0, 1, 55, 0,
						effectCells[i + 2]);
				storage.addEffect(6, 64, effectCells[i], effectCells[i + 1], 0, 0, 2, 8, 0, effectCells[i + 2]);
				storage.addEffect(1, 0x20 | 0x40, effectCells[i], effectCells[i + 1], 0, 0, 2, 8, effectCells[i + 2], 0);

				storage.addGold(50);
				int goldSlot = storage.addText(new StringBuffer(String.valueOf(50)));

				storage.addEffect(1, 0x40 | 1 | 2 | 0x20, effectCells[i], effectCells[i + 1], 0, 0, 1, goldSlot | 0x560000, 20, effectCells[i + 2]);
			}
		}

		return extraTotal;
	}

	/**
	 * Applies the power-up carried by a matched cell.
	 *
	 * @param col   the column of the cell
	 * @param row   the row of the cell
	 * @param count the score of the match
	 * @return bonus score added by the effect
	 */
	private int applyMatchEffect(int col, int row, int count) {
		int scored = 0;
		int maxDelay = 0;
		// The kind is cleared first, so a cell reached again by a nested blast does not fire
		// twice.
		int kind = tileMap[row][col][16];
		tileMap[row][col][16] = 0;
		switch (kind) {
		case 2:
			if (gameMode != 1 && gameMode != 2) {
				// Power-up 2 adds time: at easiness 2, maxTime / 4 in mode 0 and maxTime / 3 in
				// modes 1 and 2 (766 of 2300).
				timeLeft += maxTime / (5 + (1 - easiness));
			} else {
				timeLeft += maxTime / (4 + (1 - easiness));
			}
			if (timeLeft > maxTime) {
				timeLeft = maxTime;
			}
			break;
		case 4:
		case 5: {
			int n = 0;
			// Kind 4 hits the six neighbors and kind 5 two rings of eighteen cells. The offset
			// table depends on row parity because odd rows are shifted, and each entry's third
			// value is its delay.
			int[] offsets = (row & 1) == 1
					? (kind == 4 ? neighborOffsetsA : neighborOffsetsC)
					: (kind == 4 ? neighborOffsetsB : neighborOffsetsD);

			for (int i = 0; i < offsets.length; i += 3) {
				int nc = col + offsets[i];
				int nr = row + offsets[i + 1];
				if (nc >= minCol && nc < maxCol && nr >= minRow && nr < maxRow
						&& (tileMap[nr][nc][5] & 0x112) != 0) {
					pathDistances[n >> 1] = offsets[i + 2];
					pathCells[n++] = nc;
					pathCells[n++] = nr;
				}
			}

			scored = scoreGroup(n, true);
			tileMap[row][col][13] = 1;

			for (int i = 0; i < n; i += 2) {
				int dist = pathDistances[i >> 1];
				if (dist > maxDelay) {
					maxDelay = dist;
				}
				tileMap[pathCells[i + 1]][pathCells[i]][13] = dist;
			}

			storage.addEffect(2, 1 | 2 | 0x20 | 0x40, col, row, 1, 8, 1,
					storage.addText(new StringBuffer(String.valueOf(scored))) | 0x560000, 30, maxDelay);
			break;
		}
		case 6: {
			// Kind 6 removes everything on the three lines through the cell, regardless of color.
			int b = countFreeSlots(col, row, 3);
			scored = scoreGroup(b, true);

			for (int i = 0; i < b; i += 2) {
				int dist = pathDistances[i >> 1];
				if (dist > maxDelay) {
					maxDelay = dist;
				}
				tileMap[pathCells[i + 1]][pathCells[i]][13] = dist;
			}

			storage.addEffect(2, 1 | 2 | 0x40, col, row, 1, 8, 1,
					storage.addText(new StringBuffer(String.valueOf(scored))) | 0x560000, 30, maxDelay);
			break;
		}
		case 7:
			// Kinds 7 and 8 add 4 and 9 times the match's points as a bonus.
			scored = (count * 4);
			break;
		case 8:
			scored = (count * 9);
			break;
		default:
			break;
		}
		return scored;
	}

	/**
	 * Applies the effect of a power-up.
	 *
	 * @param kind power-up type
	 * @return false if the power-up found no cells to act on
	 */
	private boolean usePowerUp(int kind) {
		int cellCount = -1;
		switch (kind) {
		// Kind 0 clears the level: the goal drops to 0 and every cell except empty ones and walls
		// is removed. The bonusTimer marker above 10000 then runs the wall sweep in onPlayUpdate.
		case 0: {
			movesLeft = 0;
			cellCount = countCells(5, 831, 1, 0, true);
			bonusTimer = 10000 + this.sprites[59].height - 2;
			break;
		}
		case 1: {
			// Removes 12 - level / 15 random resting cells without power-ups, 10 at level index
			// 30, with three draws per cell.
			int count = 12 - levelIndex / 15;
			for (int i = 0; i < count; i++) {
				pathDistances[0] = input.random(3);

				for (int tries = 0; tries < 3; tries++) {
					int pickCol = input.random(9);
					int pickRow = input.random(9);

					if (tileMap[pickRow][pickCol][5] != 2 || tileMap[pickRow][pickCol][16] != 0) {
						continue;
					}

					pathCells[0] = pickCol;
					pathCells[1] = pickRow;

					storage.addEffect(1, 0x10 | 0x40, pickCol, pickRow, 0, 0, 1, 59, 0, 0);
					storage.addGold(scoreGroup(2, false));
					break;
				}
			}
			break;
		}
		case 2: {
			// Kinds 2, 3 and 4 remove all color 7 blocks, all cells carrying any power-up, and all
			// shielded cells.
			cellCount = countCells(15, 7, 0, -1, true);
			break;
		}
		case 3: {
			cellCount = countCells(16, 0, 2, -1, true);
			break;
		}
		case 4: {
			cellCount = countCells(5, 256, 1, 0, true);
			break;
		}
		case 5: {
			// Recolors the same number of cells to a different color that completes no line. A
			// failed try restores the old color, because type color + 1 maps back to it.
			int count = 12 - levelIndex / 15;
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 10; j++) {
					int pickCol = minCol + input.random(maxCol - minCol);
					int pickRow = minRow + input.random(maxRow - minRow);

					if (tileMap[pickRow][pickCol][5] == 2 && tileMap[pickRow][pickCol][16] == 0
							&& tileMap[pickRow][pickCol][2] == 0 + tileMap[pickRow][pickCol][15]) {

						int cellColor = tileMap[pickRow][pickCol][15];
						if (setupCell(pickCol, pickRow, 9) != cellColor
								&& countFreeSlots(pickCol, pickRow, 1) == 2) {

							storage.addEffect(1, 0x10 | 0x40, pickCol, pickRow, 0, 0, 1, 59, 0, 0);
							// The old sprite stays visible until the idle animation finishes a
							// loop and resets field 2.
							tileMap[pickRow][pickCol][2] = 0 + cellColor;
							break;
						}
						setupCell(pickCol, pickRow, cellColor + 1);
					}
				}
			}
			break;
		}
		case 6: {
			// Freezes time, falling and refills, and quadruples scores, for 200 + 50 * easiness +
			// level ticks.
			bonusTimer = 200 + 50 * easiness + levelIndex;
			break;
		}
		case 7: {
			timeLeft += maxTime / ((gameMode == 1 ? 4 : 5) + (1 - easiness));

			if (timeLeft > maxTime) {
				timeLeft = maxTime;
			}
			break;
		}
		case 8: {
			powerUps[8][2]--;
			bonusTimer += 200;
			break;
		}
		default:
			break;
		}

		// Returns false only when a board-wide kind found no cells, so the caller keeps the
		// charge.
		if (cellCount == 0) {
			return false;
		}

		if (cellCount > 0) {
			storage.addGold(scoreGroup(cellCount, false));
		}

		return true;
	}

	/**
	 * Collects the board cells whose field matches a condition into {@code pathCells}.
	 *
	 * @param field the cell field to check
	 * @param value value to compare or mask depending on mode
	 * @param mode how to compare cells
	 * @param other second value used by modes 1 and 2
	 * @param effects whether to add a visual effect for each collected cell
	 * @return number of entries written to pathCells
	 */
	private int countCells(int field, int value, int mode, int other, boolean effects) {
		int total = 0;
		// pathDistances is not written here, so scoreGroup takes its delays from the previous
		// search.
		for (int c = minRow; c < maxRow; c++) {
			for (int r = minCol; r < maxCol; r++) {
				int cellValue = tileMap[c][r][field];
				switch (mode) {

				case 0: // field equals value
					if (cellValue == value) {
						pathCells[total++] = r;
						pathCells[total++] = c;
						if (effects) {
							storage.addEffect(1, 0x10 | 0x40, r, c, 0, 0, 1, 59, 0, 0);
						}
					}
					break;

				case 1: // field has a bit of value and no bit of other
					if ((cellValue & value) != 0 && (other & cellValue) == 0) {
						pathCells[total++] = r;
						pathCells[total++] = c;
						if (effects) {
							storage.addEffect(1, 0x10 | 0x40, r, c, 0, 0, 1, 59, 0, 0);
						}
					}
					break;

				case 2: // field differs from both value and other
					if (cellValue != other && cellValue != value) {
						pathCells[total++] = r;
						pathCells[total++] = c;
						if (effects) {
							storage.addEffect(1, 0x10 | 0x40, r, c, 0, 0, 1, 59, 0, 0);
						}
					}
					break;

				default:
					break;
				}
			}
		}
		return total;
	}

	/**
	 * Rotates the three cells around the cursor.
	 *
	 * @param dir   orientation of the cursor triangle
	 * @param side  rotation direction (+1 / -1)
	 * @param col   cursor column
	 * @param row   cursor row
	 * @return true if the cells were rotated
	 */
	private boolean slideCell(int dir, int side, int col, int row) {
		// Offsets 0 and 1 are the center, 2 to 5 the other two cells, and the trailing 0,0 pair
		// makes 6 and 7 point back at the center.
		if (!canMove(dir, col, row, true)) {
			return false;
		}

		// The center is copied before it is overwritten so that it can be placed last.
		System.arraycopy(tileMap[row][col], 0, tempCell, 0, tempCell.length);

		// Side -1 moves the third cell to the center, the second to the third and the center to
		// the second; side +1 runs the cycle the other way. An empty source only marks its target
		// empty.
		if (side < 0) {
			for (int i = 4; i > 1; i -= 2) {
				if (tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]][5] != 1) {
					placeCell(tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]], row + activeOffsets[i + 3],
							col + activeOffsets[i + 2]);
				} else {
					tileMap[row + activeOffsets[i + 3]][col + activeOffsets[i + 2]][5] = 1;
				}
			}

			if (tempCell[5] != 1) {
				placeCell(tempCell, row + activeOffsets[3], col + activeOffsets[2]);
			} else {
				tileMap[row + activeOffsets[3]][col + activeOffsets[2]][5] = 1;
			}
		} else {
			for (int i = 2; i < 6; i += 2) {
				if (tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]][5] != 1) {
					placeCell(tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]], row + activeOffsets[i - 1],
							col + activeOffsets[i - 2]);
				} else {
					tileMap[row + activeOffsets[i - 1]][col + activeOffsets[i - 2]][5] = 1;
				}
			}

			if (tempCell[5] != 1) {
				placeCell(tempCell, row + activeOffsets[5], col + activeOffsets[4]);
			} else {
				tileMap[row + activeOffsets[5]][col + activeOffsets[4]][5] = 1;
			}
		}
		return true;
	}

	/**
	 * Selects the rotation offsets for the cursor and checks whether its cells can be rotated.
	 *
	 * @param dir     orientation of the cursor triangle
	 * @param col     cursor column
	 * @param row     cursor row
	 * @param strict  true to require cells at rest and not all empty
	 * @return true if the rotation is allowed
	 */
	private boolean canMove(int dir, int col, int row, boolean strict) {
		// The offset table is chosen by row parity and triangle direction, and the choice stays in
		// activeOffsets for slideCell.
		if (row % 2 == 0) {
			activeOffsets = (dir > 0) ? evenRowDy : evenRowDx;
		} else {
			activeOffsets = (dir > 0) ? oddRowDy : oddRowDx;
		}

		int blocked = 0;

		for (int i = 0; i < 6; i += 2) {
			int mask = 3;

			// Strict mode accepts only resting or empty cells and refuses three empty ones;
			// otherwise any state from 1 to 32 counts.
			if (!strict) {
				mask |= 60;
			}

			if ((tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]][5] & mask) == 0) {
				return false;
			}

			if (strict && tileMap[row + activeOffsets[i + 1]][col + activeOffsets[i]][5] == 1) {
				blocked++;
			}
		}

		if (blocked == 3) {
			return false;
		}
		return true;
	}

	/**
	 * Copies cell data to a board position and starts its rotation animation.
	 *
	 * @param source the source cell data
	 * @param row    destination row
	 * @param col    destination column
	 */
	private void placeCell(int[] source, int row, int col) {
		// Fields 2 to 16 are copied, so the cell animates from its old drawn position toward the
		// new home for three countdown ticks.
		System.arraycopy(source, 2, tileMap[row][col], 2, 15);
		tileMap[row][col][5] = 32;
		tileMap[row][col][13] = 3;
		tileMap[row][col][8] = 0;
	}

	/**
	 * Renders the current screen state.
	 *
	 * @param graphics the Graphics object to draw on
	 */
	public void paint(Graphics graphics) {
		// needsLayout is cleared while drawing and set again at the end, so a paint that arrives
		// during another one is skipped.
		if (!needsLayout) {
			return;
		}
		needsLayout = false;

		this.renderBuffer.attach(graphics);

		// Overlay mode covers everything with a centered image and a small red corner mark.
		if (display.overlayMode != 0) {
			this.input.prepare(display.getWidth(), display.getHeight(), 0, this.renderBuffer);
			this.renderBuffer.setClip(0, 0, display.getWidth(), display.getHeight());
			if ((display.overlayMode == 1 && display.overlayImage != null)
					|| (display.overlayMode == 2 && display.overlayImage2 != null)) {

				GameImage overlay = (display.overlayMode == 1) ? display.overlayImage : display.overlayImage2;

				this.renderBuffer.drawImage(overlay,
						(display.getWidth() - overlay.getWidth()) / 2,
						(display.getHeight() - overlay.getHeight()) / 2,
						DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);

				this.renderBuffer.setColor(0xFF0000);
				this.renderBuffer.fillRect(display.getWidth() - 15, display.getHeight() - 15, 10, 10);
			}
			needsLayout = true;
			return;
		}

		if (needsRedraw) {
			this.input.prepare(display.getWidth(), display.getHeight(), 0, this.renderBuffer);
			needsRedraw = false;
		}

		// The drawing depends on currentState: 0 splash, 1 loading indicator, 2 menu with touch
		// hint, 3 and 6 menu only, 4 board, 7 request status text.
		switch (currentState) {
		case 0:
			if (currentImage != null) {
				if (splashIndex < GameBase.splashImages.length) {
					this.input.prepare(display.getWidth(), display.getHeight(),
							GameBase.splashFrames[splashIndex], this.renderBuffer);
				}
				this.renderBuffer.setClip(0, 0, display.getWidth(), display.getHeight());
				this.renderBuffer.drawImage(currentImage,
						(display.getWidth() - currentImage.getWidth()) / 2,
						(display.getHeight() - currentImage.getHeight()) / 2,
						DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);
			} else {
				this.input.prepare(display.getWidth(), display.getHeight(), 0, this.renderBuffer);
			}
			break;
		case 1:
			this.renderBuffer.setClip(0, 0, display.getWidth(), display.getHeight());
			if (resourceIndex != 0) {
				this.sprites[62].draw(this.renderBuffer,
						display.getWidth() - this.sprites[62].width,
						this.sprites[62].height >> 4, -1);

				this.sprites[62].reset(1);
			}
			break;
		case 2:
			director.paint(this.renderBuffer);
			if (super.wasTouched) {
				int hintLimit = hintY;
				// The hint sits above the menu when the menu reaches higher than hintY.
				if (director.top < hintY) {
					hintLimit = director.top;
				}
				int hintPos = hintLimit - this.sprites[89].height;
				this.sprites[89].draw(this.renderBuffer,
						(screenWidth - this.sprites[89].width) >> 1, hintPos, -1);
			}
			break;
		case 3:
		case 6:
			director.paint(this.renderBuffer);
			break;
		case 4:
			paintBoard();
			break;
		case 7:
			this.input.drawText(this.renderBuffer, this.sprites[87], display.getWidth() >> 1,
					display.getHeight() >> 1, this.debugText, 0, 0xFFFFFF, 1 | 2, 0);
			break;
		default:
			break;
		}

		needsLayout = true;
		super.frameDirty = false;
	}

	/**
	 * Renders the game board and all entities.
	 */
	protected void paintBoard() {
		// Drawing order matters: background with slots, HUD, cells, score, indicator, cursor,
		// effects, then any menu on top.
		this.renderBuffer.setClip(0, 0, screenWidth, screenHeight);
		this.renderBuffer.drawImage(backImage, 0, 0, DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);

		paintHud();

		for (int c = minRow; c < maxRow; c++) {
			for (int r = minCol; r < maxCol; r++) {
				int[] cell = tileMap[c][r];
				// Empty, reserved and wall cells (mask 0x89) are not drawn.
				if ((cell[5] & 0x89) == 0) {
					if (cell[16] != 0) {

						if (cell[16] == 1) {
							this.sprites[cell[2]].draw(this.renderBuffer, cell[6], cell[7], cell[3], 1);
						} else {
							this.sprites[cell[2]].draw(this.renderBuffer, cell[6], cell[7], 0, 1);
							int overlayIndex = 36 + cell[16];
							this.sprites[overlayIndex].draw(this.renderBuffer,
									cell[6] + (this.sprites[50].width - this.sprites[overlayIndex].width >> 1) - 2,
									cell[7] + (this.sprites[50].height - this.sprites[overlayIndex].height >> 1) - 2,
									cell[3], 1);
						}
					} else {
						this.sprites[cell[2]].draw(this.renderBuffer, cell[6], cell[7], 0, 1);
						// Shielded cells get sprite 8 centered over the gem.
						if (cell[5] == 256) {
							this.sprites[8].draw(this.renderBuffer,
									cell[6] - 2 + (this.sprites[50].width - this.sprites[8].width >> 1),
									cell[7] - 2 + (this.sprites[50].height - this.sprites[8].height >> 1), 1);
						}

						if (cell[3] != 0) {
							this.sprites[49].draw(this.renderBuffer, cell[6] - 2, cell[7] - 2, cell[3], 1);
						}
					}
				}
			}
		}

		// Draw score
		this.input.appendNumber(currentLabels[18], score, 0, 0, false);
		this.input.drawText(this.renderBuffer, this.fonts[0], screenWidth >> 1, scoreTextY, currentLabels[18], -1, 0xFFFFFF, 1, 0);

		if (phase == 0) {
			this.sprites[61].draw(this.renderBuffer, screenWidth - this.sprites[61].width,
					screenHeight - this.sprites[61].height, 0, 1);
		}

		// Draw cursor
		if (phase == 0) {
			if (facing == 0) {
				this.sprites[47].draw(this.renderBuffer, pixelX, pixelY, cursorFrame, 1);
			} else {
				this.sprites[48].draw(this.renderBuffer, pixelX, pixelY, cursorFrame, 1);
			}
			// The cursor animation advances once per paint, not per game tick.
			cursorFrame = this.sprites[47].advance(cursorFrame, 1);
		}

		// Draw effects
		this.storage.render(this.renderBuffer);

		// Draw menu dialogs
		if (director.visible) {
			director.paint(this.renderBuffer);
		}

		this.sprites[8].reset(1);
	}

	/**
	 * Called before a menu window is drawn.
	 *
	 * @param director   the director controlling menu windows
	 * @param drawTarget the draw buffer where the window will be rendered
	 */
	public void paintBehindWindow(Director director, DrawBuffer drawTarget) {
		// The result windows redraw the back buffer that cases 22 and 26 prepared, so the end
		// image shows behind them.
		switch (director.windowIndex) {
		case 14:
		case 15:
		case 17:
		case 26:
			renderBuffer.setClip(0, 0, screenWidth, screenHeight);
			renderBuffer.drawImage(backImage, 0, 0, DrawBuffer.ANCHOR_TOP | DrawBuffer.ANCHOR_LEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the keyboard layout and highlights the current character.
	 *
	 * @param director   the director controlling menu windows
	 * @param drawTarget the draw buffer where the keyboard will be rendered
	 */
	public void paintOverWindow(Director director, DrawBuffer drawTarget) {
		switch (director.windowIndex) {
		case 22: {
			StringBuffer buffer = textOffset == 0 ? GameBase.lowerAlphabet : GameBase.upperAlphabet;
			int startX = 0;
			int startY = 0;
			char highlighted = 0;
			for (int row = 0; row < rowCount; row++) {
				// The keyboard is a grid of charsPerRow keys per row; the last row may be partial.
				for (int col = 0; col < GameBase.charsPerRow && (row * GameBase.charsPerRow + col) < buffer.length(); col++) {
					int index = row * GameBase.charsPerRow + col;
					char charAt = buffer.charAt(index);
					int cx = gridX + cellWidth * col;
					int cy = gridY + cellHeight * row;

					if (inputLength == index) {
						startX = cx;
						startY = cy;
						highlighted = charAt;
					}

					// Glyphs are indexed from the space character, so 'A' (65) uses glyph 33.
					char drawChar = (char) (charAt - 32);
					fonts[0].draw(drawTarget,
							cx + (this.sprites[GameBase.keyBoxSprite].width
							- fonts[0].width >> 1)
							+ (fonts[0].width - fonts[0].getMetric(6, drawChar) >> 1),
							cy + (this.sprites[GameBase.keyBoxSprite].height - fonts[0].height >> 1),
							drawChar, -1);
				}
			}

			// The selected key is drawn again in a wider box, made of two halves around its left
			// edge, over the grid.
			int boxX = startX - (this.sprites[GameBase.keyBoxSprite].width >> 1);
			int boxY = startY;
			this.sprites[GameBase.keyBoxSprite].draw(drawTarget, boxX, boxY, 0, -1);
			this.sprites[GameBase.keyBoxSprite].draw(drawTarget, boxX + this.sprites[GameBase.keyBoxSprite].width, boxY, 2, -1);
			char drawChar = (char) (highlighted - 32);
			fonts[0].draw(drawTarget, startX + (this.sprites[GameBase.keyBoxSprite].width - fonts[0].width >> 1)
					+ (fonts[0].width - fonts[0].getMetric(6, drawChar) >> 1),
					startY + (this.sprites[GameBase.keyBoxSprite].height - fonts[0].height >> 1), drawChar, -1);
			// The text being typed is centered, with label 104 drawn on both sides of it.
			int textWidth = this.input.drawText(drawTarget, this.sprites[86],
					screenWidth >> 1, this.hintY, currentLabels[117],
					0, 0xFFFFFF, 1 | 2, 0);
			this.input.drawText(drawTarget, this.sprites[87], (screenWidth - textWidth >> 1) - this.sprites[56].width,
					this.hintY, currentLabels[104], 0, 0xFFFFFF, 1 | 2, 0);
			this.input.drawText(drawTarget, this.sprites[87], (screenWidth + textWidth >> 1) + this.sprites[56].width,
					this.hintY, currentLabels[104], 0, 0xFFFFFF, 1 | 2, 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Updates the on screen keyboard state based on key presses.
	 */
	public void onStateUpdate() {
		char c = '#';
		StringBuffer buffer = textOffset == 0 ? GameBase.lowerAlphabet : GameBase.upperAlphabet;
		int oldInput = inputLength;
		// Moves wrap around the grid. With 10 keys per row and 36 keys, down from 33 goes to 3,
		// right from 9 goes to 0, and right from 35 goes to 30.
		if ((this.input.keyState & 1) == 1 || (this.input.keyState & 0x40) == 64) {
			inputLength -= GameBase.charsPerRow;

			if (inputLength < 0) {
				inputLength = oldInput + (rowCount - 1) * GameBase.charsPerRow;

				if (inputLength > buffer.length()) {
					inputLength -= GameBase.charsPerRow;
				}
			}
			this.input.keyState = 0;
		}

		if ((this.input.keyState & 2) == 2 || (this.input.keyState & 0x1000) == 4096) {
			inputLength += GameBase.charsPerRow;

			if (inputLength >= buffer.length()) {
				inputLength = inputLength % GameBase.charsPerRow;
			}
			this.input.keyState = 0;
		}

		if ((this.input.keyState & 8) == 8 || (this.input.keyState & 0x400) == 1024) {
			inputLength++;
			if (inputLength % GameBase.charsPerRow == 0) {
				inputLength -= GameBase.charsPerRow;
			} else if (inputLength >= buffer.length()) {
				inputLength -= inputLength % GameBase.charsPerRow;
			}
			this.input.keyState = 0;
		}

		if ((this.input.keyState & 4) == 4 || (this.input.keyState & 0x100) == 256) {
			// Left from the first key of a row jumps to that row's last key, clamped to the buffer
			// length.
			if (inputLength % GameBase.charsPerRow == 0) {
				inputLength += GameBase.charsPerRow;
				if (inputLength > buffer.length()) {
					inputLength = buffer.length();
				}
			}
			inputLength--;
			this.input.keyState = 0;
		}

		if ((this.input.keyState & 0x10000) == 65536) {
			c = buffer.charAt(inputLength);
			this.input.keyState = 0;
		} else if ((this.input.keyState & 0x200) == 512) {
			c = buffer.charAt(inputLength);
			this.input.keyState = 0;
		}

		// Special keys: '[' deletes one character, '\\' toggles case, ']' cancels and '^' accepts
		// through action 98; '#' means that no key was chosen.
		if (c == '[') {
			int length = currentLabels[117].length();
			currentLabels[117].setLength(length > 0 ? length - 1 : 0);
		} else if (c == '\\') {
			textOffset = textOffset == 0 ? 1 : 0;
		} else if (c == ']') {
			handleKey(98, 99, 0, true);
		} else if (c == '^') {
			handleKey(98, 0, 0, true);
		} else if (c != '#' && currentLabels[117].length() <= touchDown) {
			currentLabels[117].append(c);
		}
	}

	/**
	 * Draws game HUD.
	 */
	private void paintHud() {
		try {
			int hudHeight = (this.sprites[64].height > 1
					? this.sprites[64].height : 0) + (this.sprites[71].height > 1
					? this.sprites[69].height + this.sprites[71].height : 0);

			// The icon row is centered vertically within the bottom bar area.
			int hudY = this.screenHeight - hudHeight + (hudHeight - (this.sprites[0].height + fonts[1].getMetric(5, 16)
					+ fonts[1].getMetric(7, 16))) / 2;

			for (int i = 0; i < 7; i++) {
				if (pieceCounts[i] != 0) {
					// Colors still needed get an icon centered in one of seven equal columns, with
					// the remaining count under it, or beside it on short screens.
					int iconX = screenWidth / 7 / 2 + screenWidth / 7 * i - this.sprites[i].width / 2;
					this.sprites[i].draw(renderBuffer, iconX, hudY, 0, 0);

					if (this.screenHeight < 160) {
						storage.drawNumber(
								iconX + this.sprites[i].width / 2 + fonts[1].width / 2,
								this.screenHeight - this.sprites[69].height - fonts[1].getMetric(7, 16),
								pieceCounts[i], 1, 1);
					} else {
						storage.drawNumber(
								iconX + this.sprites[i].width / 2, hudY + this.sprites[i].height, pieceCounts[i],
								1, 1);
					}
				}
			}

			if (gameMode == 2) {
			}

			int barX = (screenWidth - this.sprites[69].width) / 2;

			int barY = this.screenHeight
					- (this.sprites[64].height > 1 ? this.sprites[64].height : 0)
					- this.sprites[69].height
					- (this.sprites[71].height > 1 ? this.sprites[71].height : 0);

			int barBottomY = this.screenHeight - this.sprites[71].height;

			this.sprites[69].draw(renderBuffer, barX, barY, 0);

			if (this.sprites[71].height > 1) {
				this.sprites[71].draw(renderBuffer, barX, barBottomY, 0);
			}

			// The bar width is proportional to the time left: 1150 of 2300 on a 240-pixel screen
			// gives 240 * 500 / 1000 = 120.
			int timeWidth = screenWidth * (1000 * (timeLeft < 0 ? 0 : timeLeft) / maxTime) / 1000;

			// The top bar is clipped from the left and the bottom bar from the right, so the two
			// bars shrink toward opposite sides.
			Sprite.setClip(5, 0, barY, timeWidth, this.sprites[70].height);
			this.sprites[70].draw(renderBuffer, barX, barY, 5);

			Sprite.setClip(5, screenWidth - timeWidth, barBottomY, timeWidth, this.sprites[72].height);
			this.sprites[72].draw(renderBuffer, barX, barBottomY, 5);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
