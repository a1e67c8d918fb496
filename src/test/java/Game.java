import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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

	/** Starts the game; further host arguments go before the MIDlet's class name. */
	static Game start(String... moreHostArgs) {
		String[] args = new String[HOST_ARGS.length + moreHostArgs.length];
		System.arraycopy(HOST_ARGS, 0, args, 0, HOST_ARGS.length - 1);
		System.arraycopy(moreHostArgs, 0, args, HOST_ARGS.length - 1, moreHostArgs.length);
		args[args.length - 1] = HOST_ARGS[HOST_ARGS.length - 1];
		Headless.main(args);
		return new Game((Vampire) MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and skips the splash and the title with a key each. */
	static Game startAtMenu() {
		return start().toMenu();
	}

	/**
	 * Starts the game, leaves the given progress in its record store the way the game saves it
	 * (sound, chapter, stage, ending seen) and has the host start the game anew, at the main menu.
	 */
	static Game startAt(int chapter, int stage, boolean endingSeen) {
		Game first = start();
		first.saveRecord(new byte[] {1, (byte) chapter, (byte) stage, (byte) (endingSeen ? 1 : 0)});
		return first.restart().toMenu();
	}

	/** The host starts a new instance of the MIDlet; the record store stays. */
	Game restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Game((Vampire) MIDletBridge.getCurrentMIDlet());
	}

	Game toMenu() {
		waitFor(BloodlineCanvas.screen_ngame, 5);
		press(Canvas.KEY_NUM1);
		waitFor(BloodlineCanvas.screen_intro, 2);
		press(Canvas.KEY_NUM1);
		waitFor(BloodlineCanvas.screen_menu, 2);
		return this;
	}

	/** Chooses play on the main menu, skips the story and waits for the stage. */
	Game play() {
		press(key(Canvas.FIRE));
		waitFor(43, 1);
		press(SOFT_LEFT);
		waitFor(BloodlineCanvas.screen_play, 5);
		return this;
	}

	byte[] record() {
		try {
			RecordStore store = RecordStore.openRecordStore("r", false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void saveRecord(byte[] record) {
		try {
			RecordStore store = RecordStore.openRecordStore("r", true);
			store.setRecord(1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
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

	/**
	 * Waits until the event queue has handled everything posted so far, and the paint asked for;
	 * a queue that no longer runs, once the game has ended, is waited for two seconds.
	 */
	void settle() {
		final CountDownLatch done = new CountDownLatch(1);
		midlet.display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (done.await(2, TimeUnit.SECONDS)) {
				canvas.serviceRepaints();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to the given seconds for the screen, and fails when another one stays. */
	void waitFor(int screen, int seconds) {
		until(() -> canvas.screenType == screen, seconds);
		assertEquals("screen", screen, canvas.screenType);
	}

	/** Waits up to the given seconds for the condition, and tells whether it came. */
	static boolean until(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(5);
		}
		return true;
	}

	/** Holds right until the player has gone the given pixels through the stage. */
	void walkRight(int pixels) {
		hold(key(Canvas.RIGHT));
		int gone = 0, scrollX = scrollX(), x = player().xPos;
		long end = System.currentTimeMillis() + 30000;
		while (gone < pixels && System.currentTimeMillis() < end) {
			pause(2);
			int nowScrollX = scrollX(), nowX = player().xPos;
			gone += (nowScrollX - scrollX + 16) % 16 + nowX - x;
			scrollX = nowScrollX;
			x = nowX;
		}
		release(key(Canvas.RIGHT));
		assertTrue("walked " + gone + " of " + pixels + " px", gone >= pixels);
	}

	int scrollX() {
		return ((Integer) field("scrollX")).intValue();
	}

	Sprite player() {
		return (Sprite) field("player");
	}

	/** The first sprite of the given type on the stage, or null. */
	Sprite sprite(int type) {
		Object[] sprites = ((GraphicObjectManager) field("spriteManager")).spriteVector.toArray();
		for (int n = 0; n < sprites.length; n++) {
			if (((Sprite) sprites[n]).type == type) {
				return (Sprite) sprites[n];
			}
		}
		return null;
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
