/*
 * Checks InputHandler inside a game brought to the menu once for all tests: writing and reading
 * numbers in text, measuring text with picture tags, loading a resource file, and a soft key
 * becoming a window button.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputHandlerTest {

	static GameScreen2 game;

	@BeforeClass
	public static void begin() throws Exception {
		game = GameRun.startToMenu(true);
	}

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	@Test
	public void theNumberWriterOverwritesPaddedOrReplacesTheRest() {
		InputHandler input = game.input;
		StringBuffer tag = new StringBuffer("#P0580809V00");
		// Length 2 at position 7 overwrites just the two frame digits of the tag, and 3 is padded
		// to "03".
		input.appendNumber(tag, 3, 7, 2, false);
		assertEquals("#P0580803V00", tag.toString());
		StringBuffer score = new StringBuffer("00000");
		input.appendNumber(score, 42, 0, 5, false);
		assertEquals("00042", score.toString());
		StringBuffer label = new StringBuffer("Level 99");
		// Length 0 cuts the text at 6 and appends, so "99" becomes "7".
		input.appendNumber(label, 7, 6, 0, false);
		assertEquals("Level 7", label.toString());
		assertEquals(7, input.readNumber(label, 6, 1));
	}

	@Test
	public void aTextWidthCountsAPictureTagAsItsPicture() {
		Sprite font = game.sprites[86];
		StringBuffer text = new StringBuffer("ab#P0580800V00c\nlonger line");
		int glyphs = font.getMetric(6, 'a' - 32) + font.getMetric(6, 'b' - 32) + font.getMetric(6, 'c' - 32);
		// The twelve-character tag counts as the width of sprite 58, read from its digits "058";
		// the count stops at the newline.
		assertEquals(glyphs + game.sprites[58].width, game.input.measureText(font, text, 0, false, 0));
		assertEquals(2 * font.height, game.input.measureText(font, text));
	}

	@Test
	public void aResourceFileFillsSpritesLabelsAndData() {
		// Cleared first because a data line appends to whatever table 1 already holds.
		game.resourceData[1] = null;
		game.input.loadResource("/small.dat", 0);
		assertEquals(true, game.input.isLoaded());
		assertEquals(8, game.sprites[95].width);
		assertEquals(5, game.sprites[95].getMetric(6, 0));
		for (int set = 0; set < 6; set++) {
			assertEquals("Two\nlines", game.labelTable[set][136].toString());
		}
		assertArrayEquals(new byte[] { 1, -2, 3 }, game.resourceData[1]);
	}

	@Test
	public void aSoftKeyOnTheCanvasRunsTheWindowsButton() throws Exception {
		assertEquals(25, game.director.windowIndex);
		// the language window's right button opens the options
		GameRun.key(-7);
		assertEquals(3, game.director.windowIndex);
	}
}
