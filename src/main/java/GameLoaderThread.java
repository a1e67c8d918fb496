/**
 * Once started, yields and then runs game.gameLoader(loadId) on this thread instead of the
 * starting one.
 */
class GameLoaderThread extends Thread {

	private BloodlineCanvas game;
	private int loadId;

	public GameLoaderThread(BloodlineCanvas game, int loadId) {
		this.game = game;
		this.loadId = loadId;
	}

	public synchronized void run() {
		Thread.yield();
		game.gameLoader(loadId);
	}
}
