package com.trantorgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DisplayHost;
import unnamed.GameScreen2;
import unnamed.SoundPlayer;

/**
 * The MIDlet: builds the game, shows its canvas and runs its loop on a thread of its own.
 */
public class SpaceJewels extends MIDlet {

	private static SpaceJewels instance;

	private GameScreen2 game;

	public SpaceJewels() {
		instance = this;
	}

	public static SpaceJewels getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp runs again after every pause; the null check keeps a resume from building a
		// second game and starting a second loop thread.
		if (game == null) {
			game = GameScreen2.getInstance();
			game.initialize();
			game.sound = new SoundPlayer();
			Display.getDisplay(this).setCurrent(DisplayHost.getInstance());
			new Thread(game).start();
		}
	}

	/** the host stays busy until a key is pressed **/
	protected void pauseApp() {
		DisplayHost.getInstance().setBusy();
	}

	/** saves the profile and ends the MIDlet **/
	public void destroyApp(boolean unconditional) {
		game.storage.saveProfile(game.profile.userName, false);
		notifyDestroyed();
	}
}
