/*
 * Checks the timed effects of pickups: bat flight, mist and slowed enemies, plus a smoke source.
 * Effects are read through the canvas's mode flags and effectTimer, which the tests treat as a
 * tick count. scrollY stands for the player's height, and a lower value means higher up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PickupsTest {

	@Test
	public void theBatFliesFreelyForFiftyTicks() {
		Game game = Game.startAt(1, 2, false).play();
		int floor = (Integer) game.field("scrollY");
		game.hold(game.key(Canvas.RIGHT));
		assertTrue(Game.until(() -> game.canvas.batMode, 20));
		game.release(game.key(Canvas.RIGHT));
		game.hold(game.key(Canvas.UP));
		assertTrue("flies up with no ladder", Game.until(() -> (Integer) game.field("scrollY") < floor - 16, 2));
		game.release(game.key(Canvas.UP));
		int height = (Integer) game.field("scrollY");
		Game.pause(500);
		assertEquals("and hovers", height, game.field("scrollY"));
		assertTrue(Game.until(() -> !game.canvas.batMode, 6));
		// When bat mode ends, the timer reads 50, the length of the flight in ticks.
		assertEquals(50, game.field("effectTimer"));
		// Without the bat the player falls until scrollY is back at the floor value.
		assertTrue("then falls back", Game.until(() -> (Integer) game.field("scrollY") == floor, 5));
	}

	@Test
	public void asMistThePlayerIsACloudThatTheHunterIgnoresForSixtyTicks() {
		Game game = Game.startAt(4, 1, false).play();
		game.walkRight(150);
		assertTrue(game.canvas.vaporMode);
		// Draws only the player into a 128×128 image and counts pixels of colour 0xc8f0c8,
		// ignoring alpha. More than four such pixels show the cloud is drawn.
		Image image = Image.createImage(128, 128);
		((GraphicObjectManager) game.field("spriteManager")).drawPlayer(game.player(), image.getGraphics());
		int[] pixels = new int[128 * 128];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		int mist = 0;
		for (int n = 0; n < pixels.length; n++) {
			mist += (pixels[n] & 0xffffff) == 0xc8f0c8 ? 1 : 0;
		}
		assertTrue("the player is a cloud of mist, not " + mist + " px", mist > 4);
		game.walkRight(96);
		Sprite hunter = game.sprite(10);
		Game.pause(1500);
		assertEquals("no shot, no blow", 100, game.player().health);
		// A refireTime of 0 shows the hunter has not attacked while the player is mist.
		assertEquals(0, hunter.refireTime);
		assertTrue(Game.until(() -> !game.canvas.vaporMode, 6));
		// Once the mist ends, the hunter hurts the player within three seconds.
		assertTrue(Game.until(() -> game.player().health < 100, 3));
	}

	@Test
	public void slowHalvesTheSpeedOfEnemies() {
		Game game = Game.startAt(2, 2, false).play();
		game.walkRight(150);
		assertTrue(game.canvas.slowMode);
		game.walkRight(64);
		assertTrue(Game.until(() -> game.sprite(100) != null, 5));
		Sprite shot = game.sprite(100);
		int x = shot.xPos, tick = (Integer) game.field("effectTimer");
		Game.pause(500);
		int ticks = (Integer) game.field("effectTimer") - tick;
		assertTrue(game.canvas.slowMode);
		// Speed is pixels moved per tick over half a second, within a tolerance of 1; for example,
		// 20 px over 5 ticks gives 4.
		assertEquals("4 px a tick instead of 8", 4.0, (x - shot.xPos) / (double) ticks, 1.0);
	}

	@Test
	public void aSmokeSourceGivesOffSmoke() {
		Game game = Game.startAtMenu().play();
		game.walkRight(80);
		assertTrue(Game.until(() -> {
			int[] color = (int[]) game.field("particleColor"), life = (int[]) game.field("particleLife");
			for (int n = 0; n < color.length; n++) {
				// A grey 0xaaaaaa particle counts as smoke only while its life is not 0.
				if (color[n] == 0xaaaaaa && life[n] != 0) {
					return true;
				}
			}
			return false;
		}, 3));
		assertFalse(game.canvas.vaporMode);
	}
}
