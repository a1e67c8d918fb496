/*
 * Checks basic movement in a stage: scrolling, the left edge, jumping up and across, ladders,
 * throwing stakes and dips at the bottom of the map. After each move the test reads the player's
 * xPos and yPos and the map offsets scrollX and scrollY. As in walkRight, scrollX is compared
 * modulo 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageTest {

	@Test
	public void rightScrollsTheMapLeftWalksToTheEdgeUpRisesAndThreeJumpsAcross() {
		Game game = Game.startAtMenu().play();
		Sprite player = game.player();
		game.walkRight(8);
		// The first 8 px leave the player at x 16 with the map scrolled by 8, so further walking
		// moves the map.
		assertEquals("the map scrolls under the player", 16, player.xPos);
		assertEquals(8, game.scrollX());

		game.hold(game.key(Canvas.LEFT));
		// Holding left moves the player, not the map, down to x 0, and the player stays there for
		// another 300 ms.
		assertTrue(Game.until(() -> player.xPos == 0, 2));
		Game.pause(300);
		game.release(game.key(Canvas.LEFT));
		assertEquals("walking left stops at the edge", 0, player.xPos);

		int floor = (Integer) game.field("scrollY");
		game.press(game.key(Canvas.UP));
		// A rise of more than 32 px in scrollY with xPos still 0 is a straight jump.
		assertTrue("up rises", Game.until(() -> (Integer) game.field("scrollY") < floor - 32, 2));
		assertTrue("and comes down", Game.until(() -> (Integer) game.field("scrollY") == floor && !game.canvas.inAir, 3));
		assertEquals("straight up", 0, player.xPos);

		game.walkRight(16);
		int scrollX = game.scrollX();
		game.press(Canvas.KEY_NUM3);
		assertTrue("3 jumps", Game.until(() -> (Integer) game.field("scrollY") < floor - 16, 2));
		assertTrue(Game.until(() -> (Integer) game.field("scrollY") == floor && !game.canvas.inAir, 3));
		// Key 3 jumps 52 px right. With scrollX compared modulo 16, a start of 4 expects (4 + 52)
		// % 16 = 8.
		assertEquals("52 px to the right", (scrollX + 52) % 16, game.scrollX());
	}

	@Test
	public void upClimbsALadderAndDownClimbsBack() {
		Game game = Game.startAt(2, 1, false).play();
		int floor = (Integer) game.field("scrollY");
		game.walkRight(80);
		game.hold(game.key(Canvas.UP));
		// The player is in state 6 while climbing up, state 7 while climbing down, and back in
		// state 0 at either end.
		assertEquals("climbing", 6, game.player().state);
		assertTrue(Game.until(() -> game.player().state == 0, 3));
		game.release(game.key(Canvas.UP));
		// The ladder is 64 px high.
		assertEquals("at the top of the ladder", floor - 64, game.field("scrollY"));

		game.hold(game.key(Canvas.DOWN));
		assertEquals(7, game.player().state);
		assertTrue(Game.until(() -> game.player().state == 0, 3));
		game.release(game.key(Canvas.DOWN));
		assertEquals("back on the floor", floor, game.field("scrollY"));
	}

	@Test
	public void fireThrowsAStakeOnlyWhileThereAreStakes() {
		Game game = Game.startAtMenu().play();
		// At the start the player has no stakes, so 5 throws nothing and the state stays 0.
		game.press(Canvas.KEY_NUM5);
		Game.pause(300);
		assertNull("no stakes, no throw", game.sprite(101));
		assertEquals(0, game.player().state);

		game.walkRight(64);
		// A token 64 px in sets shots to 5, and each throw takes one.
		assertEquals("the token gives five", 5, game.field("shots"));
		game.press(game.key(Canvas.FIRE));
		assertTrue(Game.until(() -> game.sprite(101) != null, 2));
		assertEquals(4, game.field("shots"));
		Sprite stake = game.sprite(101);
		int x = stake.xPos;
		Game.pause(300);
		assertTrue("the stake flies right", stake.xPos > x);
	}

	@Test
	public void atTheBottomOfTheMapTheSlopesOfADipMoveThePlayerAndNotTheMap() {
		// Chapter 5, stage 1 starts with scrollY at its lowest value, so slopes move yPos instead.
		Game game = Game.startAt(5, 1, false).play();
		int bottom = (Integer) game.field("scrollY"), y = game.player().yPos;
		game.walkRight(100);
		assertEquals("the map stays in its range", bottom, game.field("scrollY"));
		assertEquals("down into the dip", y + 16, game.player().yPos);
		game.walkRight(120);
		// Out of the dip, yPos plus scrollY equals the starting sum again.
		assertEquals("and out again", y + bottom, game.player().yPos + (Integer) game.field("scrollY"));
	}
}
