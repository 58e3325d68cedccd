/*
 * Stand-in for the game's CampaignFleet: moves and turns only through its two smooth modules and leaves a
 * contrail point each step; a go-slow request holds for the fleet's next step.
 */
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import org.lwjgl.util.vector.Vector2f;

import java.io.Serializable;

public class CampaignFleet implements CampaignFleetAPI, Serializable {
    private final String name;
    private final Vector2f location;
    private final Vector2f velocity = new Vector2f();
    final Vector2f destination = new Vector2f();
    final float maxSpeed;
    private float wantedFacing;
    private final SmoothMovementModule movement = new SmoothMovementModule();
    private final SmoothFacingModule facing = new SmoothFacingModule();
    private final ContrailEngineV2 contrail = new ContrailEngineV2();
    private boolean goSlow;
    private int slowSteps;

    public CampaignFleet(String name, float x, float y, float maxSpeed) {
        this.name = name;
        this.location = new Vector2f(x, y);
        this.maxSpeed = maxSpeed;
    }

    public void setDestination(float x, float y, float wantedFacing) {
        destination.set(x, y);
        this.wantedFacing = wantedFacing;
    }

    public void goSlowOneFrame(boolean slow) {
        goSlow = slow;
    }

    public Vector2f getLocation() {
        return location;
    }

    public void advance(float amount) {
        if (goSlow) {
            slowSteps++;
            goSlow = false;
        }
        movement.advance(this, location, velocity, amount);
        facing.advance(wantedFacing, amount);
        contrail.addPoint(this, location, velocity, amount);
    }

    public String toString() {
        return "fleet " + name + " loc=" + location.x + "," + location.y + " vel=" + velocity.x + ","
                + velocity.y + " facing=" + facing.getFacing() + " contrail=" + contrail.getPoints()
                + " slowSteps=" + slowSteps;
    }
}
