// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Lacks the real interface's drawPixels, getPixels and triangle methods.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	/** Rotations turn counter-clockwise. */
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** Fills the polygon with an ARGB colour, its alpha applied. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
