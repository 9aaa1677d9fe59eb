// Stand-in for the Leonids particle system library (com.plattysoft.leonids), which is not served;
// the app keeps ValueRangeModifier as its own source.
package com.plattysoft.leonids;

import android.widget.ImageView;

/**
 * One live particle; modifiers set its value, used as its alpha (0 to 255).
 */
public class Particle {
	public int value = 255;

	ImageView view;
	float startX, startY;
	float speedX, speedY;
	long startTime;
}
