package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes "/tune0.mid" (menu) and "/tune1.mid" (round) through MMAPI while music is on.
 */
public class SoundPlayer {

	public static boolean musicOn;

	/** the tune playing or last played, null if none **/
	public Player player;

	public void play(int id) {
		play(id, 1);
	}

	/** loops -1 plays for ever **/
	public void play(int id, int loops) {
		// With music off, nothing changes, not even a tune already playing.
		if (!musicOn) {
			return;
		}
		try {
			if (player != null) {
				// Closes the previous player, so only one tune plays at a time.
				player.close();
			}
			String tune = new StringBuffer("/tune").append(id).append(".mid").toString();
			player = Manager.createPlayer(getClass().getResourceAsStream(tune), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	/** muting stops the tune; unmuting goes on with it while music is on **/
	public void setMuted(boolean muted) {
		if (muted) {
			stop();
		} else if (musicOn && player != null) {
			try {
				// Starting a stopped Player goes on from where it stopped.
				player.start();
			} catch (Throwable e) {
			}
		}
	}

	private void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
		}
	}
}
