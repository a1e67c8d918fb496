/*
 * Checks the two ways into the continue screen, 31. A fall with health left lets the right soft
 * key replay the same stage at full health with scroll 0. Death at zero health lets the left soft
 * key return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void aFallBelowTheScreenOffersAContinueAndTheRightSoftKeyReplaysTheStage() {
		Game game = Game.startAt(5, 2, false).play();
		game.hold(game.key(Canvas.RIGHT));
		game.waitFor(31, 10);
		game.release(game.key(Canvas.RIGHT));
		assertTrue("it fell", game.player().health > 0);
		game.press(Game.SOFT_RIGHT);
		game.waitFor(BloodlineCanvas.screen_play, 5);
		assertEquals(5, game.field("chapter"));
		assertEquals(2, game.field("stage"));
		assertEquals(100, game.player().health);
		assertEquals(0, game.scrollX());
	}

	@Test
	public void healthAtZeroOffersAContinueAndTheLeftSoftKeyGoesToTheMainMenu() {
		Game game = Game.startAtMenu().play();
		game.walkRight(176);
		assertTrue("dies", Game.until(() -> game.player().state == 9, 30));
		assertTrue(game.player().health <= 0);
		game.waitFor(31, 5);
		game.press(Game.SOFT_LEFT);
		game.waitFor(BloodlineCanvas.screen_menu, 1);
	}
}
