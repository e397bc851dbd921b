import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {
	/**
	 * Without the licensed /_bb the splash ends the MIDlet at start and the game never opens.
	 */
	@Test
	public void withoutPayloadTheMidletEndsAtStart() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "GloftFAF5" });
		// Longer than the splash's 2048 ms, after which it would open the game
		Thread.sleep(3000);
		// currentTime is still 0 and there is no player, so nothing of the game was set up.
		assertEquals(0L, RaceCanvas.currentTime());
		assertNull(RaceCanvas.openResource(null, "/GloftFAF5.class"));
		assertNull(GameState.player);
	}
}
