import javax.microedition.lcdui.Graphics;

/**
 * Placeholder sprite sheet: the art is missing, so every frame paints a plain filled box of the
 * sheet's size in its palette colour, centred on x with its bottom on y.
 */
final class Sprite {
	final int width;
	final int height;
	/**
	 * Frames in each animation.
	 */
	private final int frames;
	int color;

	Sprite(int width, int height, int color, int frames) {
		this.width = width;
		this.height = height;
		this.color = color;
		this.frames = frames;
	}

	/**
	 * anim is ignored, so every animation has the same count.
	 */
	int frameCount(int anim) {
		return frames;
	}

	/**
	 * flags bit 1 flips the frame, which leaves a centred box as it is.
	 */
	void paintFrame(Graphics g, int frame, int x, int y, int flags, int unusedX, int unusedY) {
		g.setColor(color);
		// A box 20 wide at x 100 spans 90 to 109, and its bottom row is y - 1.
		g.fillRect(x - (width >> 1), y - height, width, height);
	}

	void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedX, int unusedY) {
		paintFrame(g, anim, x, y, flags, unusedX, unusedY);
	}

	/**
	 * Anchor i of a frame: even ones on the left edge, odd ones on the right (mirrored when a caller
	 * flips), from the bottom up in steps of a quarter height.
	 */
	int anchorX(int frame, int i) {
		return (i & 1) == 0 ? -(width >> 1) : width >> 1;
	}

	int anchorY(int frame, int i) {
		// Anchors 0 and 1 sit on the bottom and 2 and 3 a quarter height up. For height 40, anchor
		// 3 is at -10.
		return -((i >> 1) * height >> 2);
	}

	/**
	 * Decal points as x, y pairs: one, on the middle of the box.
	 */
	int[] attachPoints(int frame) {
		return new int[] { 0, -(height >> 1) };
	}

	int moduleCount(int frame) {
		return 1;
	}

	int moduleFlags(int frame, int module) {
		return 0;
	}

	void setPalette(int palette) {
		color = palette;
	}
}
