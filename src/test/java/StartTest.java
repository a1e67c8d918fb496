/*
 * Checks that the splash, screen_ngame, and the title, screen_intro, give way to the main menu on
 * their own within their timeouts, or after one key each through startAtMenu.
 */
import org.junit.Test;

public class StartTest {

	@Test
	public void splashAndTitleGoOnByThemselvesToTheMainMenu() {
		Game game = Game.start();
		game.waitFor(BloodlineCanvas.screen_ngame, 1);
		game.waitFor(BloodlineCanvas.screen_intro, 6);
		game.waitFor(BloodlineCanvas.screen_menu, 8);
	}

	@Test
	public void aKeySkipsTheSplashAndTheTitle() {
		Game.startAtMenu();
	}
}
