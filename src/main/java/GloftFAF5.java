import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the splash, which checks the licence and then calls initGame and startGame.
 */
public class GloftFAF5 extends MIDlet {
	private GameState game;

	protected void startApp() {
		// game stays null until the splash calls initGame, so when startApp runs again after a
		// pause, no second splash starts.
		if (game == null) {
			new RaceCanvas(this, 0).startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameState.running = false;
	}

	/**
	 * Builds the game: data, sprites, entities and the game canvas.
	 */
	void initGame() {
		game = new GameState(this);
	}

	/**
	 * Shows the game canvas, runs the first event and starts the frame thread.
	 */
	void startGame() {
		GameState.newRace();
		Display.getDisplay(this).setCurrent(game);
		GameState.running = true;
		new Thread(game).start();
	}
}
