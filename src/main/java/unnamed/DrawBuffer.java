/*
 * Wraps one MIDP Graphics so game code draws through a single object, whether the target is the
 * canvas or an off-screen GameImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing target of a frame: the screen's Graphics or that of an off-screen GameImage.
 */
public class DrawBuffer {

	public static final int ANCHOR_TOP = Graphics.TOP;

	public static final int ANCHOR_LEFT = Graphics.LEFT;

	/**
	 * Set by attach; until then every method here throws a NullPointerException. Sprite.draw
	 * reaches past the wrapper to call drawRegion on it directly.
	 */
	public Graphics graphics;

	public void attach(Graphics graphics) {
		this.graphics = graphics;
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public void setColor(int color) {
		graphics.setColor(color);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public void drawImage(GameImage image, int x, int y, int anchor) {
		graphics.drawImage(image.image, x, y, anchor);
	}
}
