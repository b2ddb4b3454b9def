package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A picture: loaded from the suite, cut from another or made blank to draw on.
 */
public class GameImage {

	public Image image;

	public GameImage(Image image) {
		this.image = image;
	}

	/**
	 * Throws when the picture is missing; callers catch.
	 */
	public static GameImage load(String path) throws IOException {
		return new GameImage(Image.createImage(path));
	}

	/**
	 * A blank image is mutable, and only a mutable image can be drawn on through getGraphics.
	 */
	public static GameImage create(int w, int h) {
		return new GameImage(Image.createImage(w, h));
	}

	/**
	 * Each call wraps a fresh Graphics. MIDP throws for an image loaded from the suite, because it
	 * is immutable.
	 */
	public DrawBuffer getGraphics() {
		DrawBuffer buffer = new DrawBuffer();
		buffer.attach(image.getGraphics());
		return buffer;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
