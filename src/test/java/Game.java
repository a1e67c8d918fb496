import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, in MicroEmulator's headless launcher, and hands it keys the
 * way the host does: through the display's event queue, which calls the canvas's keyPressed and
 * keyReleased on the thread that also paints. Each start is a new MIDlet with an empty record
 * store.
 */
class Game {

	static final String[] HOST_ARGS = {"--rms", "memory", "--resizableDevice", "128", "128",
			"--appclassloader", "system", "Vampire"};

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Vampire midlet;
	final BloodlineCanvas canvas;
	private final DisplayAccess display;

	private Game(Vampire midlet) {
		this.midlet = midlet;
		this.canvas = midlet.canvas;
		this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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
		hold(keyCode);
		release(keyCode);
	}

	void hold(int keyCode) {
		display.keyPressed(keyCode);
		settle();
	}

	void release(int keyCode) {
		display.keyReleased(keyCode);
		settle();
	}

	/** Waits until the event queue has handled everything posted so far, and the paint asked for. */
	void settle() {
		final CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		canvas.serviceRepaints();
	}

	/** Waits up to the given seconds for the screen, and fails when another one stays. */
	void waitFor(int screen, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (canvas.screenType != screen && System.currentTimeMillis() < end) {
			pause(20);
		}
		assertEquals("screen", screen, canvas.screenType);
	}

	/** Reads one of the canvas's own fields. */
	Object field(String name) {
		try {
			Field field = BloodlineCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
