/* Stand-in for the game's SmoothFacingModule: the facing eases toward the wanted facing. */
package com.fs.starfarer.campaign.fleet;

import java.io.Serializable;

public class SmoothFacingModule implements Serializable {
    private static final float EASE = 2f;
    private float facing;

    public void advance(float wanted, float amount) {
        facing += (wanted - facing) * Math.min(1f, EASE * amount);
    }

    public float getFacing() {
        return facing;
    }
}
