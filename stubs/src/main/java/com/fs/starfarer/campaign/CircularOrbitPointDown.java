/* Stand-in for the game's CircularOrbitPointDown: an entity circles its focus, always facing it. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.OrbitAPI;

import java.io.Serializable;

public class CircularOrbitPointDown implements OrbitAPI, Serializable {
    private float angle;
    private float period;
    private float facing;

    public CircularOrbitPointDown(float period) {
        setPeriod(period);
    }

    public void setPeriod(float period) {
        this.period = period;
    }

    public void advance(float amount) {
        angle += 360f * amount / period;
        facing = angle + 180f;
    }

    public String toString() {
        return "CircularOrbitPointDown period=" + period;
    }
}
