/*
 * Starts the MIDlet and checks its first states and how it reacts to losing the screen. The splash
 * leads to loading with the host's screen size. Showing another Displayable makes the host busy
 * until a key brings the game back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Test;

import com.trantorgames.SpaceJewels;

public class StartTest {

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
	}

	@Test
	public void startsThroughTheSplashIntoLoadingWithTheDeviceScreen() throws Exception {
		GameScreen2 game = GameRun.start(true);
		// Once state 1 is reached, the screen size must match the DisplayHost's, and
		// MIDlet-Version must match the suite.version system property.
		GameRun.waitFor(() -> game.currentState == 1);
		DisplayHost host = DisplayHost.getInstance();
		assertEquals(host.getWidth(), game.screenWidth);
		assertEquals(host.getHeight(), game.screenHeight);
		assertEquals(System.getProperty("suite.version"), SpaceJewels.getInstance().getAppProperty("MIDlet-Version"));
	}

	@Test
	public void hidingTheCanvasMakesTheHostBusyUntilAKey() throws Exception {
		GameScreen2 game = GameRun.startToMenu(true);
		DisplayHost host = DisplayHost.getInstance();
		// Any other Displayable, here a Form, takes the screen from the host; busy must turn
		// nonzero and overlayMode become 1.
		Display.getDisplay(SpaceJewels.getInstance()).setCurrent(new Form("call"));
		GameRun.waitFor(() -> host.busy != 0);
		assertEquals(1, host.overlayMode);
		Display.getDisplay(SpaceJewels.getInstance()).setCurrent(host);
		// After the host is shown again, a key (5 here) clears busy and overlayMode, and the game
		// keeps running.
		GameRun.key(Canvas.KEY_NUM5);
		assertEquals(0, host.busy);
		assertEquals(0, host.overlayMode);
		assertTrue(game.gameRunning);
	}
}
