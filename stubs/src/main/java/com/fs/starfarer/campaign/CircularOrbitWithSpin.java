/* Stand-in for the game's CircularOrbitWithSpin: an entity circles its focus and spins. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.OrbitAPI;

import java.io.Serializable;

public class CircularOrbitWithSpin implements OrbitAPI, Serializable {
    private float angle;
    private float period;
    private final float spinPerSecond;
    private float spin;

    public CircularOrbitWithSpin(float period, float spinPerSecond) {
        setPeriod(period);
        this.spinPerSecond = spinPerSecond;
    }

    public void setPeriod(float period) {
        this.period = period;
    }

    public void advance(float amount) {
        angle += 360f * amount / period;
        spin += spinPerSecond * amount;
    }

    public String toString() {
        return "CircularOrbitWithSpin period=" + period;
    }
}
