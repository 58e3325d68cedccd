/*
 * Orbit probe for diag.orbit. The rewrite of the three CircularOrbit classes calls onSetPeriod at
 * the entry of setPeriod, which logs each period set, and onAdvance at the entry of advance, which
 * logs only the first advance of each orbit object with the number of orbits advanced so far.
 */
package astats;

import java.util.Map;
import java.util.WeakHashMap;

public final class OrbitProbe {

    // 已推进过的轨道对象 (弱引用: 读档后旧世界可回收)
    private static final Map<Object, Boolean> ADVANCED = new WeakHashMap<Object, Boolean>();
    private static int count;

    private OrbitProbe() {
        // 不实例化
    }

    /** At the entry of setPeriod: logs the period. */
    public static void onSetPeriod(float period) {
        try {
            ActiveStats.log("[orbit] setPeriod " + period);
        } catch (Throwable ignored) {
        }
    }

    /** At the entry of advance: logs the first advance of this orbit object. */
    public static synchronized void onAdvance(Object orbit) {
        try {
            if (orbit == null || ADVANCED.put(orbit, Boolean.TRUE) != null) {
                return;
            }
            count++;
            ActiveStats.log("[orbit] first advance " + orbit.getClass().getName() + "@"
                    + Integer.toHexString(System.identityHashCode(orbit)) + " orbits=" + count);
        } catch (Throwable ignored) {
        }
    }
}
