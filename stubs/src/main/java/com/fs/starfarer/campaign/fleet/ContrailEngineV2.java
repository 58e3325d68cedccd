/* Stand-in for the game's ContrailEngineV2: counts the contrail points added behind a fleet. */
package com.fs.starfarer.campaign.fleet;

import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

public class ContrailEngineV2 implements Serializable {
    private int points;

    public void addPoint(Object owner, Vector2f loc, Vector2f vel, float amount) {
        points++;
    }

    public int getPoints() {
        return points;
    }
}
