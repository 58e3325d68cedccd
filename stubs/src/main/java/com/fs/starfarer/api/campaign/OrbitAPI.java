/* Stand-in for the game's API: an orbit that a location advances. */
package com.fs.starfarer.api.campaign;

public interface OrbitAPI {
    void advance(float amount);
}
