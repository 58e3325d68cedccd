/*
 * Stand-in for the game's Market: advance counts down the market's stat and every commodity's stats and
 * reapplies the commodities' event modifiers.
 */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.combat.MutableStatWithTempMods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Market implements Serializable {
    private final String id;
    private final MutableStatWithTempMods stability = new MutableStatWithTempMods(5f);
    private final List<CommodityOnMarket> commodities = new ArrayList<CommodityOnMarket>();
    private final List<String> industries = new ArrayList<String>();
    private float upkeepDays;

    public Market(String id, String... commodityIds) {
        this.id = id;
        for (String c : commodityIds) {
            commodities.add(new CommodityOnMarket(c));
        }
        industries.add("population");
    }

    public String getId() {
        return id;
    }

    public MutableStatWithTempMods getStability() {
        return stability;
    }

    public List<CommodityOnMarket> getCommodities() {
        return commodities;
    }

    public List<CommodityOnMarket> getAllCommodities() {
        return commodities;
    }

    public void advance(float days) {
        stability.advance(days);
        upkeepDays += days * industries.size();
        for (CommodityOnMarket c : getCommodities()) {
            c.tradeMod.advance(days);
            c.tradeModPlus.advance(days);
            c.tradeModMinus.advance(days);
            c.available.advance(days);
            c.reapplyEventMod();
        }
    }

    protected Object readResolve() {
        getAllCommodities();
        return this;
    }

    public String toString() {
        return "market " + id + " stability=" + stability + " upkeepDays=" + upkeepDays;
    }
}
