import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed point (4096 is one), angles (2048 to a turn), keys and texts shared by the game.
 */
final class MathUtil {
	static final int one = 4096;
	static final int fullTurn = 2048;
	static final int quarterTurn = 512;
	static final Random random = new Random();
	/**
	 * The Graphics being painted this frame.
	 */
	static Graphics graphics;
	/**
	 * Key slots (1 up, 2 down, 3 left, 4 right, 5 fire, 7 and 9 drift, 0 view): 0 while up, 1 on the
	 * first frame down, then counting up while held, capped at 100.
	 */
	static final byte[] keys = new byte[10];
	/**
	 * This frame's time in ms.
	 */
	static int frameTime;
	/**
	 * The code measures headings from straight ahead, so sin(a) is the part along the heading (4096
	 * at angle 0) and sin(quarterTurn - a) the part across it.
	 */
	private static final int[] sinTable = new int[fullTurn];
	private static final String[] texts = new String[100];

	static {
		for (int i = 0; i < fullTurn; i++) {
			// Cosine scaled by 4096: entry 0 is 4096, entry 512 is 0 and entry 1024 is -4096.
			sinTable[i] = (int) (Math.cos(i * Math.PI / (fullTurn >> 1)) * one);
		}
		texts[33] = "GOOD DRIFT";
		texts[34] = "GREAT DRIFT";
		texts[35] = "SUPER DRIFT";
		texts[70] = "NITRO";
		texts[78] = "DRIFT COMBO";
		// Race events, by triggerEvent kind
		texts[80] = "SPEED";
		texts[81] = "TOP SPEED";
		texts[82] = "WRONG SIDE";
		texts[83] = "AIR";
		texts[84] = "DRIFT";
		texts[86] = "CHECKPOINT";
		texts[87] = "TAKEDOWN";
		// Rival messages, by showAiMessage id
		texts[92] = "SEE YOU AT THE FINISH";
		texts[94] = "CATCH ME IF YOU CAN";
		texts[95] = "NOT SO FAST";
	}

	static int fixToInt(int x) {
		return x >> 12;
	}

	static int mul(int a, int b) {
		// Widened to long so the product cannot overflow before the shift. For example, mul(8192,
		// 6144) is 12288, which is 2 times 1.5 giving 3.
		return (int) ((long) a * b >> 12);
	}

	static int div(int a, int b) {
		// Shifted as a long for the same reason. A b of 0 throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	static int sin(int angle) {
		// The mask wraps any angle, negative ones too, into 0 to 2047, so -1 reads entry 2047.
		return sinTable[angle & (fullTurn - 1)];
	}

	/**
	 * A random int from a up to, not including, b.
	 */
	static int randomRange(int a, int b) {
		// b must be greater than a, or nextInt throws.
		return a + random.nextInt(b - a);
	}

	static boolean exceeds(int a, int b) {
		return a > b;
	}

	static boolean isKeyDown(int key) {
		return keys[key] > 0;
	}

	static boolean wasKeyPressed(int key) {
		return keys[key] == 1;
	}

	static String getText(int id) {
		return texts[id];
	}
}
