import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, in MicroEmulator's headless launcher, and drives it through
 * the canvas's key handlers. Each start is a new MIDlet with an empty record store.
 */
class Game {

	static final String[] HOST_ARGS = {"--rms", "memory", "--resizableDevice", "128", "128",
			"--appclassloader", "system", "Vampire"};

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Vampire midlet;
	final BloodlineCanvas canvas;

	private Game(Vampire midlet) {
		this.midlet = midlet;
		this.canvas = midlet.canvas;
	}

	static Game start() {
		Headless.main(HOST_ARGS);
		return new Game((Vampire) MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and skips the splash and the title with a key each. */
	static Game startAtMenu() {
		Game game = start();
		game.waitFor(BloodlineCanvas.screen_ngame, 5);
		game.press(Canvas.KEY_NUM1);
		game.waitFor(BloodlineCanvas.screen_intro, 2);
		game.press(Canvas.KEY_NUM1);
		game.waitFor(BloodlineCanvas.screen_menu, 2);
		return game;
	}

	int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		pause(150);
	}

	/** Waits up to the given seconds for the screen, and fails when another one stays. */
	void waitFor(int screen, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (canvas.screenType != screen && System.currentTimeMillis() < end) {
			pause(20);
		}
		assertEquals("screen", screen, canvas.screenType);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
