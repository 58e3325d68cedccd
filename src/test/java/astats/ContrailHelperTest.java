/*
 * Checks that ContrailHelper.interpolate fills in evenly spaced points when StepMergeProbe merges
 * several loop iterations into one entity advance. Location.advance is reached through
 * entityAdvance's reflective advance(float, Object) call. Its Engine.addPoint runs interpolate
 * before storing its own point.
 */
package astats;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.lwjgl.util.vector.Vector2f;

public class ContrailHelperTest {

    /** 像改写后的 addPoint: 先 interpolate, 再记下自己的点。 */
    public static class Engine {
        final List<Vector2f> points = new ArrayList<Vector2f>();

        /**
         * Interpolate runs before the new point is recorded, matching the rewritten addPoint
         * order. The helper must therefore get the new location as an argument rather than from
         * points.
         */
        public void addPoint(Object owner, Vector2f loc, Vector2f vel, float f) {
            ContrailHelper.interpolate(this, owner, loc, vel, f);
            points.add(new Vector2f(loc));
        }
    }

    /** 地点: advance 时给引擎加一个点。 */
    public static class Location {
        final Engine engine;
        final Object owner;
        final Vector2f next;

        Location(Engine engine, Object owner, Vector2f next) {
            this.engine = engine;
            this.owner = owner;
            this.next = next;
        }

        /**
         * StepMergeProbe looks up this two-parameter form, with a float first, for entity
         * receivers and passes null as the second argument.
         */
        public void advance(float dt, Object input) {
            engine.addPoint(owner, next, new Vector2f(), 1f);
        }
    }

    @Test
    public void pointsAddedLieEvenlyBetweenLastAndNew() {
        Engine engine = new Engine();
        Object owner = new Object();
        // noteAdvanceEntry clears the probe, so n is 1 outside any loop and the first addPoint
        // runs with a sub-step count of 1, which leaves only the point itself.
        StepMergeProbe.noteAdvanceEntry();
        // K = 1: 只记下
        engine.addPoint(owner, new Vector2f(0f, 0f), new Vector2f(), 1f);
        assertEquals(1, engine.points.size());

        // 三次迭代并成一次实体调用: K = 3
        Location loc = new Location(engine, owner, new Vector2f(3f, 6f));
        // With n = 3, iterations 0 and 1 only hold the 0.1 dt. Iteration 2 is the last, so it
        // delivers one advance(0.3, null) with count 3. During that call the sub-step count is 3,
        // so interpolate adds two points. endLoop then finds nothing held.
        StepMergeProbe.rememberNNow(3);
        for (int i = 0; i < 3; i++) {
            StepMergeProbe.setIter(i);
            StepMergeProbe.entityAdvance(loc, 0.1f);
        }
        StepMergeProbe.endLoop();

        // From (0,0) to (3,6) in 3 equal steps, each step is (1,2). That gives (1,2) and (2,4)
        // before the new point (3,6).
        float[][] want = {{0f, 0f}, {1f, 2f}, {2f, 4f}, {3f, 6f}};
        assertEquals(want.length, engine.points.size());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], engine.points.get(i).x, 1e-5f);
            assertEquals(want[i][1], engine.points.get(i).y, 1e-5f);
        }

        // 另一 owner 没有上一个点: 不补
        Location other = new Location(engine, new Object(), new Vector2f(9f, 9f));
        StepMergeProbe.rememberNNow(3);
        for (int i = 0; i < 3; i++) {
            StepMergeProbe.setIter(i);
            StepMergeProbe.entityAdvance(other, 0.1f);
        }
        StepMergeProbe.endLoop();
        assertEquals(want.length + 1, engine.points.size());
    }
}
