/* Stand-in for the game's StatBonus: flat bonuses keyed by source id, applied to a MutableStat. */
package com.fs.starfarer.api.combat;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class StatBonus implements Serializable {
    LinkedHashMap<String, Float> flatBonuses = new LinkedHashMap<String, Float>();

    public void modifyFlat(String source, float value) {
        flatBonuses.put(source, value);
    }
}
