// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. The soft keys reach keyPressed as the negative codes
 * the host sends (-6 left, -7 right).
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Nokia's KEY_SOFTKEY constants are absent here.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
