/*
 * Loads the image sheets and draws the scene. paint redraws only the changed tile cells into an
 * off-screen image, drawPlayer picks the player's cell by mode and state, and paintSprites draws
 * each listed sprite from a sheet chosen by its type. The tile, hunter and enemy sheets belong to
 * one level: initializeSpriteManager drops them, invalidates the tile cache and empties the sprite
 * list, so a level's loadResource calls must come after it.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {

	/**
	 * Painted in insertion order by paintSprites; initializeSpriteManager empties it.
	 */
	protected Vector spriteVector = new Vector();
	private Graphics screenGraphics;
	private BloodlineCanvas game;
	private Image tileImage = null;
	private Image playerImage = null;
	private Image spriteImage = null; 
	private Image enemyImage = null;
	private Image stuffImage = null;
	private Random random = new Random();

	/**
	 * Tile id last drawn in each 16-pixel screen cell, BUFFER_WIDTH columns by BUFFER_HEIGHT rows;
	 * -1 forces that cell to be redrawn.
	 */
	private int tileCache[][];

	public GraphicObjectManager(BloodlineCanvas game, Image img) {
		this.game = game;
		screenGraphics = img.getGraphics();
		playerImage = loadImage("player.png");
		stuffImage = loadImage("stuff.png");
		tileCache = new int[BloodlineCanvas.BUFFER_WIDTH][game.BUFFER_HEIGHT]; 
		for (int x = 0; x < BloodlineCanvas.BUFFER_WIDTH; x++)
			for (int y = 0; y < game.BUFFER_HEIGHT; y++)
				tileCache[x][y] = -1;
	}

	/**
	 * enemy_hunter is tested before the wider enemy prefix, because it also matches that prefix.
	 * Other enemy sheets load only while enemyImage is null, so the first one loaded is kept until
	 * initializeSpriteManager clears it. Names that match no prefix replace spriteImage.
	 */
	protected final void loadResource(String uri) {
		if (uri.startsWith("tile")) {
			tileImage = loadImage(uri);
			return;
		}
		if (uri.startsWith("enemy")) {
			if (uri.startsWith("enemy_hunter")) {
				spriteImage = loadImage(uri);
				return;
			}
			else {
				if (enemyImage == null)
					enemyImage = loadImage(uri);
				return;
			}
		}
		spriteImage = loadImage(uri);
	}
							 

	protected final Image loadImage(String uri) {
		// Returned as a 1x1 placeholder when decoding fails. Null bytes end up here too, because
		// tempArray.length then throws inside the try and the exception is swallowed.
		Image img = Image.createImage(1, 1);
		byte[] tempArray;

		tempArray = game.getResource(uri);
		try {
			img = Image.createImage(tempArray, 0, tempArray.length);
		}
		catch (Exception e) {

		}

		System.gc();
		return img;
	}

	/**
	 * Each branch shifts the sheet left so the wanted 16-pixel column lands under the clip, and
	 * facingOffset raises the sheet 32 pixels when lastDir is set. Example: state 0, frame 2,
	 * lastDir false draws the sheet at xPos-32, which shows sheet pixels 32-47 across and 0-31
	 * down. States not listed draw nothing.
	 */
	protected final void drawPlayer(Sprite player, Graphics g) {
		int facingOffset = player.lastDir ? -32 : 0;

		// draw the player sprite
		g.setClip(player.xPos, player.yPos, 16, 32);
		if (game.batMode) {
			// Bat form shows one 16-pixel cell from sheet column 128, at row frame*16, lowered 8
			// pixels.
			g.setClip(player.xPos, player.yPos + 8, 16, 16);
			g.drawImage(playerImage, -128 + player.xPos,
					player.yPos - (player.frame << 4) + 8, Graphics.LEFT | Graphics.TOP);
		} else {
			if (game.vaporMode) {
				// Draws ten dots within radius 8 of (xPos+8, yPos+16). An offset is drawn again
				// while px*px+py*py exceeds 64, so a corner such as (7,7), which gives 98, is
				// rejected.
				int px = 0, py = 0;
				// draw player particle effect

				for (int x = 0; x < 10; x++) {
					g.setColor(200, 240, 200);

					px = (getRandom(2) == 1 ? getRandom(8) : -getRandom(8));
					py = (getRandom(2) == 1 ? getRandom(8) : -getRandom(8));

					while (((px*px) + (py*py)) > 64) {

						px = (getRandom(2) == 1 ? getRandom(8) : -getRandom(8));
						py = (getRandom(2) == 1 ? getRandom(8) : -getRandom(8));									
					}

					g.fillRect(player.xPos + 8 + px, 
							player.yPos + 16 + py, 1, 1);
				}
			}
			else {
				if (game.inAir) {
					g.drawImage(playerImage, -112 + player.xPos, facingOffset + player.yPos,
							Graphics.LEFT | Graphics.TOP);
				}
				else {
					if (player.state == 0)
						g.drawImage(playerImage, player.xPos - (player.frame << 4), facingOffset + player.yPos, Graphics.LEFT | Graphics.TOP);
					if (player.state == 18) { // climbing ladder
						
						g.drawImage(playerImage, -112 + player.xPos, facingOffset + player.yPos, Graphics.LEFT | Graphics.TOP);
					}
					else if (player.state == 2) { // walking
						g.drawImage(playerImage, -32 + player.xPos - (player.frame << 4),
								player.yPos, Graphics.LEFT | Graphics.TOP);
					}
					else if (player.state == 1) { // jumping
						g.drawImage(playerImage, -32 + player.xPos - (player.frame << 4),
								-32 + player.yPos, Graphics.LEFT | Graphics.TOP);				
					}
					// slide & crouch sprite 
					else if (player.state == 6 || player.state == 7 || player.state == 8) {
						// Crouch and slide cells are 32 pixels tall, so each frame steps 32 rows
						// down column 144.
						g.drawImage(playerImage, -144 + player.xPos,
								player.yPos - (player.frame << 5), Graphics.LEFT | Graphics.TOP);
					}
					else if (player.state == 3) { // shoot 
						if (player.refireTime < 13) 
							g.drawImage(playerImage, -96 + player.xPos,
									facingOffset + player.yPos, Graphics.LEFT | Graphics.TOP);
						else 
							g.drawImage(playerImage, -80 + player.xPos,
									facingOffset + player.yPos, Graphics.LEFT | Graphics.TOP);
					}
					else if (player.state == 16) { // end level animation
						g.drawImage(playerImage, -128 + player.xPos,
								-32 + player.yPos, Graphics.LEFT | Graphics.TOP);
					}
					else if (player.state == 9)  // standing time freeze
						g.drawImage(playerImage, -112 + player.xPos,
								facingOffset + player.yPos, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Drops the sign, so the result runs from 0 to range-1. Example: nextInt() = -13 with range 8
	 * gives -13%8 = -5, which is returned as 5. A range of 0 throws ArithmeticException.
	 */
	protected final int getRandom(int range) {
		int val = random.nextInt();
		if (val < 0)
			return 0 - (val % range);
		else
			return val % range;
	}

	protected final void paint(int tileSize, int xOffset, int yOffset, Image tempImage) {
		screenGraphics = tempImage.getGraphics();
		int tileID = 0;
		// redraw only the tiles whose cached id has changed
		// rather than updating the entire tile display
		for (int x = 0; x < BloodlineCanvas.BUFFER_WIDTH; x++) {
			for (int y = 0; y < game.BUFFER_HEIGHT; y++) {
				// Screen row y shows map row y+(yOffset>>4)-1. That row must lie in 0..15 and must
				// not hold -1; otherwise the cell keeps its old pixels and its cache entry.
				// Example: yOffset 40 gives 40>>4 = 2, so screen row 0 shows map row 1.
				if ((y + (yOffset >> 4) - 1 >= 0) &&
						(y + (yOffset >> 4) - 1 < 16) && 
						(game.mapBuffer[x][y + (yOffset >> 4) - 1] != -1)) { // cache out of bounds check

					// Compares the drawn id from tileArray, not the raw map value, so cells that
					// resolve to the same id are not redrawn.
					if (tileCache[x][y] != 
						 game.tileArray[game.mapBuffer[x][y + (yOffset >> 4) - 1]][0]) {
						// tile needs updating 
						tileCache[x][y] =
							 game.tileArray[game.mapBuffer[x][y + (yOffset >> 4) - 1]][0];
					
						screenGraphics.setClip(x << 4, y << 4, tileSize, tileSize);

						tileID = tileCache[x][y];

						// Ids 37 and 38 are flat colour fills, and higher ids only update the
						// cache. Ids under 10 shift the sheet left by id*16; for example, id 3
						// shows sheet pixels 48-63.
						if (tileID >= 37) { // solid colour tiles
							if (tileID == 37) { // cloud
								screenGraphics.setColor(160, 244, 255);							
								screenGraphics.fillRect(x << 4, y << 4, tileSize, tileSize);
							}
							else if (tileID == 38) { // water
								screenGraphics.setColor(16, 16, 128);
								screenGraphics.fillRect(x << 4, y << 4, tileSize, tileSize);
							}
						}
						else
						if (tileID >= 10)						
							screenGraphics.drawImage(tileImage,
									(x << 4), (y << 4), Graphics.LEFT | Graphics.TOP);						
						else screenGraphics.drawImage(tileImage, // draw tile with correct X offset
								(x << 4) - (game.tileArray[game.mapBuffer[x][y + (yOffset >> 4) - 1]][0] << 4), (y << 4), 
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		}
	}

	/**
	 * Sprites with width 0 are skipped. Types 10, 11 and 14-18 use spriteImage, types above 18
	 * (including 100-102, 500, 501, 600, 601 and 700) use stuffImage, and all other types use
	 * enemyImage.
	 */
	protected final void paintSprites(Graphics g) {
		// paint the all sprites to the screen
		Sprite sprite = null;
		Enumeration spriteEnum = spriteVector.elements(); 
		while (spriteEnum.hasMoreElements()) {
			sprite = (Sprite)spriteEnum.nextElement();
			if (sprite.width > 0) {
				if (sprite.type == 10 || sprite.type == 11
						|| (sprite.type >= 14 && sprite.type <= 18)) { 
					sprite.draw(g, spriteImage);
				}
				else {
					if (sprite.type > 18) {
						sprite.draw(g, stuffImage); // stuff image
					}
					else
						sprite.draw(g, enemyImage); // normal enemy
				}
			}
		}		
	}

	/**
	 * playerImage and stuffImage are kept, since only the constructor loads them. Setting every
	 * cell to -1 makes the next paint redraw every in-range cell.
	 */
	protected final void initializeSpriteManager(Image tempImage) {
		spriteImage = null;
		enemyImage = null;
		tileImage = null;
		screenGraphics = tempImage.getGraphics();
		for (int x = 0; x < BloodlineCanvas.BUFFER_WIDTH; x++)
			for (int y = 0; y < game.BUFFER_HEIGHT; y++)
				tileCache[x][y] = -1;

		spriteVector.removeAllElements(); 
		System.gc();
	}        
}
