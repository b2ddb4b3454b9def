package unnamed;

import com.trantorgames.SpaceJewels;

/**
 * Takes over when the game loop ends with a non-zero exit code.
 */
public class Launcher {

	private SpaceJewels midlet;

	public Launcher(SpaceJewels midlet) {
		this.midlet = midlet;
	}

	/** no other program is started: the game ends as after a plain exit **/
	public void launch(int code) {
		// code is not read. Every code ends the MIDlet, and destroyApp saves the profile first.
		midlet.destroyApp(false);
	}
}
