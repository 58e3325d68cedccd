/* Stand-in for the game: base of the small per-frame managers; counts its calls and the time it was given. */
package com.fs.starfarer.util;

import java.io.Serializable;

public class StandInTicker implements Serializable {
    protected int calls;
    protected float time;

    public void advance(float amount) {
        calls++;
        time += amount;
    }

    public String toString() {
        return getClass().getSimpleName() + " calls=" + calls + " time=" + time;
    }
}
