import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: a MicroEmulator phone set up as org.microemu.app.Headless sets it up, with no
 * window, and the game started behind the splash the way the splash starts it.
 */
final class Phone {
	static GloftFAF5 midlet;
	static GameState canvas;

	/**
	 * Starts the game on event (cup 0), its random draws seeded by the event, then stops its thread
	 * so that the test runs the frames.
	 */
	static void start(int event) throws Exception {
		// The emulator and MIDlet are made once and shared by every test. Later calls only set up
		// a new race.
		if (midlet == null) {
			// Headless keeps its emulator private, so reflection reuses its setup without a
			// window.
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			List args = new ArrayList();
			// Record stores are kept in memory, so no run leaves data behind for the next.
			args.add("--rms");
			args.add("memory");
			((Common) emulator.get(new Headless())).initParams(args,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			midlet = new GloftFAF5();
			midlet.initGame();
			midlet.startGame();
			// Stops the frame thread startGame began, because the test calls frame itself.
			GameState.running = false;
			// Gives the thread time to see running as false and stop.
			Thread.sleep(200);
			canvas = (GameState) Display.getDisplay(midlet).getCurrent();
		}
		GameState.currentCup = 0;
		GameState.currentTrack = event;
		// The same race on every run
		MathUtil.random.setSeed(event);
		GameState.newRace();
	}

	/**
	 * Paints the game and tells whether the colour shows between rows from and to.
	 */
	static boolean drawn(int color, int from, int to) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[screen.getWidth() * screen.getHeight()];
		screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		// Rows are clipped to the screen, and colours are compared without alpha.
		for (int i = from * screen.getWidth(); i < Math.min(to * screen.getWidth(), rgb.length); i++) {
			if ((rgb[i] & 0xffffff) == color) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs frames of 50 ms.
	 */
	static void run(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			GameState.frame(GameState.toTicks(50));
		}
	}

	/**
	 * Runs the count-down out.
	 */
	static void go() throws Exception {
		while (GameState.state == 50) {
			run(1);
		}
	}

	/**
	 * Runs frames steering towards road position x, until the race is over.
	 */
	static void runTo(int x, int frames) throws Exception {
		for (int i = 0; i < frames && !GameState.raceOver; i++) {
			// Aims where the car will be a few frames on
			RaceCanvas car = GameState.player;
			int ahead = car.worldX + (car.worldX - car.prevWorldX) * 4;
			// A dead band of 30 on either side keeps the car from swinging every frame.
			hold(Canvas.LEFT, ahead > x + 30);
			hold(Canvas.RIGHT, ahead < x - 30);
			run(1);
		}
		// Lets both keys go, so the next call starts with none held.
		hold(Canvas.LEFT, false);
		hold(Canvas.RIGHT, false);
	}

	/**
	 * Holds a key down or lets it go.
	 */
	static void hold(int gameAction, boolean down) {
		if (down) {
			press(gameAction);
		} else {
			release(gameAction);
		}
	}

	static void press(int gameAction) {
		// Sends the key code the device maps to the game action.
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	static void release(int gameAction) {
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}
}
