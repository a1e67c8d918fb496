/*
 * A game object holding position, collision box and animation fields. draw picks a sheet cell by
 * type and state: it clips to the sprite's box and shifts the sheet so the wanted cell lands under
 * the clip. draw also advances frame, moves yPos for types 19-21 and 25, and grows the collision
 * box for type 700. Each call is therefore one animation step, and calling it twice per tick
 * doubles the speed. isCollidingWith compares the two boxes, each offset from its sprite's
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/* POSITION VARIABLES */
	protected int xPos = -99999, yPos = -99999;
	/* COLLISION VARIABLES */
	protected int boundX = 0, boundY = 0, boundW = 0, boundH = 0; 
	/**
	 * Clip size used by draw; paintSprites skips a sprite whose width is 0.
	 */
	protected int width = 0, height = 0;
	/* GRAPHIC VARIABLES */
	protected int type, frame, refireTime, ttl, state;
	protected boolean lastDir;
	protected int health = 2;
	private int bobPhase;

	/**
	 * Health by type: 10 and 13 get 10, and 14 to 18 get 60, 100, 140, 160 and 200; every other
	 * type keeps 2. ttl starts at -1, which makes type 700 grow on each draw.
	 */
	public Sprite(int type, int width, int height) {
		this.type = type;
		this.width = width;
		this.height = height;
		frame = refireTime = 0;
		ttl = -1;
		state = 0;
		lastDir = false;

		if (type == 10 || this.type == 13)
			health = 10;
		else if (type == 14)
			health = 60;
		else if (type == 15)
			health = 100;
		else if (type == 16)
			health = 140;
		else if (type == 17)
			health = 160;
		else if (type == 18)
			health = 200;
	}

	protected final void draw(Graphics g, Image img) {

		if ((type >= 19 && type <= 21) || type == 25) {

				// For these types lastDir holds the bob direction. Starting from phase 0 with
				// lastDir false, the sprite moves one pixel up and then repeats four 1-pixel steps
				// down and four up. It therefore stays between 1 above and 3 below its starting
				// yPos.
				if (lastDir) { // move the sprite up & down slowly
					if (bobPhase == 3) {
						yPos++;
						lastDir = false;
					}
					else {
						yPos++;
						bobPhase++;
					}
				}
				else {
					if (bobPhase == 0) {
						yPos--;
						lastDir = true;
					}
					else {
						yPos--;
						bobPhase--;				
					}
				}			
			}

		g.setClip(xPos, yPos, width, height);

		switch (type) {

		// ttl sets how many 32-pixel segments show: ttl 4 shows one segment at xPos+32, ttl 3 and
		// 2 show two from xPos, ttl 1 shows one, and ttl 0 or 5 shows nothing.
		case 600:
		case 500: // bat shot
			if (ttl > 2)
				g.setClip(xPos + ((ttl - 3) << 5), yPos, (5 - ttl) << 5, height);
			else
				g.setClip(xPos, yPos, ttl << 5, height);
			g.drawImage(img, xPos, -48 + yPos, Graphics.LEFT | Graphics.TOP);
			break;
		case 501: // eve shot
		case 601: 								
			// The reverse of the bat shot: ttl 4 shows the segment at xPos, and ttl 1 shows the
			// one at xPos+32.
			if (ttl > 2)
				g.setClip(xPos, yPos, (5 - ttl) << 5, height);
			else
				g.setClip(xPos + ((2 - ttl) << 5), yPos, ttl << 5, height);
			g.drawImage(img, xPos, -68 + yPos, Graphics.LEFT | Graphics.TOP);
			break;
		case 700:
			// While ttl is negative or lastDir is set, each draw adds one 16-pixel segment and
			// stretches the collision box to match. After three such draws from frame 0, the box
			// is 32x48 and is drawn as three stacked segments.
			if (ttl < 0) {
				frame++;
				setCollisionRectangle(0, 0, 32, frame << 4);				
			}
			else if (lastDir) { // if sprite is about to die
				frame++;
				setCollisionRectangle(0, 0, 32, frame << 4);
			}

			for (int segment = 0; segment < frame; segment++) {
				g.setClip(xPos, yPos + (segment << 4), 32, height);
				g.drawImage(img, -32 + xPos, -88 + yPos + (segment << 4), 
						Graphics.LEFT | Graphics.TOP);						
			}
			break;
		case 101:
		case 100:
		case 102:
			if (frame == 3) frame = 0;
			else frame++;
			g.drawImage(img, xPos - (frame << 4), -32 + yPos, Graphics.LEFT | Graphics.TOP);
			break;        
		case 13:
			frame = frame ^ 1;
			g.drawImage(img, xPos - (frame << 4), yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;
		case 12: // missile sprite
			g.setClip(xPos, yPos, 32, 16);
			g.drawImage(img, xPos - (frame << 5), yPos,
					Graphics.LEFT | Graphics.TOP);
			break;

		case 10:
			if (state == 9) {
				if (ttl < 4)
					g.drawImage(img, -128 + xPos,
							yPos, Graphics.LEFT | Graphics.TOP);      						
				else
					g.drawImage(img, -144 + xPos,
							yPos, Graphics.LEFT | Graphics.TOP);      											
			}
			else {
				if (state == 3 || state == 17) {  // shoot or hurt
					if (refireTime < 13) {
						g.drawImage(img, -80 + xPos , yPos, 
								Graphics.LEFT | Graphics.TOP);
					}
					else
						g.drawImage(img, -96 + xPos, yPos,
								Graphics.LEFT | Graphics.TOP);
				}
				else {
					// draw vamp frames						
					g.drawImage(img, xPos - (frame << 4),
							yPos, Graphics.LEFT | Graphics.TOP);		
				}
			}
			break;
		case 11:
			if (state == 2) { // walking
				if (frame == 2) frame = 0;
				else frame++;
				g.drawImage(img, -32 + xPos - (frame << 4),
						yPos, Graphics.LEFT | Graphics.TOP);				
			}
			else if (state == 9) {
				if (ttl < 4)
					g.drawImage(img, -128 + xPos,
							yPos, Graphics.LEFT | Graphics.TOP);      						
				else
					g.drawImage(img, -144 + xPos,
							yPos, Graphics.LEFT | Graphics.TOP);      											
			}
			else {
				g.drawImage(img, xPos - (frame << 4),
						yPos, Graphics.LEFT | Graphics.TOP);		
			}
			break;

		case 19: // flower enemy
			frame = frame ^ 1;
			g.drawImage(img, xPos - (frame << 4), -16 + yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;
		case 20: // clock turret enemy
			frame = frame ^ 1;
			g.drawImage(img, xPos - (frame << 4), yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;
		case 21: // bat enemy
		case 25: // bat pile enemy
			frame = frame ^ 1;
			if (type == 25) g.setClip(xPos, -4 + yPos, 16, 16);
			g.drawImage(img, (type == 25 ? 0 : -32) + xPos - (frame << 4), 
					-88*(type == 25 ? 1 : 0) + yPos - (type == 25 ? 4 : 0),
					Graphics.LEFT | Graphics.TOP);		
			break;
		case 22:
			g.setClip(xPos, yPos, 5, 16);
			g.drawImage(img, -57 + xPos, -16 + yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;
		case 23:
			g.setClip(xPos, yPos, 5, 16);
			g.drawImage(img, -52 + xPos, -16 + yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;
		case 24:
			g.setClip(xPos, yPos, 5, 16);
			g.drawImage(img, -32 + xPos - (frame * 5), -16 + yPos,
					Graphics.LEFT | Graphics.TOP);			
			break;      		
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// Walking cycles through columns 32-64. State 1, and state 9 for every type except 18,
			// cycles through columns 112-144.
			if (state == 2) { // walking
				if (frame == 2) frame = 0;
				else frame++;
				g.drawImage(img, -32 + xPos - (frame << 4),
						yPos, Graphics.LEFT | Graphics.TOP);				
			}
			else {
				if (state == 1 || 
						(state == 9 && type != 18)) {
					
					if (frame == 2) frame = 0;
					else frame++;
					g.drawImage(img, -112 + xPos - (frame << 4),
							yPos, Graphics.LEFT | Graphics.TOP);      												
				}
				else if (state == 3 || state == 17) { // attack
					
					// Uses column 96 while refireTime is under 13 and column 80 after that; when
					// lastDir is set, it uses 176 and 160 instead.
					if (!lastDir) {
						if (refireTime < 13) {
							g.drawImage(img, -96 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);				
						}
						else {
							g.drawImage(img, -80 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);				
						}
					}
					else {
						if (refireTime < 13) {
							g.drawImage(img, -176 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);				
						}
						else {
							g.drawImage(img, -160 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);				
						}								
					}
				}
				else {
					// Steps through cells by refireTime: below 13 column 96 (176 when lastDir is
					// set), below 16 column 80 (160), below 18 column 208, and from 18 on column
					// 192, whichever way the sprite faces.
					if (state == 19 || state == 20) { // charging or spawning
						
						if (refireTime < 13) {
							if (!lastDir) {
								g.drawImage(img, -96 + xPos, yPos,
										Graphics.LEFT | Graphics.TOP);
							}
							else{
								g.drawImage(img, -176 + xPos, yPos,
										Graphics.LEFT | Graphics.TOP);
							}
						}
						else if (refireTime < 16) {
							if (!lastDir) {
								g.drawImage(img, -80 + xPos, yPos,
										Graphics.LEFT | Graphics.TOP);
							}
							else{
								g.drawImage(img, -160 + xPos, yPos,
										Graphics.LEFT | Graphics.TOP);
							}
						}
						else if (refireTime < 18) {
							g.drawImage(img, -208 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);
						}
						else {
							g.drawImage(img, -192 + xPos, yPos,
									Graphics.LEFT | Graphics.TOP);
						}
					}
					else {
						// normal enemy animation handling here
						frame = frame ^ 1;
						// All other states alternate between frames 0 and 1: columns 0 and 16, or
						// 224 and 240 when lastDir is set.
						if (!lastDir) {
							g.drawImage(img, xPos - (frame << 4), yPos,
									Graphics.LEFT | Graphics.TOP);
						}
						else {
							g.drawImage(img, -224 + xPos - (frame << 4), yPos,
									Graphics.LEFT | Graphics.TOP);
						}

					}
				}
			}
			break;

		}
	}

	/**
	 * The boxes are separate if any edge test passes. Because the tests use >= and <=, boxes that
	 * only touch do not collide; for example, one ending at y 16 and another starting at y 16 do
	 * not collide.
	 */
	protected final boolean isCollidingWith(Sprite target) {
		// AABB collision test

		if (((yPos + boundY) >= (target.yPos + target.boundY + target.boundH))) return false;
		if (((yPos + boundY + boundH) <= (target.yPos + target.boundY))) return false;
		if (((xPos + boundX) >= (target.xPos + target.boundX + target.boundW))) return false;
		if (((xPos + boundX + boundW) <= (target.xPos + target.boundX))) return false;

		return true;
	}

	protected final void setCollisionRectangle(int x, int y, int w, int h) {
		boundX = x;
		boundY = y;
		boundW = w;
		boundH = h;
	}

	protected final void setPosition(int x, int y) {
		xPos = x;
		yPos = y;
	}

}
