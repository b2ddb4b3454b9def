package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Keys gathered from the canvas, numbers written into text, text in sprite fonts, record bytes and
 * the loading of resource files.
 */
public class InputHandler {

	/** keys pressed on the canvas since the last poll **/
	public int pressedKeys;

	/** keys of this frame **/
	public int keyState;

	/** set when a window closes over the board: the presses made before are dropped **/
	public boolean dirty;

	public int touchState;

	public boolean capsLock;

	private boolean loaded;

	private Random rnd = new Random();

	private static InputHandler instance;

	public static InputHandler getInstance() {
		if (instance == null) {
			instance = new InputHandler();
		}
		return instance;
	}

	public void poll() {
		// When dirty is set, this frame's keyState comes out 0.
		if (dirty) {
			dirty = false;
			pressedKeys = 0;
		}
		// Moving the presses into keyState and clearing them makes each press count in one frame
		// only.
		keyState = pressedKeys;
		pressedKeys = 0;
	}

	/**
	 * Reads decimal digits only, with no sign: "#P0580809V00" at pos 2, len 3 gives 58.
	 */
	public int readNumber(StringBuffer sb, int pos, int len) {
		int value = 0;
		for (int i = pos; i < pos + len; i++) {
			value = value * 10 + sb.charAt(i) - '0';
		}
		return value;
	}

	/**
	 * len > 0 writes len zero-padded digits over sb at pos; len 0 replaces sb from pos on with the
	 * digits.
	 */
	public void appendNumber(StringBuffer sb, int value, int pos, int len, boolean flag) {
		String digits = String.valueOf(value);
		if (len == 0) {
			sb.setLength(pos);
			sb.append(digits);
			return;
		}
		// Grows sb so that setCharAt stays in range; the loop then writes every added char.
		if (sb.length() < pos + len) {
			sb.setLength(pos + len);
		}
		// When there are more digits than len, the lowest ones are kept: 42 with len 5 gives
		// "00042", 123 with len 2 gives "23".
		for (int i = len - 1; i >= 0; i--) {
			int d = digits.length() - len + i;
			sb.setCharAt(pos + i, d >= 0 ? digits.charAt(d) : '0');
		}
	}

	/** width of the line that starts at start, as a window measures it **/
	public int measureText(Sprite font, StringBuffer sb, int start, boolean fixed, int spacing) {
		int w = 0;
		// A negative start counts as 0. Counting stops at the first '\n', so only one line is
		// measured.
		for (int i = start < 0 ? 0 : start; i < sb.length() && sb.charAt(i) != '\n'; i++) {
			char c = sb.charAt(i);
			// A tag is '#' plus 11 chars and must fit inside sb. "#P" tags take the width of the
			// sprite named by the 3 digits after them. Other tags take no width. A '#' too near
			// the end is measured as a glyph.
			if (c == '#' && i + 11 < sb.length()) {
				if (sb.charAt(i + 1) == 'P') {
					w += GameScreen2.getInstance().sprites[readNumber(sb, i + 2, 3)].width;
				}
				i += 11;
			} else {
				// Glyph index is the char's low byte minus 32, so a space is glyph 0. fixed gives
				// every char the font's frame width.
				w += fixed ? font.width : font.getMetric(6, (c & 255) - 32) - spacing;
			}
		}
		return w;
	}

