// Stand-in for the Leonids particle system library (com.plattysoft.leonids), which is not served;
// the app keeps ValueRangeModifier as its own source.
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

/**
 * Changes a particle by the milliseconds it has lived.
 */
public interface ParticleModifier {

	void updateParticle(Particle particle, long miliseconds);
}
