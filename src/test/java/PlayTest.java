/*
 * Follows a new game from the main menu through the story screen, 43, into chapter 1, stage 1, and
 * out of its exit into the story of stage 2. The second test paints the story after its last page,
 * as a host may, and the game must still go on to the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

	@Test
	public void playLeadsThroughTheStoryToAStageWhoseExitLeadsToTheNextStory() {
		Game game = Game.startAtMenu();
		game.press(game.key(Canvas.FIRE));
		game.waitFor(43, 1);
		// At most ten pages, with the right soft key advancing one page each time.
		for (int page = 0; page < 10 && game.canvas.screenType == 43; page++) {
			game.press(Game.SOFT_RIGHT);
		}
		game.waitFor(BloodlineCanvas.screen_play, 5);
		Sprite player = (Sprite) game.field("player");
		int standing = player.yPos;
		Game.pause(500);
		assertEquals("stands on the floor", standing, player.yPos);
		assertFalse(game.canvas.inAir);

		game.hold(game.key(Canvas.RIGHT));
		game.waitFor(43, 20);
		game.release(game.key(Canvas.RIGHT));
		assertEquals(1, game.field("chapter"));
		assertEquals(2, game.field("stage"));
	}

	@Test
	public void theHostMayRepaintTheStoryAfterItsLastPage() {
		Game game = Game.startAtMenu();
		game.press(game.key(Canvas.FIRE));
		game.waitFor(43, 1);
		// The last page is passed when pageIndex reaches the page count of Strings.cutString[0].
		while ((Integer) game.field("pageIndex") < Strings.cutString[0].length) {
			game.press(Game.SOFT_RIGHT);
		}
		game.canvas.paint(Image.createImage(128, 128).getGraphics());
		game.press(Game.SOFT_RIGHT);
		game.waitFor(BloodlineCanvas.screen_play, 5);
	}
}
