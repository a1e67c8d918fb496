/*
 * Checks that each image name the game asks for decodes through getResource. It also checks that
 * each of the 15 stage maps, /m11 to /m53, names a tileset that exists. A map's first byte plus
 * one gives the tileset number, so 0 gives tiles1.png, and every tileset is 16 px high.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {

	/** Every name the code asks the pack for. */
	static final String[] PACKED = {"special.png", "letter.png", "player.png", "stuff.png", "gui.png",
			"ngame.png", "eve_title.png", "title.png", "eve.png", "jvh.png", "coffin.png", "eyes.png",
			"enemy_hunter.png", "enemy_dog.png", "enemy_wraith.png", "boss_jvh.png", "tiles1.png"};

	@Test(timeout = 30000)
	public void everyPackedNameComesBackAsAnImage() throws Exception {
		Game game = Game.start();
		for (int n = 0; n < PACKED.length; n++) {
			byte[] data = game.canvas.getResource(PACKED[n]);
			// The returned bytes are decoded with Image.createImage and must give an image larger
			// than 1×1.
			Image image = Image.createImage(data, 0, data.length);
			assertTrue(PACKED[n], image.getWidth() > 1 && image.getHeight() > 1);
		}
		// menu.png is loaded straight from the classpath, not through getResource.
		assertTrue(Image.createImage("/menu.png").getWidth() > 1);
	}

	@Test
	public void everyStageMapNamesATilesetInThePack() throws Exception {
		Game game = Game.start();
		for (int chapter = 1; chapter <= 5; chapter++) {
			for (int stage = 1; stage <= 3; stage++) {
				InputStream map = BloodlineCanvas.class.getResourceAsStream("/m" + chapter + stage);
				String tiles = "tiles" + (map.read() + 1) + ".png";
				map.close();
				byte[] data = game.canvas.getResource(tiles);
				assertEquals(tiles, 16, Image.createImage(data, 0, data.length).getHeight());
			}
		}
	}
}
