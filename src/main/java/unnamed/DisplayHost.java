package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: hands its Graphics to the game and turns keys and touches into
 * InputHandler bits. While the game is hidden or paused it is busy and shows overlay 1.
 */
public class DisplayHost extends Canvas {

	/** non-zero while the game waits for a key to go on **/
	public int busy;

	/** 0 none, 1 or 2 shows overlayImage or overlayImage2 **/
	public int overlayMode;

	public GameImage overlayImage, overlayImage2;

	private static DisplayHost instance;

	private DisplayHost() {
		setFullScreenMode(true);
		try {
			// A missing picture leaves overlayImage null, and the canvas is still built.
			overlayImage = GameImage.load("/t.png");
		} catch (Exception e) {
		}
	}

	public static DisplayHost getInstance() {
		if (instance == null) {
			instance = new DisplayHost();
		}
		return instance;
	}

	protected void paint(Graphics g) {
		GameScreen2.getInstance().paint(g);
	}

	/** -1 asks the canvas for its size **/
	public void sizeChanged(int w, int h) {
		GameBase game = GameScreen2.getInstance();
		// sizeChanged(-1, -1) lets the game ask for the canvas's own size.
		if (w == -1) {
			w = getWidth();
			h = getHeight();
		}
		game.screenWidth = w;
		game.screenHeight = h;
		game.sizeReady = true;
		game.needsLayout = true;
	}

	/** repaints now **/
	public void refresh() {
		repaint();
		// serviceRepaints blocks until paint has run, so the frame is on screen when refresh
		// returns.
		serviceRepaints();
	}

	public void setBusy() {
		busy = 1;
		overlayMode = 1;
	}

	protected void hideNotify() {
		setBusy();
	}

	/**
	 * 1 up, 2 down, 4 left, 8 right, 0x10 << n for key n, 0x4000 star, 0x8000 pound, 0x10000 fire,
	 * 0x20000 and 0x40000 the left and right soft keys. Any key but the right soft key and pound
	 * ends a busy spell; those two end the game.
	 */
	protected void keyPressed(int keyCode) {
		int bits = 0;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			bits = 0x10 << (keyCode - KEY_NUM0);
		} else if (keyCode == KEY_STAR) {
			bits = 0x4000;
		} else if (keyCode == KEY_POUND) {
			bits = 0x8000;
		} else if (keyCode == -6) {
			bits = 0x20000;
		} else if (keyCode == -7) {
			bits = 0x40000;
		} else {
			try {
				// getGameAction throws for a code that is no key; the catch leaves bits 0.
				switch (getGameAction(keyCode)) {
				case UP:
					bits = 1;
					break;
				case DOWN:
					bits = 2;
					break;
				case LEFT:
					bits = 4;
					break;
				case RIGHT:
					bits = 8;
					break;
				case FIRE:
					bits = 0x10000;
					break;
				}
			} catch (Exception e) {
			}
		}
		// OR-ing keeps every press made between two polls; poll clears them.
		InputHandler.getInstance().pressedKeys |= bits;
		// 0x48000 is pound (0x8000) and the right soft key (0x40000). Any other key, even one that
		// maps to no bit, ends the busy spell.
		if (busy != 0 && (bits & 0x48000) == 0) {
			busy = 0;
			overlayMode = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		InputHandler.getInstance().touchState = 1;
	}

	protected void pointerReleased(int x, int y) {
		InputHandler.getInstance().touchState = 0;
	}
}
