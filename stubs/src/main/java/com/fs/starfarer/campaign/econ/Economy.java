/* Stand-in for the game's Economy: advances each market by the frame's time in days. */
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Economy implements Serializable {
    private final List<Market> markets = new ArrayList<Market>();
    private int calls;
    private float time;

    public void addMarket(Market m) {
        markets.add(m);
    }

    public List<Market> getMarketsCopy() {
        return new ArrayList<Market>(markets);
    }

    public void advance(float amount) {
        calls++;
        time += amount;
        float days = Global.getSector().getClock().convertToDays(amount);
        for (Market m : getMarketsCopy()) {
            m.advance(days);
        }
    }

    public String toString() {
        return "Economy calls=" + calls + " time=" + time;
    }
}
