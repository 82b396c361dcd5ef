/*
 * Holds four preset rows of four Color2 values each, which renderers index by row and slot. Slot
 * [0][0] serves as the starting uColor, while defaultColor keeps four integer channel values
 * instead of floats.
 */
package com.obvalix.vector.render;

public class Palette {

	static final Color2[][] palette = { 
		{ new Color2(235, 250, 99), new Color2(68, 255, 255),
				new Color2(255, 255, 255), new Color2(255, 180, 94) }, 
		{ new Color2(80, 255, 255), new Color2(255, 164, 46),
				new Color2(255, 255, 255), new Color2(238, 255, 68) }, 
		{ new Color2(183, 250, 69), new Color2(153, 168, 255),
				new Color2(255, 255, 255), new Color2(80, 255, 255) },
		{ new Color2(255, 46, 111), new Color2(68, 255, 255),
			new Color2(255, 255, 255), new Color2(255, 180, 94) }
		};
	
	public static final int[] defaultColor = new int[] { 70, 70, 70, 255 };
}
