/*
 * Stand-in for the game's CommodityOnMarket: trade modifiers are temporary mods on its stats; the event
 * modifier is recomputed from the trade stats by reapplyEventMod.
 */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.combat.MutableStatWithTempMods;

import java.io.Serializable;

public class CommodityOnMarket implements Serializable {
    private final String id;
    MutableStatWithTempMods tradeMod = new MutableStatWithTempMods(0f);
    MutableStatWithTempMods tradeModPlus = new MutableStatWithTempMods(0f);
    MutableStatWithTempMods tradeModMinus = new MutableStatWithTempMods(0f);
    MutableStatWithTempMods available = new MutableStatWithTempMods(10f);
    private float eventMod;

    public CommodityOnMarket(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MutableStatWithTempMods getAvailableStat() {
        return available;
    }

    public void addTradeMod(String source, float value, float days) {
        tradeMod.addTemporaryModFlat(days, source, value);
    }

    public void addTradeModPlus(String source, float value, float days) {
        tradeModPlus.addTemporaryModFlat(days, source, value);
    }

    public void addTradeModMinus(String source, float value, float days) {
        tradeModMinus.addTemporaryModFlat(days, source, value);
    }

    public void reapplyEventMod() {
        eventMod = tradeMod.getModifiedValue() + tradeModPlus.getModifiedValue()
                - tradeModMinus.getModifiedValue();
    }

    public String toString() {
        return id + " trade=" + tradeMod + " plus=" + tradeModPlus + " minus=" + tradeModMinus
                + " available=" + available + " event=" + eventMod;
    }
}
