/*
 * Drives events 9 and 0 to fixed segments and checks what the player gained there: the nitro
 * meter, score, collected count, popup text, the pickups' own data entries and pixels of the
 * painted screen. The runTo helper below steers until a given segment is reached. It has no frame
 * cap, so the segment must come up on some frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pickups, roadside obstacles, and the points and messages of race events.
 */
public class PickupsTest {
	private static void runTo(int x, int segment) throws Exception {
		while (GameState.player.segment != segment) {
			Phone.runTo(x, 1);
		}
	}

	@Test
	public void eachPickupCountsOnceAndIsGoneUntilTheNextRace() throws Exception {
		Phone.start(9);
		// Held before the race so the test can watch this event's pickup entries change. Index 7
		// reads 2 once the pickup is taken.
		int[] pickups = GameState.pickupData[0][9];
		Phone.go();
		runTo(200, 5);
		// Rows from 40 down show the pickup colour before it is reached. Phone.drawn stops at the
		// screen's last pixel.
		assertTrue(Phone.drawn(0x00C0FF, 40, 1000));
		runTo(200, 11);
		// Four pickups of 50 each make 200 on the meter.
		assertEquals(4 * Tuning.nitroPickupValue, GameState.nitroMeter);
		assertEquals(2, pickups[7]);
		assertFalse(Phone.drawn(0x00C0FF, 40, 1000));
		int score = GameState.raceScore;
		runTo(200, 21);
		assertEquals(score + 100, GameState.raceScore);
		runTo(0, 31);
		assertEquals(3, GameState.collectedCount);
		assertEquals("CHECKPOINT +10", GameState.popupText);
		runTo(200, 41);
		assertEquals(4, GameState.collectedCount);
		while (GameState.player.lap < 2) {
			Phone.runTo(0, 1);
		}
		runTo(200, 42);
		// On lap 2 the count stays 4, since taken pickups stay gone. Only the next Phone.start
		// puts both entries back to 0.
		assertEquals(4, GameState.collectedCount);
		assertEquals(2, pickups[9 * 3 + 7]);
		Phone.start(9);
		assertEquals(0, pickups[7]);
		assertEquals(0, pickups[9 * 3 + 7]);
	}

	@Test
	public void aGlancingObstacleScrapesThePlayerAside() throws Exception {
		Phone.start(0);
		Phone.go();
		// The barrier from 400 to 780 at segment 50: the car's right side overlaps it by 40
		runTo(350, 50);
		assertFalse(GameState.player.crashed);
		// The car is pushed back so that its x plus the body size entry for the current steer
		// frame meets the barrier's edge at 400. It gets an effect timer rather than a crash.
		assertEquals(400 - GameState.player.bodySizes[5 + RaceCanvas.steerFrame], GameState.player.worldX);
		assertTrue(GameState.player.effectTimer > 0);
	}

	@Test
	public void aLandingAndARivalsMoveShowTheirMessages() throws Exception {
		Phone.start(0);
		Phone.go();
		long total = GameState.totalScore;
		// Waits with no cap for the landing popup. Its 50 points go to both the race and the total
		// score.
		while (!"AIR +50".equals(GameState.popupText)) {
			Phone.runTo(0, 1);
		}
		assertTrue(GameState.raceScore >= 50);
		assertTrue(GameState.totalScore >= total + 50);
		while (GameState.aiMessageTime == 0) {
			Phone.runTo(0, 1);
		}
		assertTrue(GameState.aiMessage.length() > 0);
	}
}
