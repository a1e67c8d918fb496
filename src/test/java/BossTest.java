/*
 * Drives whole boss fights through the emulated host. Each test starts from a saved chapter and
 * stage, walks right until the arena locks, then checks what the boss does and where beating it
 * leads. The fight loop polls the boss and player sprites. On each step it bites, walks towards
 * the boss for a tenth of a second, or waits briefly. The boss states it passes through collect in
 * a shared set, which the first test reads afterwards. JUnit 4 makes a new instance per test
 * method, so that set starts empty for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BossTest {

	/** The boss's states seen while fighting. */
	private final Set<Integer> seen = new HashSet<Integer>();

	/** Walks right until the boss comes on screen and locks the arena. */
	private static void enterArena(Game game) {
		game.hold(game.key(Canvas.RIGHT));
		// scrollLocked is read by reflection on each 5 ms poll, for up to ten seconds of walking.
		assertTrue("the arena locks", Game.until(() -> (Boolean) game.field("scrollLocked"), 10));
		game.release(game.key(Canvas.RIGHT));
	}

	private static boolean attacking(Game game) {
		// These are the sprite types the test counts as an attack in progress; any one of them on
		// the stage is enough.
		for (int kind : new int[] {100, 102, 400, 500, 501, 600, 601}) {
			if (game.sprite(kind) != null) {
				return true;
			}
		}
		return false;
	}

	/** Fights the boss of the stage with bites until it is beaten. */
	private Sprite fight(Game game, int type) {
		Sprite boss = game.sprite(type);
		// The fight is capped at ninety seconds. The loop also stops when the player reaches state
		// 9, and the assertion below then fails.
		long end = System.currentTimeMillis() + 90000;
		while (boss.state != 9 && game.player().state != 9 && System.currentTimeMillis() < end) {
			step(game, boss);
		}
		assertEquals("beaten", 9, boss.state);
		return boss;
	}

	/** Bites the boss when it stands within reach, steps towards it otherwise. */
	private void step(Game game, Sprite boss) {
		Sprite player = game.player();
		seen.add(boss.state);
		int distance = boss.xPos - player.xPos;
		// The boss can be bitten in state 0, or in state 19 or 20 once its refireTime is above 16.
		// Because && binds tighter than ||, the refire check applies only to states 19 and 20.
		boolean biteable = boss.state == 0 || (boss.state == 19 || boss.state == 20) && boss.refireTime > 16;
		// A bite also needs the boss under 32 px away on either side, and an idle, grounded player
		// with no refire pending; for example, a distance of -20 qualifies and 40 does not.
		if (biteable && Math.abs(distance) < 32 && player.state == 0 && player.refireTime == 0 && !game.canvas.inAir) {
			game.press(Canvas.KEY_NUM5);
			// Waits up to a second for the player to leave state 3, ignoring the result, so the
			// next step sees the bite's outcome.
			Game.until(() -> player.state != 3, 1);
		} else if (Math.abs(distance) >= 24 && player.state == 0) {
			int walk = game.key(distance > 0 ? Canvas.RIGHT : Canvas.LEFT);
			game.hold(walk);
			Game.pause(100);
			game.release(walk);
		} else {
			Game.pause(20);
		}
	}

	@Test
	public void theBossFightsBackOnlyBitesHurtItAndOnceBeatenItLeavesForTheNextStory() {
		// The saved progress is chapter 1, stage 3, ending not seen.
		Game game = Game.startAt(1, 3, false).play();
		enterArena(game);
		assertTrue("shoots, strikes or rains stakes", Game.until(() -> attacking(game), 30));
		Sprite boss = fight(game, 14);
		assertTrue("it walks", seen.contains(1) || seen.contains(2));
		// Once beaten, the boss must move off to 8 px past the right edge within five seconds.
		assertTrue(Game.until(() -> boss.xPos >= game.canvas.gameWidth + 8, 5));
		game.waitFor(43, 3);
		// Beating the first boss leads to the story of chapter 2, stage 1.
		assertEquals(2, game.field("chapter"));
		assertEquals(1, game.field("stage"));
	}

	@Test
	public void stakesDoNotHurtTheBoss() {
		Game game = Game.startAt(2, 3, false).play();
		enterArena(game);
		// On entering this arena the player carries five stakes.
		assertEquals(5, game.field("shots"));
		Sprite boss = game.sprite(15), player = game.player();
		// Waits until the boss is idle and more than 32 px to the right, so the thrown stake must
		// travel through it.
		assertTrue(Game.until(() -> boss.xPos > player.xPos + 32 && boss.state == 0, 20));
		game.press(Canvas.KEY_NUM5);
		assertTrue(Game.until(() -> game.sprite(101) != null, 1));
		Sprite stake = game.sprite(101);
		assertTrue("the stake passes the boss", Game.until(() -> stake.xPos > boss.xPos + 16, 2));
		assertEquals(100, boss.health);
	}

	@Test
	public void theLastBossThrowsGrenadesFallsWhenBeatenAndTheEndingLeadsToChapterOne() {
		Game game = Game.startAt(5, 3, false).play();
		enterArena(game);
		long end = System.currentTimeMillis() + 90000;
		// While waiting for the first grenade, type 700, each death is answered by choosing
		// continue with the right soft key and walking into the arena again.
		while (game.sprite(700) == null && System.currentTimeMillis() < end) {
			if (game.player().state == 9) {
				game.waitFor(31, 5);
				game.press(Game.SOFT_RIGHT);
				game.waitFor(BloodlineCanvas.screen_play, 5);
				enterArena(game);
			}
			Game.pause(20);
		}
		assertTrue("a grenade", game.sprite(700) != null);
		Sprite boss = game.sprite(18);
		// Health is cut to 20 so the bite fight ends well inside its ninety seconds.
		boss.health = 20;
		fight(game, 18);
		int y = boss.yPos;
		assertTrue("falls", Game.until(() -> boss.yPos > y + 16, 2));
		game.waitFor(43, 5);
		assertEquals("the ending", 6, game.field("chapter"));
		// At most twelve rounds of both soft keys; the loop ends as soon as the story screen, 43,
		// is left.
		for (int page = 0; page < 12 && game.canvas.screenType == 43; page++) {
			game.press(Game.SOFT_LEFT);
			game.press(Game.SOFT_RIGHT);
		}
		game.waitFor(BloodlineCanvas.screen_menu, 2);
		// The record bytes are sound, chapter, stage and ending seen.
		assertArrayEquals("chapter 1 and the ending seen", new byte[] {1, 1, 1, 1}, game.record());
	}
}
