package astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StepMergeProbeTest {

    /** 记下每次 advance(float) 的 dt。 */
    public static class Receiver {
        final List<Float> calls = new ArrayList<Float>();

        public void advance(float dt) {
            calls.add(dt);
        }
    }

    /** 只有 advanceAll(float)。 */
    public static class AllReceiver {
        final List<Float> calls = new ArrayList<Float>();

        public void advanceAll(float dt) {
            calls.add(dt);
        }
    }

    /** 地点: advance(float, Object), 记下 dt 与当时的子步数。 */
    public static class Location {
        final List<Float> calls = new ArrayList<Float>();
        final List<Integer> substeps = new ArrayList<Integer>();

        public void advance(float dt, Object input) {
            calls.add(dt);
            substeps.add(StepMergeProbe.substepCount());
        }
    }

    @Test
    public void singleIterationPassesEverythingThrough() {
        Receiver econ = new Receiver();
        AllReceiver all = new AllReceiver();
        Location loc = new Location();
        List<Object> scripts = new ArrayList<Object>(Arrays.asList((Object) "s"));

        // 循环外
        StepMergeProbe.noteAdvanceEntry();
        StepMergeProbe.economyAdvance(econ, 0.25f);
        assertEquals(Arrays.asList(0.25f), econ.calls);

        // n = 1 的循环
        StepMergeProbe.rememberN(1);
        StepMergeProbe.rememberNNow(1);
        StepMergeProbe.setIter(0);
        StepMergeProbe.economyAdvance(econ, 0.5f);
        StepMergeProbe.forwardFA(all, 0.5f, 4);
        StepMergeProbe.entityAdvance(loc, 0.5f);
        assertEquals(Arrays.asList(0.25f, 0.5f), econ.calls);
        assertEquals(Arrays.asList(0.5f), all.calls);
        assertEquals(Arrays.asList(0.5f), loc.calls);
        assertEquals(Arrays.asList(1), loc.substeps);
        assertSame(scripts, StepMergeProbe.filterScripts(scripts));
        assertEquals(0.5f, StepMergeProbe.scriptDt(0.5f), 0f);
        StepMergeProbe.endLoop();
        assertEquals(2, econ.calls.size());
        assertEquals(1, all.calls.size());
        assertEquals(1, loc.calls.size());
    }

    @Test
    public void receiverMissingFromLastIterationIsHandedOnAtEndLoop() {
        Receiver a = new Receiver();
        Receiver b = new Receiver();
        Location loc = new Location();
        StepMergeProbe.noteAdvanceEntry();
        StepMergeProbe.rememberN(3);
        StepMergeProbe.rememberNNow(3);
        for (int i = 0; i < 2; i++) {
            StepMergeProbe.setIter(i);
            StepMergeProbe.forwardFA(a, 1f, 4);
            StepMergeProbe.forwardFA(b, 1f, 4);
            StepMergeProbe.entityAdvance(loc, 0.5f);
        }
        assertEquals(0, a.calls.size() + b.calls.size() + loc.calls.size());

        // 最后一次只调 a: a 拿到三次的和, b 和 loc 还攒着
        StepMergeProbe.setIter(2);
        StepMergeProbe.forwardFA(a, 1f, 4);
        assertEquals(Arrays.asList(3f), a.calls);
        assertEquals(0, b.calls.size() + loc.calls.size());

        StepMergeProbe.endLoop();
        assertEquals(Arrays.asList(3f), a.calls);
        assertEquals(Arrays.asList(2f), b.calls);
        assertEquals(Arrays.asList(1f), loc.calls);
        assertEquals(Arrays.asList(2), loc.substeps);

        // 状态已清: 之后直接转发
        StepMergeProbe.forwardFA(b, 1f, 4);
        assertEquals(Arrays.asList(2f, 1f), b.calls);
    }
}
