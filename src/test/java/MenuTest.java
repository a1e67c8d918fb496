/*
 * Drives the main menu and the screens it opens, using key codes only: cursor wrapping, help
 * texts, reset confirmation, exit credits, and saving and reloading progress. Arrow keys and the
 * digits 2, 8 and 5 are mixed, which shows the digits act as up, down and select. Progress is read
 * from and written to record 1 of the store through Game, as sound, chapter, stage and ending
 * seen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void theCursorWrapsAtBothEndsWithArrowsAndDigits() {
		Game game = Game.startAtMenu();
		game.press(game.key(Canvas.UP));
		// menuSelect counts from 0 over four entries, so up from 0 gives 3.
		assertEquals("up from play wraps to exit game", 3, game.canvas.menuSelect);
		game.press(Canvas.KEY_NUM8);
		assertEquals("down from exit game wraps to play", 0, game.canvas.menuSelect);
		game.press(game.key(Canvas.DOWN));
		// Down then 2 returns to 0, so 2 moves up.
		game.press(Canvas.KEY_NUM2);
		assertEquals(0, game.canvas.menuSelect);
	}

	@Test
	public void helpTextsScrollWithinTheirLinesAndLeadBackToTheMainMenu() {
		Game game = Game.startAtMenu();
		game.press(Canvas.KEY_NUM8);
		game.press(Canvas.KEY_NUM5);
		// Screen 39 is the help menu; its entry at index 1 is the general help.
		game.waitFor(39, 1);
		game.press(game.key(Canvas.DOWN));
		game.press(game.key(Canvas.FIRE));
		game.waitFor(BloodlineCanvas.screen_help, 1);
		assertEquals("general help", 1, game.canvas.menuSelect);
		game.press(game.key(Canvas.UP));
		// firstLine counts from 1 and does not go below it.
		assertEquals("the first line stays at the top", 1, game.field("firstLine"));
		int lastLine = (Integer) game.field("lastLine"), linesPerPage = (Integer) game.field("linesPerPage");
		// Pressing down lastLine times is enough to reach the end. firstLine then stops at
		// lastLine - linesPerPage + 1; for example, 20 lines at 8 per page stop at 13.
		for (int line = 0; line < lastLine; line++) {
			game.press(game.key(Canvas.DOWN));
		}
		assertEquals("the page stops at the last line", lastLine - linesPerPage + 1, game.field("firstLine"));
		game.press(Game.SOFT_LEFT);
		game.waitFor(39, 1);
		game.press(Game.SOFT_LEFT);
		game.waitFor(BloodlineCanvas.screen_menu, 1);
	}

	@Test
	public void resetIsCancelledByTheLeftAndConfirmedByTheRightSoftKey() {
		Game game = Game.startAt(3, 2, false);
		// Two presses of 8 move from play to index 2, which opens the reset confirmation, screen
		// 45.
		game.press(Canvas.KEY_NUM8);
		game.press(Canvas.KEY_NUM8);
		game.press(Canvas.KEY_NUM5);
		game.waitFor(45, 1);
		game.press(Game.SOFT_LEFT);
		game.waitFor(BloodlineCanvas.screen_menu, 1);
		// Cancelling keeps the saved chapter 3.
		assertEquals(3, game.field("chapter"));
		game.press(Canvas.KEY_NUM5);
		game.waitFor(45, 1);
		game.press(Game.SOFT_RIGHT);
		game.waitFor(BloodlineCanvas.screen_menu, 1);
		// Confirming writes chapter 1, stage 1 and leaves the sound byte at 1.
		assertArrayEquals("chapter 1, stage 1 saved", new byte[] {1, 1, 1, 0}, game.record());
	}

	@Test
	public void exitShowsTheCreditsWhichScrollAndTheRightSoftKeyEndsTheGame() {
		Game game = Game.startAtMenu();
		game.press(game.key(Canvas.UP));
		game.press(game.key(Canvas.FIRE));
		game.waitFor(4, 1);
		game.press(game.key(Canvas.DOWN));
		// In the credits, down moves firstLine from 1 to 2.
		assertEquals(2, game.field("firstLine"));
		game.press(game.key(Canvas.UP));
		assertEquals(1, game.field("firstLine"));
		game.press(Game.SOFT_RIGHT);
		// The end of the game shows as the host's current MIDlet no longer being this instance.
		assertTrue(Game.until(() -> MIDletBridge.getCurrentMIDlet() != game.midlet, 2));
		assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void progressIsSavedAtTheMainMenuAndANewStartPlaysFromIt() {
		Game game = Game.startAt(2, 1, false);
		game.play();
		game.hold(game.key(Canvas.RIGHT));
		// Holding right through chapter 2, stage 1 reaches the story of stage 2.
		game.waitFor(43, 20);
		game.release(game.key(Canvas.RIGHT));
		game.press(Game.SOFT_LEFT);
		game.waitFor(BloodlineCanvas.screen_play, 5);
		// The pause menu, screen 21, then its second entry leads to the main menu, where the
		// record is written.
		game.press(Game.SOFT_RIGHT);
		game.waitFor(21, 1);
		game.press(game.key(Canvas.DOWN));
		game.press(game.key(Canvas.FIRE));
		game.waitFor(BloodlineCanvas.screen_menu, 1);
		assertArrayEquals(new byte[] {1, 2, 2, 0}, game.record());

		// A restart keeps the record store, so the new instance loads chapter 2, stage 2.
		Game again = game.restart().toMenu();
		assertEquals(2, again.field("chapter"));
		assertEquals(2, again.field("stage"));
	}

	@Test
	public void aBadSavedChapterOrStageFallsBackToOne() {
		Game game = Game.start();
		// Chapter 6 and stage 0 are out of range; loading falls back to chapter 1, stage 1.
		game.saveRecord(new byte[] {1, 6, 0, 0});
		Game again = game.restart();
		assertEquals(1, again.field("chapter"));
		assertEquals(1, again.field("stage"));
	}
}
