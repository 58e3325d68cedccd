/*
 * Stand-in for the game's CampaignEngine: the sector. advance runs one engine step: the clock, the
 * managers, the economy, two script lists and the two locations.
 */
package com.fs.starfarer.campaign;

import com.fs.graphics.anim.AnimationManager;
import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.util.TimeoutTracker;
import com.fs.starfarer.campaign.comms.v2.IntelManager;
import com.fs.starfarer.campaign.econ.Economy;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.events.CampaignEventManager;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.campaign.rules.Memory;
import com.fs.starfarer.rpg.ImportantPeople;
import com.fs.starfarer.util.A.NewInput;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CampaignEngine implements SectorAPI, Serializable {

    /** Receives the engine read by the load entry. */
    public static class o {
        public CampaignEngine loaded;
    }

    private final CampaignClock clock = new CampaignClock();
    private final AnimationManager animations = new AnimationManager();
    private final AnimationManager uiAnimations = new AnimationManager();
    private final AnimationManager mapAnimations = new AnimationManager();
    private final IntelManager intel = new IntelManager();
    private final CampaignEventManager events = new CampaignEventManager();
    private final ImportantPeople people = new ImportantPeople();
    private final CampaignUIPersistentData uiData = new CampaignUIPersistentData();
    private final Memory memory = new Memory();
    private final Faction playerFaction = new Faction();
    private final Faction pirates = new Faction();
    private final TimeoutTracker timeouts = new TimeoutTracker();
    private final CampaignHelpManager help = new CampaignHelpManager();
    final Economy economy = new Economy();
    final List<EveryFrameScript> scripts = new ArrayList<EveryFrameScript>();
    final List<EveryFrameScript> transientScripts = new ArrayList<EveryFrameScript>();
    final BaseLocation currentLocation = new BaseLocation("system");
    final BaseLocation hyperspace = new BaseLocation("hyperspace");
    final List<Market> markets = new ArrayList<Market>();
    CampaignFleet playerFleet;

    /** The new game's sector: two markets, two locations with fleets, scripts, a ring band and orbits. */
    public static CampaignEngine createNew() {
        CampaignEngine e = new CampaignEngine();
        e.markets.add(new Market("jangala", "food", "fuel", "metals"));
        e.markets.add(new Market("chicomoztoc", "food", "ore"));
        for (Market m : e.markets) {
            e.economy.addMarket(m);
        }
        e.playerFleet = new CampaignFleet("player", 0f, 0f, 40f);
        e.currentLocation.fleets.add(e.playerFleet);
        e.currentLocation.fleets.add(new CampaignFleet("patrol", 100f, 50f, 30f));
        e.hyperspace.fleets.add(new CampaignFleet("trader", -200f, 0f, 25f));
        e.currentLocation.orbits.add(new CircularOrbit(32f));
        e.currentLocation.orbits.add(new CircularOrbitPointDown(16f));
        e.currentLocation.orbits.add(new CircularOrbitWithSpin(8f, 90f));
        e.currentLocation.bands.add(new RingBand());
        e.scripts.add(new StandInScript("pirate-raids"));
        e.scripts.add(new StandInScript("bounties"));
        e.transientScripts.add(new StandInScript("tutorial"));
        return e;
    }

    public List<Market> getMarkets() {
        return markets;
    }

    public List<CampaignFleet> getFleets() {
        List<CampaignFleet> l = new ArrayList<CampaignFleet>(currentLocation.fleets);
        l.addAll(hyperspace.fleets);
        return l;
    }

    public List<OrbitAPI> getOrbits() {
        return currentLocation.orbits;
    }

    public CampaignClockAPI getClock() {
        return clock;
    }

    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    public void advance(float amount, NewInput input) {
        CampaignClockAPI clockApi = getClock();
        float days = clockApi.convertToDays(amount);
        clock.advance(amount);
        animations.advanceAll(amount);
        uiAnimations.advanceAll(amount);
        mapAnimations.advanceAll(amount);
        intel.advance(amount);
        events.advance(amount);
        people.advance(amount);
        uiData.advance(amount);
        memory.advance(amount);
        playerFaction.advance(amount);
        pirates.advance(amount);
        timeouts.advance(days);
        help.advance(amount);
        economy.advance(amount);
        {
            ArrayList<EveryFrameScript> copy = new ArrayList<EveryFrameScript>(scripts);
            for (EveryFrameScript s : copy) {
                if (!s.isDone()) {
                    s.advance(amount);
                }
            }
        }
        {
            ArrayList<EveryFrameScript> copy = new ArrayList<EveryFrameScript>(transientScripts);
            for (EveryFrameScript s : copy) {
                if (!s.isDone()) {
                    s.advance(amount);
                }
            }
        }
        currentLocation.advance(amount, input);
        hyperspace.advance(amount, null);
    }

    /** The summary the launcher prints; every value the agent may touch. */
    public void print(PrintStream out) {
        out.println("clock days=" + clock.getDays());
        Object[] all = {economy, clock, animations, uiAnimations, mapAnimations, intel, events, people, uiData,
                memory, playerFaction, pirates, timeouts, help, currentLocation, hyperspace};
        for (Object x : all) {
            out.println(x);
        }
        for (EveryFrameScript s : scripts) {
            out.println(s);
        }
        for (EveryFrameScript s : transientScripts) {
            out.println(s);
        }
        for (Market m : markets) {
            out.println(m);
            for (Object c : m.getAllCommodities()) {
                out.println("  " + c);
            }
        }
        for (BaseLocation l : new BaseLocation[] {currentLocation, hyperspace}) {
            for (Object f : l.fleets) {
                out.println(f);
            }
            for (Object orbit : l.orbits) {
                out.println(orbit);
            }
        }
    }
}