	/** height of the text **/
	public int measureText(Sprite font, StringBuffer sb) {
		// Empty text still counts one line; "ab\nc" is 2 lines.
		int lines = 1;
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\n') {
				lines++;
			}
		}
		return lines * font.height;
	}

	/**
	 * Draws one line in clip region clip; anchor 1 centres it across x, 2 centres it down y.
	 * Returns its width.
	 */
	public int drawText(DrawBuffer buffer, Sprite font, int x, int y, StringBuffer sb, int clip, int color,
			int anchor, int spacing) {
		// Anchor 1 moves x back by half the width: 41 wide moves it 20 left.
		int w = measureText(font, sb, 0, false, spacing);
		if ((anchor & 1) != 0) {
			x -= w >> 1;
		}
		if ((anchor & 2) != 0) {
			y -= measureText(font, sb) >> 1;
		}
		for (int i = 0; i < sb.length() && sb.charAt(i) != '\n'; i++) {
			char c = sb.charAt(i);
			if (c == '#' && i + 11 < sb.length()) {
				if (sb.charAt(i + 1) == 'P') {
					Sprite image = GameScreen2.getInstance().sprites[readNumber(sb, i + 2, 3)];
					// The frame is the two digits at i + 7. The picture is centred on the text
					// line: a 20-high picture beside a 12-high font is drawn 4 higher.
					image.draw(buffer, x, y - ((image.height - font.height) / 2), readNumber(sb, i + 7, 2), 0, clip);
					x += image.width;
				}
				i += 11;
			} else {
				int glyph = (c & 255) - 32;
				// Sprite.draw adds the glyph's x offset back, so the glyph's left edge lands at x.
				font.draw(buffer, x - font.getMetric(3, glyph), y, glyph, clip);
				x += font.getMetric(6, glyph) - spacing;
			}
		}
		return w;
	}

	/** clears the buffer to one colour **/
	public void prepare(int w, int h, int color, DrawBuffer buffer) {
		buffer.setClip(0, 0, w, h);
		buffer.setColor(color);
		buffer.fillRect(0, 0, w, h);
	}

	/** a number in [0, n) **/
	public int random(int n) {
		// >>> 1 clears the sign bit, so the result is never negative. n must be above 0.
		return (rnd.nextInt() >>> 1) % n;
	}

	/** big-endian **/
	public int readValue(byte[] data, int off, int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// {1, -2} with n 2 gives 0x01FE = 510. With n 4 and the top bit set, the result is
			// negative.
			value = (value << 8) | (data[off + i] & 255);
		}
		return value;
	}

	/**
	 * Keeps the low n bytes of value, high byte first: the inverse of readValue for values that
	 * fit.
	 */
	public void writeValue(byte[] data, int off, int value, int n) {
		for (int i = n - 1; i >= 0; i--) {
			data[off + i] = (byte) value;
			value >>= 8;
		}
	}

	/** one byte per char **/
	public byte[] encodeString(String s) {
		byte[] data = new byte[s.length()];
		for (int i = 0; i < data.length; i++) {
			// Keeps only the low 8 bits of each char; decodeString reverses this for chars up to
			// 255.
			data[i] = (byte) s.charAt(i);
		}
		return data;
	}

	public String decodeString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; data != null && i < data.length; i++) {
			sb.append((char) (data[i] & 255));
		}
		return sb.toString();
	}

	/**
	 * Reads one resource file into the game, a line an entry:
	 * "sprite N PICTURE FRAMEWIDTH FRAMEHEIGHT FRAMES", "value SPRITE INDEX FRAME VALUE",
	 * "labels COUNT", "label N TEXT" (\n a new line) and "data TABLE NUMBERS...". Other lines are
	 * comments.
	 */
	public void loadResource(String path, int size) {
		// loaded goes true even after a failed read: it means finished, not succeeded.
		loaded = false;
		GameScreen2 g = GameScreen2.getInstance();
		try {
			// A missing file gives a null stream. The exception that follows is caught, and
			// entries loaded before stay.
			InputStream in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				// Lines end at '\n' only, so a '\r' stays in the line's last field.
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end);
				start = end + 1;
				// Label lines split into three fields at most, so the text keeps its spaces:
				// "label 136 Two\nlines" gives "label", "136", "Two\nlines".
				String[] f = fields(line, line.startsWith("label ") ? 3 : 0);
				if (f.length < 2) {
					continue;
				}
				if (f[0].equals("sprite")) {
					g.sprites[Integer.parseInt(f[1])] = new Sprite(GameImage.load(f[2]), Integer.parseInt(f[3]),
							Integer.parseInt(f[4]), Integer.parseInt(f[5]));
				} else if (f[0].equals("value")) {
					g.sprites[Integer.parseInt(f[1])].setValue(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
							Integer.parseInt(f[4]));
				} else if (f[0].equals("labels")) {
					// "labels" replaces every set with empty arrays, so it must come before the
					// file's label lines.
					for (int i = 0; i < g.labelTable.length; i++) {
						g.labelTable[i] = new StringBuffer[Integer.parseInt(f[1])];
					}
				} else if (f[0].equals("label")) {
					for (int i = 0; i < g.labelTable.length; i++) {
						// Every label set gets the same text.
						g.labelTable[i][Integer.parseInt(f[1])] = unescape(f.length > 2 ? f[2] : "");
					}
				} else if (f[0].equals("data")) {
					int k = Integer.parseInt(f[1]);
					// Data lines for one table append: "data 1 1 254" then "data 1 3" gives {1,
					// -2, 3}.
					byte[] old = g.resourceData[k] == null ? new byte[0] : g.resourceData[k];
					byte[] data = new byte[old.length + f.length - 2];
					System.arraycopy(old, 0, data, 0, old.length);
					for (int i = 2; i < f.length; i++) {
						data[old.length + i - 2] = (byte) Integer.parseInt(f[i]);
					}
					g.resourceData[k] = data;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** splits at spaces; with max > 0 the last field keeps the rest of the line **/
	private static String[] fields(String line, int max) {
		// Every field but the last needs a char and a space, so length / 2 + 1 slots always
		// suffice: "a b c" has 5 chars, 3 slots and 3 fields.
		String[] f = new String[line.length() / 2 + 1];
		int n = 0;
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			if (i == line.length()) {
				break;
			}
			// Field max - 1 takes the rest of the line, trailing spaces included.
			int end = (max > 0 && n == max - 1) ? line.length() : line.indexOf(' ', i);
			if (end < 0) {
				end = line.length();
			}
			f[n++] = line.substring(i, end);
			i = end;
		}
		String[] result = new String[n];
		System.arraycopy(f, 0, result, 0, n);
		return result;
	}

	private static StringBuffer unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only "\n" is an escape; any other backslash stays as it is.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb;
	}
}
