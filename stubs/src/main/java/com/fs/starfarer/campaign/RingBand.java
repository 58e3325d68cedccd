/* Stand-in for the game's RingBand: a ring around a planet; counts how often it is written to a save. */
package com.fs.starfarer.campaign;

import java.io.Serializable;

public class RingBand implements Serializable {
    private static int written;

    public static int getWritten() {
        return written;
    }

    protected Object writeReplace() {
        written++;
        return this;
    }
}
