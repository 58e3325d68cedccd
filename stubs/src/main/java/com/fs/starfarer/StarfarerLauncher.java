/*
 * Stand-in for the game's launcher: plays a fixed campaign session (new game, modifiers, frames at normal
 * speed and fast-forward, save, load, more frames) and prints a deterministic summary to standard output.
 */
package com.fs.starfarer;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.MutableStatWithTempMods;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.campaign.CampaignEngine;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.CircularOrbit;
import com.fs.starfarer.campaign.RingBand;
import com.fs.starfarer.campaign.VoidArg;
import com.fs.starfarer.campaign.econ.CommodityOnMarket;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.campaign.save.CampaignGameManager;
import com.fs.starfarer.campaign.save.SaveReturn;
import com.fs.starfarer.util.A.NewInput;

import java.util.List;

public class StarfarerLauncher {
    // 1/16 s per frame: every sum of frame times is exact in float
    private static final float FRAME = 0.0625f;

    public static void main(String[] args) throws Exception {
        // the game loads the stat classes before the economy; the market rewrites rely on that order
        Class.forName("com.fs.starfarer.api.combat.MutableStatWithTempMods");
        Session.play();
    }

    static class Session {
        static void play() throws Exception {
            CampaignGameManager manager = new CampaignGameManager();
            CampaignState state = new CampaignState();
            manager.o00000(new SaveReturn(), state);
            CampaignEngine engine = state.getEngine();
            NewInput input = new NewInput();

            List<Market> markets = engine.getMarkets();
            Market jangala = markets.get(0);
            Market chico = markets.get(1);
            CommodityOnMarket food = jangala.getCommodities().get(0);
            CommodityOnMarket fuel = jangala.getCommodities().get(1);
            CommodityOnMarket metals = jangala.getCommodities().get(2);
            CommodityOnMarket ore = chico.getCommodities().get(1);
            jangala.getStability().addTemporaryModFlat(3f, "riots", -2f);
            food.addTradeMod("smuggling", 4f, 2f);
            food.addTradeModPlus("festival", 1.5f, 100f);
            fuel.addTradeModMinus("blockade", 2f, 8f);
            ore.addTradeMod("mining-boom", 3f, 30f);
            food.getAvailableStat().modifyFlat("supply", 5f);
            fuel.getAvailableStat().modifyFlat("supply", 3f);
            fuel.getAvailableStat().modifyMult("tariff", 0.5f);
            ore.getAvailableStat().modifyMult("tariff", 0.75f);
            metals.getAvailableStat().modifyPercent("shortage", -50f);
            StatBonus salvage = new StatBonus();
            salvage.modifyFlat("salvage", 2f);
            metals.getAvailableStat().applyMods(salvage);
            MutableStat imports = new MutableStatWithTempMods(0f);
            imports.modifyFlat("imports", 1f);
            ore.getAvailableStat().applyMods(imports);

            List<CampaignFleet> fleets = engine.getFleets();
            fleets.get(0).setDestination(2000f, 400f, 90f);
            fleets.get(1).setDestination(-100f, 50f, -45f);
            fleets.get(2).setDestination(-200f, 300f, 180f);

            for (int i = 0; i < 40; i++) {
                if (i == 20) {
                    fuel.getAvailableStat().unmodifyFlat("supply");
                    food.addTradeMod("convoy", 1f, 3f);
                    ore.addTradeModPlus("war", 2f, 50f);
                    ore.getAvailableStat().removeTemporaryMod("none");
                    chico.getStability().addTemporaryModMult(6f, "unrest", 0.5f);
                    chico.getStability().removeTemporaryMod("unrest");
                }
                state.advance(FRAME, input);
            }
            state.setFastForward(true, true);
            for (int i = 0; i < 40; i++) {
                state.advance(FRAME, input);
            }

            manager.save("autosave", engine);
            CampaignEngine.o loaded = new CampaignEngine.o();
            manager.o00000("autosave", new VoidArg(), loaded, false, false);
            engine = loaded.loaded;
            state.setEngine(engine);
            engine.getMarkets().get(0).getCommodities().get(1).getAvailableStat().unmodify();
            ((CircularOrbit) engine.getOrbits().get(0)).setPeriod(64f);

            state.setFastForward(false, false);
            for (int i = 0; i < 5; i++) {
                state.advance(FRAME, input);
            }
            state.setFastForward(true, false);
            for (int i = 0; i < 20; i++) {
                state.advance(FRAME, input);
            }

            System.out.println("== summary ==");
            System.out.println(state);
            System.out.println("ring bands written=" + RingBand.getWritten());
            engine.print(System.out);
        }
    }
}
