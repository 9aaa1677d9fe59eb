/*
 * Drives a particle's integer value along a timeline: the initial value before the start, an
 * interpolated rise to the hold value, the hold value until the second phase, an interpolated move
 * from the second start value to the final value, then the final value. The constructor
 * precomputes each phase's duration and delta, so an update only picks a window, evaluates its
 * interpolator and scales the delta.
 */
package com.plattysoft.leonids.modifiers;

import android.view.animation.Interpolator;

import com.plattysoft.leonids.Particle;

public class ValueRangeModifier implements ParticleModifier {

	@SuppressWarnings("unused")
	private static final String TAG = ValueRangeModifier.class.getSimpleName();
	private long startTime;
	private int initialValue;
	private int holdValue;
	private long riseEndTime;
	private float riseDuration;
	private float riseDelta;
	private Interpolator riseInterpolator;
	private int secondStartValue;
	private int finalValue;
	private long secondStartTime;
	private long finalTime;
	private float secondDuration;
	private float secondDelta;
	private Interpolator secondInterpolator;

	public ValueRangeModifier(int iv, int hv, long st, long eRiseT, Interpolator interpRise, int sv, int fv, long startT, long fvt, Interpolator interpSecond) {

		initialValue = iv;
		holdValue = hv;

		startTime = st;
		riseEndTime = eRiseT;
		riseDuration = riseEndTime - startTime;
		riseDelta = holdValue - initialValue;
		riseInterpolator = interpRise;

		secondStartValue = sv;
		finalValue = fv;
		secondStartTime = startT;
		finalTime = fvt;
		secondDuration = finalTime - secondStartTime;
		secondDelta = finalValue - secondStartValue;
		secondInterpolator = interpSecond;
	}

	@Override
	public void updateParticle(Particle particle, long miliseconds) {

		if (miliseconds < startTime) {
			particle.value = initialValue;
		} 		
		else if (miliseconds <= riseEndTime && miliseconds >= startTime) {
			// Example: start 0, rise end 1000, initial 0, hold 255, linear interpolator; at 500 ms
			// the fraction is 0.5, giving 127 after the int cast truncates 127.5.
			float realInterpolation = riseInterpolator.getInterpolation((miliseconds - startTime) * 1f / riseDuration);
			particle.value = (int) (initialValue + realInterpolation * riseDelta);
		}
		else if (miliseconds > riseEndTime && miliseconds < secondStartTime) {
			particle.value = holdValue;
		}
		else if (miliseconds >= secondStartTime && miliseconds <= finalTime) {
			// This phase starts from secondStartValue rather than holdValue, so the value jumps at
			// secondStartTime when the two differ.
			float realInterpolation = secondInterpolator.getInterpolation((miliseconds - secondStartTime) * 1f / secondDuration);
			particle.value = (int) (secondStartValue + realInterpolation * secondDelta);
		}
		else if (miliseconds > finalTime) {
			particle.value = finalValue;
		}		
	}

}
