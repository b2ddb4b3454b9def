package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.trantorgames.SpaceJewels;

/**
 * The player's online profile: name and password, sign-in state and the requests sent to the game
 * server named by the suite's "Game-Server" property.
 */
public class PlayerProfile {

	public String userName = "DEFAULTUSER";

	public String password = "DEFAULTUSER_PASSWORD";

	/** saves go under the player's own name **/
	public boolean needsSave;

	/** signed in on this phone **/
	public boolean guest;

	public boolean loggedIn;

	/** type of the last request: 0 sign in, 1 register, 3 score upload **/
	public int loginMode;

	/** 0 done, 1 working **/
	public int requestState;

	/** -1, or the error code that picks message 118 + code: 0 no connection, 1-4 from the server, 5 bad answer **/
	public int pendingRequest = -1;

	public String responseText = "";

	/** the request that may still answer; cleared when the game stops waiting **/
	public int sessionTimer;

	private static PlayerProfile instance;

	public static PlayerProfile getInstance() {
		if (instance == null) {
			instance = new PlayerProfile();
		}
		return instance;
	}

	/** sends name, password, type, mode and data on a thread of its own **/
	public void request(int type, int mode, String data) {
		loginMode = type;
		requestState = 1;
		pendingRequest = -1;
		responseText = "";
		// Each request gets a new number; answered drops answers from older ones.
		final int session = ++sessionTimer;
		StringBuffer url = new StringBuffer().append(SpaceJewels.getInstance().getAppProperty("Game-Server"));
		url.append("?u=").append(userName).append("&p=").append(password).append("&t=").append(type).append("&m=")
				.append(mode);
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			// '#' becomes %23, so the server gets it in the query rather than it ending the URL as
			// a fragment.
			url.append(c == '#' ? "%23" : String.valueOf(c));
		}
		final String address = url.toString();
		new Thread(new Runnable() {
			public void run() {
				String answer = null;
				try {
					HttpConnection c = (HttpConnection) Connector.open(address);
					InputStream in = c.openInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						out.write(b);
					}
					in.close();
					c.close();
					// The answer is decoded in the platform's default encoding.
					answer = new String(out.toByteArray());
				} catch (Exception e) {
				}
				answered(session, answer);
			}
		}).start();
	}

	/** an answer "OK..." or "E" and a code; null when the server could not be reached **/
	private synchronized void answered(int session, String answer) {
		if (session != sessionTimer) {
			return;
		}
		if (answer == null) {
			pendingRequest = 0;
		} else if (!answer.startsWith("OK")) {
			// Only an answer of exactly two chars with a second char 1-4 gives that code: "E3"
			// gives 3, while "E7" and "E12" give 5.
			pendingRequest = answer.length() == 2 && answer.charAt(1) >= '1' && answer.charAt(1) <= '4'
					? answer.charAt(1) - '0' : 5;
		}
		responseText = answer == null ? "" : answer;
		requestState = 0;
		// Tells the game loop that an answer is waiting.
		GameScreen2.getInstance().pendingResult = 1;
	}

	/** the stored form of a name or password **/
	public String encode(String s) {
		return shift(s, 1);
	}

	public String decode(String s) {
		return shift(s, -1);
	}

	private static String shift(String s, int dir) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			// Char i moves by 1 + i % 7, so the pattern repeats every 7 chars: "aaa" becomes
			// "bcd".
			sb.append((char) (s.charAt(i) + dir * (1 + i % 7)));
		}
		return sb.toString();
	}
}
