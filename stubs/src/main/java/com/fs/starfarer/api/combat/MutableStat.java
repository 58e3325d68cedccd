/*
 * Stand-in for the game's MutableStat: a base value with flat, percent and mult modifiers keyed by source
 * id; the modified value is recomputed when needsRecompute is set.
 */
package com.fs.starfarer.api.combat;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat implements Serializable {
    protected float base;
    protected LinkedHashMap<String, Float> flatMods = new LinkedHashMap<String, Float>();
    protected LinkedHashMap<String, Float> percentMods = new LinkedHashMap<String, Float>();
    protected LinkedHashMap<String, Float> multMods = new LinkedHashMap<String, Float>();
    protected boolean needsRecompute = true;
    private float modified;

    public MutableStat(float base) {
        this.base = base;
    }

    public void modifyFlat(String source, float value) {
        modifyFlat(source, value, null);
    }

    public void modifyPercent(String source, float value) {
        modifyPercent(source, value, null);
    }

    public void modifyMult(String source, float value) {
        modifyMult(source, value, null);
    }

    /**
     * This stub drops the desc argument, unlike the game's MutableStat, which keeps each
     * modifier's description with its value.
     */
    public void modifyFlat(String source, float value, String desc) {
        flatMods.put(source, value);
        needsRecompute = true;
    }

    public void modifyPercent(String source, float value, String desc) {
        percentMods.put(source, value);
        needsRecompute = true;
    }

    public void modifyMult(String source, float value, String desc) {
        multMods.put(source, value);
        needsRecompute = true;
    }

    public void modifyFlatAlways(String source, float value, String desc) {
        flatMods.put(source, value);
        needsRecompute = true;
    }

    public void modifyPercentAlways(String source, float value, String desc) {
        percentMods.put(source, value);
        needsRecompute = true;
    }

    public void modifyMultAlways(String source, float value, String desc) {
        multMods.put(source, value);
        needsRecompute = true;
    }

    public void unmodifyFlat(String source) {
        flatMods.remove(source);
        needsRecompute = true;
    }

    public void unmodifyPercent(String source) {
        percentMods.remove(source);
        needsRecompute = true;
    }

    public void unmodifyMult(String source) {
        multMods.remove(source);
        needsRecompute = true;
    }

    public void unmodify(String source) {
        flatMods.remove(source);
        percentMods.remove(source);
        multMods.remove(source);
        needsRecompute = true;
    }

    public void unmodify() {
        flatMods.clear();
        percentMods.clear();
        multMods.clear();
        needsRecompute = true;
    }

    public void applyMods(MutableStat other) {
        if (other == null) {
            return;
        }
        flatMods.putAll(other.flatMods);
        percentMods.putAll(other.percentMods);
        multMods.putAll(other.multMods);
        needsRecompute = true;
    }

    public void applyMods(StatBonus bonus) {
        if (bonus == null) {
            return;
        }
        flatMods.putAll(bonus.flatBonuses);
        needsRecompute = true;
    }

    public float getModifiedValue() {
        if (needsRecompute) {
            float flat = 0f;
            float percent = 0f;
            float mult = 1f;
            for (Float v : flatMods.values()) {
                flat += v;
            }
            for (Float v : percentMods.values()) {
                percent += v;
            }
            for (Float v : multMods.values()) {
                mult *= v;
            }
            modified = (base + flat) * (1f + percent / 100f) * mult;
            needsRecompute = false;
        }
        return modified;
    }

    protected Object readResolve() {
        needsRecompute = true;
        return this;
    }

    public String toString() {
        return Float.toString(getModifiedValue());
    }
}
