/*
 * Exercises enemies in several stages: the hunter's shot and close blow, stakes and bites against
 * it, the flyer's approach, contact damage from the hound and the wraith, and draining and deadly
 * floors. Each test places the player by walking right, then polls sprite fields until the
 * expected change appears. The seconds given are upper bounds, not exact timings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemiesTest {

	@Test
	public void aHunterShootsThenFightsAtCloseRangeAndABiteKillsItAndHeals() {
		Game game = Game.startAtMenu().play();
		Sprite player = game.player();
		// Walks four pixels per poll until a sprite of type 100, the hunter's shot, appears.
		assertTrue("it shoots on sight", Game.until(() -> {
			game.walkRight(4);
			return game.sprite(100) != null;
		}, 10));
		Sprite hunter = game.sprite(10);
		// Stops 28 px short of the hunter, which the test expects to bring on the close-range
		// attack, type 500.
		game.walkRight(hunter.xPos - game.player().xPos - 28);
		assertTrue("a close range attack", Game.until(() -> game.sprite(500) != null, 5));
		assertTrue("that hurts", Game.until(() -> player.health < 80, 2));
		int hurt = player.health;
		// Bites only once the hunter is reloading and no blow is on screen.
		assertTrue(Game.until(() -> hunter.refireTime > 0 && game.sprite(500) == null, 3));
		game.press(game.key(Canvas.FIRE));
		assertTrue("biting", Game.until(() -> player.state == 16, 1));
		assertTrue("the bitten hunter dies", Game.until(() -> hunter.state == 9, 3));
		assertTrue("and the bite heals", player.health > hurt);
		assertEquals("a bite spends no stake", 5, game.field("shots"));
	}

	@Test
	public void stakesHitAHunterTwiceToKillIt() {
		Game game = Game.startAtMenu().play();
		game.walkRight(120);
		Sprite hunter = game.sprite(10);
		// At most five throws. Each waits for the stake to appear, then to vanish with the
		// player's refire back at zero, so throws never overlap.
		for (int throwing = 0; throwing < 5 && hunter.state != 9; throwing++) {
			game.press(Canvas.KEY_NUM5);
			Game.until(() -> game.sprite(101) != null, 1);
			Game.until(() -> game.sprite(101) == null && game.player().refireTime == 0, 3);
		}
		assertEquals(9, hunter.state);
		assertTrue("two stakes of five health each", hunter.health <= 0);
	}

	@Test
	public void theFlyerComesAtThePlayerAndTheHoundHurtsOnContact() {
		Game game = Game.startAt(1, 2, false).play();
		game.walkRight(60);
		Sprite flyer = game.sprite(11);
		// Stops 44 px before the flyer: 16 plus the same 28 used for the hunter.
		game.walkRight(flyer.xPos - 16 - 28);
		assertTrue(Game.until(() -> flyer.state == 2, 2));
		int x = flyer.xPos;
		assertTrue("flies left at the player", Game.until(() -> flyer.xPos < x - 8, 2));
		assertEquals(100, game.player().health);

		game.walkRight(60);
		assertTrue("the hound bites", Game.until(() -> game.player().health <= 90, 8));
		// Hound damage comes in tens: one bite leaves 90, two leave 80.
		assertEquals(0, game.player().health % 10);
	}

	@Test
	public void theWraithHurtsOnContact() {
		Game game = Game.startAt(2, 1, false).play();
		game.walkRight(240);
		assertTrue(Game.until(() -> game.player().health < 100, 8));
		// Wraith damage comes in fives, for example 100 down to 95 or 90.
		assertEquals(0, (100 - game.player().health) % 5);
	}

	@Test
	public void drainingFloorTakesFourEachTickAndADeadlyOneKillsUntilTheCountdownEnds() {
		Game game = Game.startAt(3, 1, false).play();
		Sprite player = game.player();
		game.hold(game.key(Canvas.RIGHT));
		assertTrue(Game.until(() -> player.health < 100, 8));
		// Floor damage comes in steps of four, for example 100, 96, 92.
		assertEquals(0, (100 - player.health) % 4);
		assertTrue("dying", Game.until(() -> player.state == 9, 8));
		// Health is still above zero when the player starts dying, so the deadly floor kills by
		// itself rather than by draining.
		assertTrue(player.health > 0);
		game.waitFor(31, 5);
		// With no key pressed, the continue countdown ends on screen 1, the main menu.
		assertTrue("the continue countdown ends at the main menu", Game.until(() -> game.canvas.screenType == 1, 12));
	}
}
