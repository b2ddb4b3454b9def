package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames of one size, with values per frame, and the clip regions that every
 * draw is limited to.
 */
public class Sprite {

	/** per region: x, y, width, height, right, bottom **/
	public static int[][] clipBounds = new int[0][6];

	public int width, height;

	public GameImage[] frames;

	/** per frame values by index: 3 x offset, 5 y offset, 6 width or advance, 7 height **/
	private int[][] values = new int[8][];

	private int frame;

	/** 1 draws the next draw greyed **/
	private int effect;

	/** cuts the picture into count frames of w by h, row by row **/
	public Sprite(GameImage picture, int w, int h, int count) {
		width = w;
		height = h;
		frames = new GameImage[count];
		// Frames run row by row. A 64-wide picture with w 16 has 4 per row, so frame 5 is cut at
		// (16, 16). A picture narrower than w makes perRow 0, and the division throws.
		int perRow = picture.getWidth() / w;
		for (int i = 0; i < values.length; i++) {
			values[i] = new int[count];
		}
		for (int i = 0; i < count; i++) {
			frames[i] = new GameImage(Image.createImage(picture.image, (i % perRow) * w, (i / perRow) * h, w, h, 0));
			// Advance and height default to the frame size; "value" lines change them.
			values[6][i] = w;
			values[7][i] = h;
		}
	}

	public static void setMode(int regions) {
		// Drops every region set before.
		clipBounds = new int[regions][6];
	}

	public static void setClip(int r, int x, int y, int w, int h) {
		int[] b = clipBounds[r];
		b[0] = x;
		b[1] = y;
		b[2] = w;
		b[3] = h;
		// Right and bottom are kept too: a region at (10, 20) sized 30 by 40 has right 40 and
		// bottom 60.
		b[4] = x + w;
		b[5] = y + h;
	}

	/** limits the buffer to region r, or lifts the limit for -1 **/
	public static void setMode(DrawBuffer g, int r) {
		if (r < 0) {
			// A clip of 0x7FFF each way covers the whole screen.
			g.setClip(0, 0, 0x7FFF, 0x7FFF);
		} else {
			g.setClip(clipBounds[r][0], clipBounds[r][1], clipBounds[r][2], clipBounds[r][3]);
		}
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int f) {
		frame = wrap(f);
	}

	public int getCount() {
		return frames.length;
	}

	public int getMetric(int index, int f) {
		// An index past the 8 rows gives 0; f wraps into range.
		return index < values.length ? values[index][wrap(f)] : 0;
	}

	public void setValue(int index, int f, int value) {
		values[index][wrap(f)] = value;
	}

	/** the frame step frames from f: forwards it wraps to 0, backwards from 0 it gives the count **/
	public int advance(int f, int step) {
		// A step past the end gives 0 rather than wrapping: with 4 frames, advance(2, 5) is 0 and
		// advance(0, -1) is 4. reset wraps that 4 to frame 0.
		f += step;
		if (f >= frames.length) {
			return 0;
		}
		return f < 0 ? frames.length : f;
	}

	/** steps the sprite's own frame **/
	public void reset(int step) {
		frame = wrap(advance(frame, step));
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}

	/** a moving frame value (bit 8) becomes the sprite's next frame **/
	public int resolveFrame(int value, int step) {
		// value is not read; only the sprite's own frame moves.
		reset(step);
		return frame;
	}

	public void draw(DrawBuffer g, int x, int y, int r) {
		draw(g, x, y, frame, 0, r);
	}

	public void draw(DrawBuffer g, int x, int y, int f, int r) {
		draw(g, x, y, f, 0, r);
	}

	/** draws frame f with a MIDP transform, its offsets added, inside region r **/
	public void draw(DrawBuffer g, int x, int y, int f, int transform, int r) {
		f = wrap(f);
		Image image = frames[f].image;
		// The grey lasts one draw only. 0xFF306090 averages (48 + 96 + 144) / 3 = 96, giving
		// 0xFF606060, with alpha kept.
		if (effect == 1) {
			effect = 0;
			int[] rgb = new int[width * height];
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			for (int i = 0; i < rgb.length; i++) {
				int p = rgb[i];
				int grey = (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3;
				rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
			}
			// true keeps the alpha of each pixel.
			image = Image.createRGBImage(rgb, width, height, true);
		}
		setMode(g, r);
		g.graphics.drawRegion(image, 0, 0, width, height, transform, x + values[3][f], y + values[5][f], Graphics.TOP | Graphics.LEFT);
	}

	private int wrap(int f) {
		// Java's % keeps the sign, so with 4 frames -1 wraps to 3.
		f %= frames.length;
		return f < 0 ? f + frames.length : f;
	}
}
