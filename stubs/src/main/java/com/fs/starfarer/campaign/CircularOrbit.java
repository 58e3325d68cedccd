/* Stand-in for the game's CircularOrbit: an entity circles its focus. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.OrbitAPI;

import java.io.Serializable;

public class CircularOrbit implements OrbitAPI, Serializable {
    private float angle;
    private float period;

    public CircularOrbit(float period) {
        setPeriod(period);
    }

    public void setPeriod(float period) {
        this.period = period;
    }

    public void advance(float amount) {
        angle += 360f * amount / period;
    }

    public String toString() {
        return "CircularOrbit period=" + period;
    }
}
