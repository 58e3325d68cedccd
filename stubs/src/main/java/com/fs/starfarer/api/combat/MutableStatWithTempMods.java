/*
 * Stand-in for the game's MutableStatWithTempMods: a MutableStat whose temporary modifiers count down in
 * days and are removed when they run out.
 */
package com.fs.starfarer.api.combat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStatWithTempMods extends MutableStat {
    // source -> days left
    private LinkedHashMap<String, Float> tempMods = new LinkedHashMap<String, Float>();

    public MutableStatWithTempMods(float base) {
        super(base);
    }

    public void addTemporaryModFlat(float days, String source, float value) {
        modifyFlat(source, value);
        tempMods.put(source, days);
    }

    public void addTemporaryModMult(float days, String source, float value) {
        modifyMult(source, value);
        tempMods.put(source, days);
    }

    public void addTemporaryModPercent(float days, String source, float value) {
        modifyPercent(source, value);
        tempMods.put(source, days);
    }

    public void removeTemporaryMod(String source) {
        if (tempMods.remove(source) != null) {
            unmodify(source);
        }
    }

    public void advance(float days) {
        if (tempMods.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Float>> it = tempMods.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Float> e = it.next();
            float left = e.getValue() - days;
            if (left <= 0f) {
                it.remove();
                unmodify(e.getKey());
            } else {
                e.setValue(left);
            }
        }
    }
}
