/*
 * Fixes the canvas at 176 by 208 and turns key events into a keyStates bitmask. The mask is built
 * from the GameCanvas direction and fire bits, from number keys 2, 4, 5, 6 and 8, and from bits
 * 8192 and 16384 for the left and right soft keys. The class also keeps soft, clear and star
 * flags, a visibility count, and random and image helpers. Any key release clears every flag and
 * bit at once.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** Base game canvas and input plumbing. */
public class GameScreen extends GameCanvas {

	public Random random;

	/**
	 * hideCount rises on each hide and falls on each show; initGraphics sets it to 0.
	 */
	public boolean hidden = false;
	public Graphics graphics;
	public int hideCount;

	public int keyStates = 0;

	public boolean leftSoftPressed;
	public boolean rightSoftPressed;
	public boolean clearPressed;
	public boolean starPressed;
	public boolean leftSoftHeld;
	public boolean rightSoftHeld;
	public boolean keyRepeat;
	public boolean keyHeld;

	/**
	 * Default codes for the soft, clear and direction keys; they are public so they can be
	 * changed.
	 */
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	public int clearKey = -8;
	public int starKey = Canvas.KEY_STAR;
	public int leftKey = -3;
	public int rightKey = -4;
	public int upKey = -1;
	public int downKey = -2;
	public int fireKey = -5;

	public GameScreen() {
		super(false);
		random = new Random(System.currentTimeMillis());
	}

	public final void initGraphics() {
		setFullScreenMode(true);
		try {
			Thread.sleep(500);
		} catch (Throwable e) {
		}
		graphics = getGraphics();
		repaint();

		graphics.setClip(0, 0, 176, 208);
		repaint();

		hideCount = 0;
	}

	public int getKeyStates() {
		return keyStates;
	}

	/**
	 * Flags are reassigned on every press, so pressing another key clears the soft-key flags,
	 * while direction bits keep accumulating until a release.
	 */
	public void keyPressed(int keyCode) {
		leftSoftPressed = keyCode == leftSoftKey;
		rightSoftPressed = keyCode == rightSoftKey;
		clearPressed = keyCode == clearKey;
		starPressed = keyCode == starKey;
		leftSoftHeld = leftSoftPressed;
		rightSoftHeld = rightSoftPressed;

		try {
			if (keyCode == leftKey) {
				keyStates |= LEFT_PRESSED;
			}

			if (keyCode == rightKey) {
				keyStates |= RIGHT_PRESSED;
			}

			if (keyCode == upKey) {
				keyStates |= UP_PRESSED;
			}

			if (keyCode == downKey) {
				keyStates |= DOWN_PRESSED;
			}

			if (keyCode == fireKey) {
				keyStates |= FIRE_PRESSED;
			}
		} catch (Exception e) {
		}

		if (keyCode == Canvas.KEY_NUM4) {
			keyStates |= LEFT_PRESSED;
		}

		if (keyCode == Canvas.KEY_NUM6) {
			keyStates |= RIGHT_PRESSED;
		}

		if (keyCode == Canvas.KEY_NUM2) {
			keyStates |= UP_PRESSED;
		}

		if (keyCode == Canvas.KEY_NUM8) {
			keyStates |= DOWN_PRESSED;
		}

		if (keyCode == Canvas.KEY_NUM5) {
			keyStates |= FIRE_PRESSED;
		}

		if (leftSoftHeld) {
			keyStates |= 8192;
		}

		if (rightSoftHeld) {
			keyStates |= 16384;
		}
	}

	public void keyReleased(int keyCode) {
		leftSoftPressed = false;
		rightSoftPressed = false;
		clearPressed = false;
		starPressed = false;
		leftSoftHeld = false;
		rightSoftHeld = false;

		keyStates = 0;
	}

	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 208;
	}

	public void showNotify() {
		hidden = false;
		--hideCount;
	}

	public void hideNotify() {
		hidden = true;
		++hideCount;
	}

	/** Blocks until a key is held (pressed == true) or until all keys are released. */
	public final void clearKeys(boolean pressed) {
		int states;
		boolean done;
		do {
			states = getKeyStates();

			if ((leftSoftPressed) || (rightSoftPressed) || (clearPressed) || (starPressed)) {
				states = 1;
			}

			try {
				Thread.sleep(10);
			} catch (Throwable e) {
			}

			done = (pressed) && (states != 0);

			if (!pressed && states == 0) {
				done = true;
			}
		} while (!done);

	}

	public static void pauseBriefly() {
		try {
			Thread.sleep(10);
		} catch (Throwable e) {
		}
	}

	/**
	 * Returns the absolute remainder: 0 to bound - 1 for a positive bound, and 0 when bound is 0.
	 * Example: nextInt -7 with bound 5 gives -2, which is returned as 2.
	 */
	public final int nextRandom(int bound) {
		int value = 0;
		if (bound != 0) {
			value = random.nextInt() % bound;
		}

		if (value < 0) {
			value = -value;
		}

		return value;
	}

	/**
	 * A failed load returns a 1x1 image instead of throwing; gc runs after each load.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Throwable e) {
			image = Image.createImage(1, 1);
		}

		System.gc();
		return image;
	}
}
