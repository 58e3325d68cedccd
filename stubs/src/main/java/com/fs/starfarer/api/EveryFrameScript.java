/* Stand-in for the game's API: a script run every frame. */
package com.fs.starfarer.api;

public interface EveryFrameScript {
    void advance(float amount);

    boolean isDone();

    boolean runWhilePaused();
}
