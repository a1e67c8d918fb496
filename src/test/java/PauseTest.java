/*
 * Checks pausing a stage with the right soft key and with the host's pauseApp. The pause menu,
 * screen 21, leads back to the stage with scroll and health unchanged, or to the main menu. A host
 * pause and resume outside a stage leaves the current screen as it was.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void theRightSoftKeyPausesAndHelpLeadsBackToThePauseMenuThenPlayResumes() {
		Game game = Game.startAtMenu().play();
		game.walkRight(32);
		Sprite player = game.player();
		int scrollX = game.scrollX(), health = player.health;
		game.press(Game.SOFT_RIGHT);
		game.waitFor(21, 1);
		// Half a second with scrollX unchanged shows the stage no longer moves while paused.
		Game.pause(500);
		assertEquals("play stops", scrollX, game.scrollX());
		game.press(game.key(Canvas.FIRE));
		game.waitFor(39, 1);
		game.press(Game.SOFT_LEFT);
		game.waitFor(21, 1);
		game.press(Game.SOFT_LEFT);
		game.waitFor(BloodlineCanvas.screen_play, 1);
		assertEquals(scrollX, game.scrollX());
		assertEquals(health, game.player().health);
		game.walkRight(16);
	}

	@Test
	public void theHostsPauseShowsThePauseMenuWithItsTwoItemsInAStageOnly() throws Exception {
		Game game = Game.startAtMenu().play();
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		game.waitFor(21, 1);
		game.press(game.key(Canvas.UP));
		// The pause menu has two items, so up from index 0 wraps to 1.
		assertEquals("up from help wraps to main menu", 1, game.canvas.menuSelect);
		game.press(game.key(Canvas.FIRE));
		game.waitFor(BloodlineCanvas.screen_menu, 1);

		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		game.settle();
		assertEquals("the main menu stays", BloodlineCanvas.screen_menu, game.canvas.screenType);
		game.play();
	}
}
