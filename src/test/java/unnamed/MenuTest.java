/*
 * Drives the menus from a fresh start with raw key codes as the canvas gets them. A first start
 * passes windows 25 and 1 before the main menu, window 2; a later start goes straight there. Each
 * main menu entry, a refused web link, the about text and a choice line are then checked by window
 * index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

public class MenuTest {

	/**
	 * -6 and -7 are the codes DisplayHost maps to the soft-key bits; the others reach it through
	 * getGameAction.
	 */
	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4;

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	/**
	 * Every test starts here, so each gets wiped record stores and the same path to the main menu.
	 */
	static GameScreen2 firstStartToMainMenu() throws Exception {
		GameScreen2 game = GameRun.startToMenu(true);
		assertEquals(25, game.director.windowIndex);
		GameRun.key(FIRE);
		assertEquals(1, game.director.windowIndex);
		GameRun.key(LEFT_SOFT);
		assertEquals(2, game.director.windowIndex);
		return game;
	}

	@Test
	public void aFirstStartAsksLanguageAndSoundThenAReturningStartOpensTheMainMenu() throws Exception {
		firstStartToMainMenu();
		GameScreen2 game = GameRun.startToMenu(false);
		assertEquals(2, game.director.windowIndex);
	}

	@Test
	public void eachMainMenuEntryOpensItsWindowAndItsBackButtonReturns() throws Exception {
		GameScreen2 game = firstStartToMainMenu();
		// play, options, high scores, help, profile
		int[] windows = { 0, 3, 7, 5, 20 };
		for (int line = 0; line < windows.length; line++) {
			// Pressing DOWN line times reaches the entry only because the cursor is back on the
			// first line after each return.
			for (int i = 0; i < line; i++) {
				GameRun.key(DOWN);
			}
			GameRun.key(FIRE);
			assertEquals("entry " + line, windows[line], game.director.windowIndex);
			if (windows[line] == 20) {
				// the sign-in window goes back through its last line
				GameRun.key(UP);
				GameRun.key(FIRE);
			} else {
				GameRun.key(RIGHT_SOFT);
			}
			assertEquals(2, game.director.windowIndex);
		}
		// more games asks the phone for the web site and the menu stays
		for (int i = 0; i < 5; i++) {
			GameRun.key(DOWN);
		}
		// The sixth entry hands a link to the phone, yet the game keeps running on window 2; one
		// more DOWN reaches the entry that opens window 4.
		GameRun.key(FIRE);
		assertEquals(2, game.director.windowIndex);
		assertTrue(game.gameRunning);
		GameRun.key(DOWN);
		GameRun.key(FIRE);
		assertEquals(4, game.director.windowIndex);
		GameRun.key(RIGHT_SOFT);
		assertEquals(2, game.director.windowIndex);
	}

	@Test
	public void aPhoneThatRefusesTheSiteLeavesTheMainMenuWorking() throws Exception {
		GameScreen2 game = firstStartToMainMenu();
		List<String> links = GameRun.webLinks(true);
		for (int i = 0; i < 5; i++) {
			GameRun.key(DOWN);
		}
		GameRun.key(FIRE);
		// The link is asked for once and the refusal leaves the menu in place; FIRE then opens
		// window 0, so the menu still takes keys.
		assertEquals(1, links.size());
		assertEquals(2, game.director.windowIndex);
		GameRun.key(FIRE);
		assertEquals(0, game.director.windowIndex);
	}

	@Test
	public void theAboutWindowEndsInTheSuitesVersion() throws Exception {
		GameScreen2 game = firstStartToMainMenu();
		for (int i = 0; i < 3; i++) {
			GameRun.key(DOWN);
		}
		GameRun.key(FIRE);
		for (int i = 0; i < 3; i++) {
			GameRun.key(DOWN);
		}
		GameRun.key(FIRE);
		assertEquals(6, game.director.windowIndex);
		// Label 6 must end in the version the build passes in as suite.version.
		assertTrue(game.currentLabels[6].toString().endsWith("Version " + System.getProperty("suite.version")));
	}

	@Test
	public void aChoiceLineCyclesItsChoices() throws Exception {
		GameScreen2 game = firstStartToMainMenu();
		GameRun.key(DOWN);
		GameRun.key(FIRE);
		assertEquals(3, game.director.windowIndex);
		// The music choice starts at 1; each RIGHT flips it, and SoundPlayer.musicOn follows the
		// value.
		assertEquals(1, game.dropTable[0][0]);
		GameRun.key(RIGHT);
		assertEquals(0, game.dropTable[0][0]);
		assertTrue(!SoundPlayer.musicOn);
		GameRun.key(RIGHT);
		assertEquals(1, game.dropTable[0][0]);
		assertTrue(SoundPlayer.musicOn);
	}
}
