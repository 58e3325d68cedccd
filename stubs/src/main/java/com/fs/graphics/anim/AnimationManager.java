/* Stand-in for the game's AnimationManager: advanceAll only, counting its calls and time. */
package com.fs.graphics.anim;

import java.io.Serializable;

public class AnimationManager implements Serializable {
    private int calls;
    private float time;

    public void advanceAll(float amount) {
        calls++;
        time += amount;
    }

    public String toString() {
        return "AnimationManager calls=" + calls + " time=" + time;
    }
}
