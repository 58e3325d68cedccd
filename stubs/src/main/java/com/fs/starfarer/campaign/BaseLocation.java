/* Stand-in for the game's BaseLocation: a star system or hyperspace; advances its fleets and orbits. */
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.util.A.NewInput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BaseLocation implements Serializable {
    private final String name;
    final List<CampaignFleet> fleets = new ArrayList<CampaignFleet>();
    final List<OrbitAPI> orbits = new ArrayList<OrbitAPI>();
    final List<RingBand> bands = new ArrayList<RingBand>();
    private int calls;
    private float time;

    public BaseLocation(String name) {
        this.name = name;
    }

    public void advance(float amount, NewInput input) {
        calls++;
        time += amount;
        for (CampaignFleet f : fleets) {
            f.advance(amount);
        }
        for (OrbitAPI o : orbits) {
            o.advance(amount);
        }
    }

    public String toString() {
        return "location " + name + " calls=" + calls + " time=" + time;
    }
}
