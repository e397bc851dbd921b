/*
 * Runs the first event through Phone and checks the count-down, steering, braking, the view key,
 * lap order, the race result and the painted screen. Each test resets the shared race with
 * Phone.start(0) and then, except where it times the count-down, runs it out with Phone.go. Frames
 * are 50 ms each. Screen checks paint into an offscreen image and look for exact RGB colours, so a
 * change of colour breaks them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The first event: mode 0, three rivals, three laps.
 */
public class RaceTest {
	@Test
	public void countDownHoldsTheGridThenTheCarsRaceInOrder() throws Exception {
		Phone.start(0);
		assertEquals(4, GameState.cars.length);
		int segment = GameState.player.segment;
		// During 20 frames (1 s) of count-down the state stays 50, the player has not moved, and
		// the AI waits in state 0.
		Phone.run(20);
		assertEquals(50, GameState.state);
		assertEquals(segment, GameState.player.segment);
		assertEquals(0, GameState.cars[0].aiState);
		Phone.go();
		assertEquals(1, GameState.cars[0].aiState);
		// After 200 frames (10 s) every car is on lap 1. Their places match array order, and each
		// car is level with or ahead of the next one.
		Phone.run(200);
		assertEquals(1, GameState.player.lap);
		for (int i = 0; i < GameState.cars.length; i++) {
			assertTrue(GameState.cars[i].lap == 1);
			assertEquals(i, GameState.cars[i].raceIndex);
			if (i > 0) {
				assertTrue(GameState.cars[i - 1].distanceTo(GameState.cars[i]) >= 0);
			}
		}
	}

	@Test
	public void steerBrakeAndView() throws Exception {
		Phone.start(0);
		Phone.go();
		Phone.run(60);
		int x = GameState.player.worldX;
		Phone.press(Canvas.LEFT);
		Phone.run(10);
		Phone.release(Canvas.LEFT);
		// Holding LEFT for 10 frames must lower x by more than 100. Holding DOWN for 10 frames
		// must cut speed by more than toSpeed(20).
		assertTrue(GameState.player.worldX < x - 100);
		int speed = GameState.player.speed;
		Phone.press(Canvas.DOWN);
		Phone.run(10);
		Phone.release(Canvas.DOWN);
		assertTrue(GameState.player.speed < speed - GameState.toSpeed(20));
		// One frame of key 0 switches to the other view, viewMode 1.
		Phone.canvas.keyPressed(Canvas.KEY_NUM0);
		Phone.run(1);
		Phone.canvas.keyReleased(Canvas.KEY_NUM0);
		assertTrue(GameState.altView);
		assertEquals(1, GameState.viewMode);
	}

	@Test
	public void theRaceEndsAfterTheLastLapWithAPositionAndFireStartsTheNext() throws Exception {
		Phone.start(0);
		Phone.go();
		for (int f = 0; f < 20000 && !GameState.raceOver; f++) {
			Phone.run(1);
		}
		assertTrue(GameState.raceOver);
		assertTrue(GameState.player.lap > GameState.lapCount);
		// The shown place is raceIndex + 1 out of the four cars.
		assertEquals("POSITION " + (GameState.player.raceIndex + 1) + "/4", GameState.resultText);
		Phone.press(Canvas.FIRE);
		Phone.run(1);
		assertFalse(GameState.raceOver);
		assertEquals(1, GameState.currentTrack);
	}

	@Test
	public void theRoadTheCarsAndTheHudAreDrawn() throws Exception {
		Phone.start(0);
		Phone.go();
		assertTrue(Phone.drawn(RaceCanvas.trackColors[2][0], 0, 1000));
		assertTrue(Phone.drawn(GameState.palettes[0][0], 0, 1000));
		// The three rivals' bodies, and the HUD's white text at the top
		assertTrue(Phone.drawn(0x20B040, 0, 1000));
		assertTrue(Phone.drawn(0xF0F0F0, 0, 1000));
		assertTrue(Phone.drawn(0x808080, 0, 1000));
		// Rows 0 to 12 must hold the white HUD text.
		assertTrue(Phone.drawn(0xFFFFFF, 0, 12));
	}
}
