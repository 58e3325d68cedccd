/*
 * Stand-in for the game's SmoothMovementModule: the velocity eases toward the fleet's destination at its
 * top speed, so one long step ends elsewhere than several short ones.
 */
package com.fs.starfarer.campaign.fleet;

import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

public class SmoothMovementModule implements Serializable {
    private static final float EASE = 2f;

    public void advance(CampaignFleet fleet, Vector2f loc, Vector2f vel, float amount) {
        float dx = fleet.destination.x - loc.x;
        float dy = fleet.destination.y - loc.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float wantX = dist > 0f ? dx / dist * fleet.maxSpeed : 0f;
        float wantY = dist > 0f ? dy / dist * fleet.maxSpeed : 0f;
        float k = Math.min(1f, EASE * amount);
        vel.x += (wantX - vel.x) * k;
        vel.y += (wantY - vel.y) * k;
        loc.x += vel.x * amount;
        loc.y += vel.y * amount;
    }
}
