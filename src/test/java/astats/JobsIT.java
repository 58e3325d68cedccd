/*
 * The jobs of the agent, each run from the packed agent jar on the stand-in game and read from the game's
 * summary and the agent's log, against the same game run without the agent.
 */
package astats;

import org.junit.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class JobsIT {
    private static final String[] OWNERS = {"IntelManager", "CampaignEventManager", "ImportantPeople",
            "CampaignUIPersistentData", "AnimationManager", "CampaignClock", "Memory", "Faction",
            "TimeoutTracker", "CampaignHelpManager"};

    /** Frames of the session: 45 at normal speed, 60 fast (3 engine steps each). */
    private static final String ONCE_PER_FRAME = "calls=105 ";
    private static final String ONCE_PER_STEP = "calls=225 ";

    private static List<String> withTime(GameRun r, String prefix) {
        List<String> l = r.lines(prefix);
        for (int i = 0; i < l.size(); i++) {
            l.set(i, l.get(i).replaceAll("calls=\\d+ ", ""));
        }
        return l;
    }

    private static void mergedOncePerFrame(GameRun merged, String prefix) throws Exception {
        List<String> lines = merged.lines(prefix);
        assertFalse(prefix, lines.isEmpty());
        for (String s : lines) {
            assertTrue(s, s.contains(ONCE_PER_FRAME));
        }
        assertEquals(withTime(GameRun.plain(), prefix), withTime(merged, prefix));
    }

    @Test
    public void job3ActiveListSkipsIdleStatsWithTheSameValues() throws Exception {
        GameRun r = GameRun.agent("diag.econ=true");
        assertEquals(GameRun.plain().out, r.out);
        Matcher m = Pattern.compile("skippedAdvance=(\\d+)").matcher(r.log);
        assertTrue(r.log, m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 0);
    }

    @Test
    public void job4VerifyModeAdvancesAsWithoutTheAgentAndFindsNoMiss() throws Exception {
        GameRun r = GameRun.agent("mode=verify");
        assertEquals(GameRun.plain().out, r.out);
        assertTrue(r.log.contains("Market -> OK"));
        assertTrue(r.logLines("[verify]").isEmpty());
    }

    @Test
    public void job5WorldLoadResetsAndRebuildsTheList() throws Exception {
        GameRun r = GameRun.agent("diag.econ=true");
        assertEquals(2, r.logLines("[load]").size());
        assertEquals(GameRun.plain().lines("  "), r.lines("  "));
    }

    @Test
    public void job6StepMergeRunsEconomyAndScriptsOncePerFrame() throws Exception {
        GameRun r = GameRun.agent("stepmerge=true");
        mergedOncePerFrame(r, "Economy");
        mergedOncePerFrame(r, "script");
        assertTrue(r.lines("location").get(0).contains(ONCE_PER_STEP));
        GameRun raw = GameRun.agent("stepmerge=true", "merge.compensate=false");
        assertNotEquals(GameRun.plain().lines("Economy"), raw.lines("Economy"));
    }

    @Test
    public void job7EntityMergeAdvancesLocationsOncePerFrame() throws Exception {
        mergedOncePerFrame(GameRun.agent("stepmerge=true", "entitymerge=true"), "location");
        mergedOncePerFrame(GameRun.agent("stepmerge=true", "merge.entity=true"), "location");
    }

    @Test
    public void job8CategoryMergesCallEachOwnerOncePerFrame() throws Exception {
        GameRun r = GameRun.agent("stepmerge=true", "merge.intel=true", "merge.clock=true",
                "merge.memory=true", "merge.other=true");
        for (String owner : OWNERS) {
            mergedOncePerFrame(r, owner);
        }
        GameRun eco = GameRun.agent("merge.economy=true");
        assertTrue(eco.log.contains("categoryMerge[economy]: 1"));
        assertEquals(GameRun.plain().out, eco.out);
    }

    /** Fleet positions, velocities and facing. */
    private static String motion(GameRun r) {
        return r.lines("fleet").toString().replaceAll(" contrail=\\d+", "");
    }

    @Test
    public void job9SubstepsKeepFleetMovementAsWithoutTheAgent() throws Exception {
        GameRun sub = GameRun.agent("stepmerge=true", "entitymerge=true", "dtsub.smooth=true");
        assertEquals(motion(GameRun.plain()), motion(sub));
        assertNotEquals(motion(GameRun.plain()), motion(GameRun.agent("stepmerge=true", "entitymerge=true")));
    }

    private static String contrails(GameRun r) {
        return r.lines("fleet").toString().replaceAll("fleet (\\w+) .*? contrail=(\\d+) [^,\\]]*", "$1=$2");
    }

    @Test
    public void job10ContrailInterpolationFillsTheMergedSteps() throws Exception {
        GameRun r = GameRun.agent("stepmerge=true", "entitymerge=true", "dtsub=true");
        assertEquals(contrails(GameRun.plain()), contrails(r));
        assertNotEquals(contrails(GameRun.plain()), contrails(GameRun.agent("stepmerge=true", "entitymerge=true")));
    }

    @Test
    public void job11StatIndexFollowsTheModifiers() throws Exception {
        GameRun r = GameRun.agent("index.enabled=true", "index.keys=supply,tariff");
        assertEquals(GameRun.plain().out, r.out);
        List<String> supply = r.logLines("[index] supply stats=");
        assertTrue(supply.toString(), supply.get(0).endsWith("=1") && supply.get(1).endsWith("=2")
                && supply.get(2).endsWith("=1"));
        List<String> tariff = r.logLines("[index] tariff stats=");
        assertTrue(tariff.toString(), tariff.get(tariff.size() - 1).endsWith("=1"));
        int load = r.log.indexOf("[load]", r.log.indexOf("[load]") + 1);
        assertTrue(r.log.indexOf("[index] supply stats=1", load) > load);
        assertTrue(r.logLines("shortage").isEmpty());
        assertTrue(GameRun.agent().logLines("[index]").isEmpty());
    }

    @Test
    public void jobs12to15DiagnosticsLogWhenSwitchedOn() throws Exception {
        GameRun r = GameRun.agent("diag.timing=true", "diag.motion=true", "diag.ringband=true", "diag.orbit=true");
        assertEquals(GameRun.plain().out, r.out);
        assertTrue(r.logLines("[timing]").get(0).contains("StandInScript"));
        assertEquals(1, r.logLines("[ringband]").size());
        assertEquals(6, r.logLines("[orbit] first advance").size());
        assertEquals(4, r.logLines("[orbit] setPeriod").size());
        // the player fleet cruises at up to 40 per second: one 1/16 s tick moves it at most 2.5
        List<String> motion = r.logLines("[motion]");
        Matcher m = Pattern.compile("step=[\\d.]+/[\\d.]+/([\\d.]+)").matcher(motion.get(motion.size() - 1));
        assertTrue(motion.toString(), m.find());
        float max = Float.parseFloat(m.group(1));
        assertTrue(m.group(1), max > 2.4f && max <= 2.5f);
        GameRun off = GameRun.agent();
        for (String tag : new String[] {"[timing]", "[motion]", "[ringband]", "[orbit]"}) {
            assertTrue(tag, off.logLines(tag).isEmpty());
        }
    }

    @Test
    public void job18StatusLineAtExit() throws Exception {
        String status = GameRun.agent().logLines("[status]").get(0);
        for (String s : new String[] {"skipAdvance=OK", "commodity=OK", "loadEntry=OK", "econMerge=OK",
                "contrail=DISABLED(", "entityMerge=OFF"}) {
            assertTrue(status, status.contains(s));
        }
    }
}
