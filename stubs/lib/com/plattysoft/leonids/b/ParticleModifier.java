// Stand-in for the Leonids particle system library (com.plattysoft.leonids), which the app vendors in
// obfuscated form with only ValueRangeModifier kept as source.
package com.plattysoft.leonids.b;

import com.plattysoft.leonids.Particle;

/**
 * Changes a particle by the milliseconds it has lived.
 */
public interface ParticleModifier {

	void updateParticle(Particle particle, long miliseconds);
}
