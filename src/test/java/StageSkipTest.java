/*
 * Checks that the 0 key skips a stage only once the ending has been seen, or when the cheat
 * property is loaded from a JAD file. With the cheat, star sets every sprite dying and pound gives
 * the bat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageSkipTest {

	@Test
	public void zeroSkipsNoStageBeforeTheEndingHasBeenSeen() {
		Game game = Game.startAtMenu().play();
		game.press(Canvas.KEY_NUM0);
		// After 300 ms the game must still be playing stage 1.
		Game.pause(300);
		assertEquals(BloodlineCanvas.screen_play, game.canvas.screenType);
		assertEquals(1, game.field("stage"));
	}

	@Test
	public void zeroSkipsToTheNextStageOnceTheEndingHasBeenSeen() {
		// From chapter 4, stage 3, the skip leads to the story of chapter 5, stage 1.
		Game game = Game.startAt(4, 3, true).play();
		game.press(Canvas.KEY_NUM0);
		game.waitFor(43, 1);
		assertEquals(5, game.field("chapter"));
		assertEquals(1, game.field("stage"));
	}

	@Test
	public void withTheCheatPropertyZeroSkipsStarDownsEveryoneAndPoundGivesTheBat() throws Exception {
		String jad = new File(StageSkipTest.class.getResource("/cheat.jad").toURI()).getPath();
		// Game.start puts --propertiesjad and the file path before the MIDlet's class name.
		Game game = Game.start("--propertiesjad", jad).toMenu().play();
		game.walkRight(120);
		Sprite hunter = game.sprite(10);
		game.press(Canvas.KEY_STAR);
		assertEquals("every sprite dying", 9, hunter.state);
		game.press(Canvas.KEY_POUND);
		assertTrue(game.canvas.batMode);
		game.press(Canvas.KEY_NUM0);
		game.waitFor(43, 1);
		assertEquals(2, game.field("stage"));
	}
}
