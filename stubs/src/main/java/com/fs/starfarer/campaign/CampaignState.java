/*
 * Stand-in for the game's CampaignState: one frame runs the engine once at normal speed and
 * Math.round(speed) times when fast-forwarding, each step with the frame's amount.
 */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.util.A.NewInput;

public class CampaignState {
    private CampaignEngine engine;
    private boolean fastForward;
    private float speed = 3f;
    private boolean goSlow;
    private long frames;
    private int steps;
    private double totalTime;

    public CampaignEngine getEngine() {
        return engine;
    }

    public void setEngine(CampaignEngine engine) {
        this.engine = engine;
    }

    public void setFastForward(boolean fastForward, boolean goSlow) {
        this.fastForward = fastForward;
        this.goSlow = goSlow;
    }

    public void advance(float amount, NewInput input) {
        CampaignFleetAPI player = engine.getPlayerFleet();
        boolean fast = fastForward;
        float mult = fast ? speed : 1f;
        long frameNo = ++frames;
        float frameTime = amount * mult;
        int n = 1;
        if (fast) {
            n = Math.round(mult);
        }
        double before = totalTime;
        boolean slow = goSlow;
        player.goSlowOneFrame(slow);
        int iter = 0;
        do {
            float stepAmount = amount;
            engine.advance(stepAmount, input);
            iter++;
        } while (iter < n);
        totalTime = before + frameTime;
        steps += n;
    }

    public String toString() {
        return "state frames=" + frames + " steps=" + steps + " time=" + totalTime;
    }
}
