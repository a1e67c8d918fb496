/*
 * Each timer tick drives a small state machine. splashType picks the step, timeCount counts ticks
 * within it, and each step sets the canvas's screenType and repaints. At start-up the steps run 0,
 * 1, 2, 3: a 30-tick publisher splash, then 50 more ticks. Loading a level runs 4 then 5, and step
 * 6 counts 99 ticks back to 3. This class never sets splashType to 4 or 6.
 */
import java.util.TimerTask;

class SplashTimerTask extends TimerTask {

	private BloodlineCanvas game;
	public int splashType;
	public int timeCount = 0;

	public SplashTimerTask(BloodlineCanvas game) {
		this.game = game;
		timeCount = 0;
	}

	public final void run() {
		switch (splashType) {
			case 0: /* waiting for menu items to load */
				if (game.gameLoaded) {
					timeCount = 0;
					splashType = 1;
					game.screenType = BloodlineCanvas.screen_ngame;
					game.repaint();
				}
				else {
					game.repaint();
					game.serviceRepaints();	
				}
				break;						
			case 1: /* publisher splash screen */
				if (timeCount >= 30) {
					timeCount = 0;
					splashType = 2;
					game.screenType = BloodlineCanvas.screen_start_intro;

					game.repaint();
				}
				else {
					timeCount++;
				}
				break;
			case 2: /* game splash screen (loading gfx) */

				if (timeCount >= 50) {
					timeCount = 0;
					splashType = 3;
					game.screenType = BloodlineCanvas.screen_startmenu;
					game.repaint();
				}
				else if (game.screenType == BloodlineCanvas.screen_intro) {
					// The count moves only while the canvas shows screen_intro, so this step waits
					// for that screen.
					timeCount++; 
				}
				break;
			case 3: /* rolling credits */
				game.repaint();
				break;
			case 4: /* level loading */
				if (game.mapLoaded) {

					timeCount = 0;
					splashType = 5;
					game.screenType = BloodlineCanvas.screen_setplay;
					game.repaint();
				}
				else {
					// serviceRepaints makes the pending loading frame finish painting within this
					// tick.
					game.repaint();
					game.serviceRepaints();	
				}
				break;
			case 5: /* level loaded , begin */

				game.updateGame();
				game.repaint();
				game.serviceRepaints();

				break;
			case 6: /* level complete */

				// After 99 ticks, leaves the game for the 4-item menu on screen_startmenu.
				if (timeCount >= 99) {
					game.ingame = false;
					game.menuSelect = 0;
					game.numMenuItems = 4;
					splashType = 3;
					timeCount = 0;
					game.screenType = BloodlineCanvas.screen_startmenu;
				}
				else
					timeCount++;

				game.repaint();
				break;
		}
	}
}
