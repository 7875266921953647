// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: it draws
// through MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike Nokia's DirectUtils, this class has no createImage methods and offers only
 * getDirectGraphics.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				// Only the part inside the clip is drawn, as on the device; drawRGB does not clip here.
				left = Math.max(left, g.getClipX());
				top = Math.max(top, g.getClipY());
				right = Math.min(right, g.getClipX() + g.getClipWidth());
				bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
				int width = right - left, height = bottom - top;
				if (width <= 0 || height <= 0) {
					return;
				}
				// Each pixel centre inside the polygon (even-odd rule) takes the colour.
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					int cy = 2 * (top + row) + 1;
					for (int col = 0; col < width; col++) {
						int cx = 2 * (left + col) + 1;
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
							int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
							int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
							if ((yi > cy) != (yj > cy) && cx < xi + (long) (xj - xi) * (cy - yi) / (yj - yi)) {
								inside = !inside;
							}
						}
						if (inside) {
							argb[row * width + col] = argbColor;
						}
					}
				}
				g.drawRGB(argb, 0, width, left, top, width, height, true);
			}
		};
	}

	/** The MIDP transform for a manipulation: a flip is applied before the rotation. */
	private static int transform(int manipulation) {
		boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		switch (manipulation & ~DirectGraphics.FLIP_HORIZONTAL) {
		case DirectGraphics.ROTATE_90:
			return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
		case DirectGraphics.ROTATE_180:
			return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
		case DirectGraphics.ROTATE_270:
			return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
		case DirectGraphics.FLIP_VERTICAL:
			return Sprite.TRANS_MIRROR_ROT180;
		default:
			return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}
}
