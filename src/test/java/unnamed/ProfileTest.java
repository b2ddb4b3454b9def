/*
 * Runs a game server script as its own process on a free local port and points the Game-Server
 * property at it. The tests then drive the sign-in window: keyboard typing, register, sign out, a
 * refused sign-in, a score upload and a malformed answer. Requests go through handleKey while the
 * game thread is held.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Name entry, sign-in and score upload against the stand-in game server. */
public class ProfileTest {

	private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT = -4;

	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port)).inheritIO().start();
		GameRun.server = "http://localhost:" + port + "/";
		// Polls until a connection succeeds, so no request goes out before the server listens;
		// waitFor gives up after 20 seconds.
		GameRun.waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void end() throws Exception {
		GameRun.stop();
		GameRun.server = null;
		server.destroy();
	}

	private static GameScreen2 signInWindow() throws Exception {
		GameScreen2 game = MenuTest.firstStartToMainMenu();
		// Action 30 with data 0 opens window 20; hold keeps the game thread only polling keys
		// while handleKey changes windows.
		GameRun.hold(() -> game.handleKey(30, 0, 0, true));
		assertEquals(20, game.director.windowIndex);
		return game;
	}

	/** what the on-screen keyboard leaves in the name and password lines **/
	private static void typed(GameScreen2 game, String name, String password) throws Exception {
		GameRun.hold(() -> {
			for (int i = 0; i < 6; i++) {
				// Written into all six label sets so the lines read the same whichever set is
				// current.
				game.labelTable[i][114] = new StringBuffer(name);
				game.labelTable[i][115] = new StringBuffer(password);
			}
		});
	}

	private static void request(GameScreen2 game, int action, int data) throws Exception {
		GameRun.hold(() -> game.handleKey(action, data, 0, true));
		// hold returns before the server answers; waiting for state 2 and the end of that frame
		// lets the test read the window the answer opened.
		GameRun.waitFor(() -> game.currentState == 2);
	}

	@Test
	public void theKeyboardTypesANameAndAStarredPassword() throws Exception {
		GameScreen2 game = signInWindow();
		GameRun.key(FIRE);
		assertEquals(6, game.currentState);
		assertEquals(22, game.director.windowIndex);
		// In the keyboard, FIRE types the selected letter and RIGHT moves to the next, giving
		// "ab"; the left soft key goes back to state 2.
		GameRun.key(FIRE);
		GameRun.key(RIGHT);
		GameRun.key(FIRE);
		GameRun.key(LEFT_SOFT);
		assertEquals(2, game.currentState);
		assertEquals("ab", game.currentLabels[114].toString());
		// Moves down to the password line, kept in label 115 and shown starred in 116.
		GameRun.key(-2);
		GameRun.key(FIRE);
		GameRun.key(FIRE);
		GameRun.key(FIRE);
		GameRun.key(FIRE);
		GameRun.key(LEFT_SOFT);
		assertEquals("aaa", game.currentLabels[115].toString());
		assertEquals("***", game.currentLabels[116].toString());
	}

	@Test
	public void registerSignOutAndARefusedSignIn() throws Exception {
		GameScreen2 game = signInWindow();
		typed(game, "ann", "secret");
		request(game, 30, 2);
		assertEquals(21, game.director.windowIndex);
		assertTrue(game.profile.guest);
		assertEquals(0, game.flagsTable[6]);
		// the web login page gets the name over https, never the password
		List<String> links = GameRun.webLinks(false);
		GameRun.hold(() -> game.handleKey(33, 0, 0, true));
		assertEquals("[https://m.portal.example/en/login/ann/]", links.toString());
		GameRun.hold(() -> game.handleKey(30, 3, 0, true));
		assertEquals(20, game.director.windowIndex);
		assertFalse(game.profile.guest);
		typed(game, "ann", "wrong");
		request(game, 30, 1);
		assertEquals(23, game.director.windowIndex);
		// The server refuses with code 1, which picks message 118 + 1 = 119 in window 23.
		assertEquals(118 + 1, game.tileData[23][0]);
		assertFalse(game.profile.guest);
		typed(game, "ann", "secret");
		request(game, 30, 1);
		assertEquals(21, game.director.windowIndex);
	}

	@Test
	public void anUploadedScoreComesBackAsItsPosition() throws Exception {
		GameScreen2 game = signInWindow();
		typed(game, "bea", "pw");
		request(game, 30, 2);
		game.score = 2500;
		request(game, 31, 0);
		assertEquals(23, game.director.windowIndex);
		// The upload's answer shows as message 130, with position 1 in label 131 and the score in
		// 133.
		assertEquals(130, game.tileData[23][0]);
		assertEquals(2500, game.onlineScores[0]);
		assertEquals("1", game.currentLabels[131].toString());
		assertEquals("2500", game.currentLabels[133].toString());
	}

	@Test
	public void anAnswerWithABadCharacterGivesCode5() throws Exception {
		GameScreen2 game = MenuTest.firstStartToMainMenu();
		GameRun.hold(() -> {
			game.profile.loginMode = 3;
			game.profile.requestState = 0;
			game.profile.pendingRequest = -1;
			game.profile.guest = true;
			// Faked as an answered score upload, mode 3 and state 0, so one onTick reads it; the
			// "x" in "12x" gives code 5 and message 118 + 5 = 123.
			game.profile.responseText = "OK0:12x:1:1:12#";
			game.onTick();
		});
		assertEquals(5, game.profile.pendingRequest);
		assertEquals(123, game.tileData[23][0]);
	}
}
