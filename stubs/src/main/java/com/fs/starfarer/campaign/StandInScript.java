/* Stand-in for one of the game's every-frame scripts: counts its calls and the time it was given. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.util.StandInTicker;

public class StandInScript extends StandInTicker implements EveryFrameScript {
    private final String name;

    public StandInScript(String name) {
        this.name = name;
    }

    public boolean isDone() {
        return false;
    }

    public boolean runWhilePaused() {
        return false;
    }

    public String toString() {
        return "script " + name + " calls=" + calls + " time=" + time;
    }
}
