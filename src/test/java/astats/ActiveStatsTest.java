/*
 * Rules of the active-stat list: a stat stays on the list while one temporary mod
 * remains and leaves it when the last one ends; wrapCommodities keeps order and drops idle
 * commodities; verifyMarket reports a mod added behind the hooks once and puts it right. The
 * stand-in objects here are not rewritten, so each test calls the hooks where the rewrite would
 * (register after addTemporaryMod*, syncOne after advance / removeTemporaryMod, registerCommodity
 * after addTradeMod*). Whether a stat is listed shows in skipAdvance: a listed
 * stat counts down, an unlisted one is left as it is.
 */
package astats;

import com.fs.starfarer.api.combat.MutableStatWithTempMods;
import com.fs.starfarer.campaign.econ.CommodityOnMarket;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ActiveStatsTest {

    @Before
    public void emptyList() {
        ActiveStats.beginWorldLoad();
    }

    @Test
    public void statStaysWhileAModRemainsAndLeavesWhenTheLastEnds() {
        MutableStatWithTempMods stat = new MutableStatWithTempMods(10f);
        stat.addTemporaryModFlat(1f, "a", 1f);
        ActiveStats.register(stat);
        stat.addTemporaryModFlat(3f, "b", 2f);
        ActiveStats.register(stat);

        ActiveStats.skipAdvance(stat, 2f);  // a runs out, b remains
        ActiveStats.syncOne(stat);
        assertEquals(12f, stat.getModifiedValue(), 0f);
        ActiveStats.skipAdvance(stat, 2f);  // still listed: b runs out
        ActiveStats.syncOne(stat);
        assertEquals(10f, stat.getModifiedValue(), 0f);

        // off the list: a mod added behind the hooks is not counted down
        stat.addTemporaryModFlat(1f, "c", 5f);
        ActiveStats.skipAdvance(stat, 5f);
        assertEquals(15f, stat.getModifiedValue(), 0f);
    }

    @Test
    public void removingModsKeepsTheStatUntilTheLastIsGone() {
        MutableStatWithTempMods stat = new MutableStatWithTempMods(0f);
        stat.addTemporaryModFlat(5f, "x", 1f);
        ActiveStats.register(stat);
        stat.addTemporaryModFlat(5f, "y", 2f);
        ActiveStats.register(stat);

        stat.removeTemporaryMod("x");
        ActiveStats.syncOne(stat);
        ActiveStats.skipAdvance(stat, 6f);  // listed: y runs out
        assertEquals(0f, stat.getModifiedValue(), 0f);

        stat.addTemporaryModFlat(5f, "z", 3f);
        ActiveStats.register(stat);
        stat.removeTemporaryMod("z");
        ActiveStats.syncOne(stat);
        stat.addTemporaryModFlat(1f, "w", 4f);  // behind the hooks
        ActiveStats.skipAdvance(stat, 2f);
        assertEquals(4f, stat.getModifiedValue(), 0f);
    }

    @Test
    public void wrapCommoditiesKeepsOrderAndDropsIdleOnes() throws Exception {
        CommodityOnMarket food = new CommodityOnMarket("food");
        CommodityOnMarket ore = new CommodityOnMarket("ore");
        CommodityOnMarket fuel = new CommodityOnMarket("fuel");
        CommodityOnMarket metals = new CommodityOnMarket("metals");
        fuel.addTradeMod("s", 1f, 2f);
        ActiveStats.registerCommodity(fuel);
        food.addTradeModPlus("s", 1f, 5f);
        ActiveStats.registerCommodity(food);
        metals.addTradeModMinus("s", 1f, 5f);
        ActiveStats.registerCommodity(metals);

        List<Object> all = Arrays.<Object>asList(food, ore, fuel, metals);
        assertEquals(Arrays.<Object>asList(food, fuel, metals), ActiveStats.wrapCommodities(null, all));

        // fuel's only mod runs out in its stat's advance; the next tick drops the commodity
        Field f = CommodityOnMarket.class.getDeclaredField("tradeMod");
        f.setAccessible(true);
        MutableStatWithTempMods fuelTrade = (MutableStatWithTempMods) f.get(fuel);
        fuelTrade.advance(3f);
        ActiveStats.syncOne(fuelTrade);
        ActiveStats.tickActive(3f);
        assertEquals(Arrays.<Object>asList(food, metals), ActiveStats.wrapCommodities(null, all));
    }

    @Test
    public void verifyReportsAModThatBypassedTheHooksAndPutsItRight() throws Exception {
        CommodityOnMarket ore = new CommodityOnMarket("ore");
        MutableStatWithTempMods available = ore.getAvailableStat();
        available.addTemporaryModFlat(1f, "raid", 5f);  // behind the hooks
        Field out = ActiveStats.class.getDeclaredField("out");
        out.setAccessible(true);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        out.set(null, new PrintStream(log, true, "UTF-8"));
        try {
            ActiveStats.verifyMarket(Arrays.asList(ore));
            ActiveStats.verifyMarket(Arrays.asList(ore));
        } finally {
            out.set(null, null);
        }
        String lines = log.toString("UTF-8");
        assertEquals(lines, 2, lines.split("\\[verify\\]").length - 1);  // the stat and the commodity, once each
        assertEquals(Arrays.<Object>asList(ore), ActiveStats.wrapCommodities(null, Arrays.asList(ore)));
        ActiveStats.skipAdvance(available, 2f);
        assertEquals(10f, available.getModifiedValue(), 0f);
    }
}
