/* Stand-in for the game's API: a fleet. */
package com.fs.starfarer.api.campaign;

import org.lwjgl.util.vector.Vector2f;

public interface CampaignFleetAPI {
    void goSlowOneFrame(boolean slow);

    Vector2f getLocation();
}
