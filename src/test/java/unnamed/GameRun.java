package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import com.trantorgames.SpaceJewels;

/**
 * Starts the suite's MIDlet in MicroEmulator without a window, in this class loader, and drives it
 * as a player does: with keys on the canvas, frame by frame on the game's own thread.
 */
public class GameRun {

	static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

	static GameScreen2 game;

	/** the game server the suite's property names, when a test gives one */
	static String server;

	/** a first start wipes the record stores that earlier starts left */
	static GameScreen2 start(boolean firstStart) throws Exception {
		// Ends any loop left from an earlier start first.
		stop();
		if (firstStart) {
			// With "--rms file" the record stores live under HOME.
			delete(HOME);
		}
		// Clearing the singletons by reflection makes the new start build new ones rather than
		// reuse the last game.
		for (Class<?> c : new Class<?>[] { GameScreen2.class, EffectManager.class, InputHandler.class,
				PlayerProfile.class, DisplayHost.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Keeps SoundPlayer from creating players until the game itself turns music on.
		SoundPlayer.musicOn = false;
		String jad = System.getProperty("suite.jad");
		if (server != null) {
			File copy = File.createTempFile("suite", ".jad");
			copy.deleteOnExit();
			String text = new String(Files.readAllBytes(Paths.get(jad)), "UTF-8");
			// Only a jad that has a Game-Server line gets the new address.
			Files.write(copy.toPath(), text.replaceAll("Game-Server: .*", "Game-Server: " + server).getBytes("UTF-8"));
			jad = copy.getPath();
		}
		// --usesystemclassloader runs the MIDlet in this class loader, so the tests see the same
		// static fields.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad,
				SpaceJewels.class.getName() });
		game = GameScreen2.getInstance();
		return game;
	}

	/** the web addresses the game hands to the phone from now on; a refusing phone throws for each */
	static List<String> webLinks(boolean refuse) {
		MicroEmulator phone = MIDletBridge.getMicroEmulator();
		List<String> links = new ArrayList<>();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						links.add((String) args[0]);
						if (refuse) {
							throw new ConnectionNotFoundException();
						}
					}
					return method.invoke(phone, args);
				}));
		return links;
	}

	/** ends the game loop as the exit does, which saves the profile */
	static void stop() throws Exception {
		if (game != null) {
			game.gameRunning = false;
			// Waits until no thread is inside GameScreen.run.
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(GameRun::isGameLoop));
		}
		game = null;
	}

	private static boolean isGameLoop(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
				return true;
			}
		}
		return false;
	}

	/** waits until the game shows the menu after loading */
	static GameScreen2 startToMenu(boolean firstStart) throws Exception {
		start(firstStart);
		waitFor(() -> game.currentState == 2 && game.director != null && game.director.visible);
		return game;
	}

	/** waits for the condition, then for the end of the frame that met it */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// After the condition holds, it also waits for frameReady, so no state is read halfway
		// through a frame. The limit is 20 s.
		while (!condition.getAsBoolean() || (game != null && !game.frameReady)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** presses a key on the canvas and waits for the frame that reads it to end */
	static void key(int keyCode) throws InterruptedException {
		DisplayHost.getInstance().keyPressed(keyCode);
		// pressedKeys goes back to 0 when poll moves the press into keyState.
		waitFor(() -> game.input.pressedKeys == 0);
	}

	/** runs the action while the game thread only polls keys */
	static void hold(Runnable action) throws InterruptedException {
		DisplayHost host = DisplayHost.getInstance();
		// Setting busy directly leaves overlayMode as it is.
		host.busy = 1;
		frames(3);
		action.run();
		host.busy = 0;
	}

	/**
	 * Sleeps 60 ms per frame; it does not count frames.
	 */
	static void frames(int n) throws InterruptedException {
		Thread.sleep(60L * n);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
