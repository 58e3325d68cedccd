/*
 * Contrail points for merged steps (dtsub). Called at the start of the contrail engine's
 * addPoint(owner, loc, vel, f): it remembers, per engine and owner, the last point added. During a
 * merged entity step (StepMergeProbe.substepCount() = K > 1) it first adds the K-1 points evenly
 * spaced between the last point and loc through the engine's own addPoint (by reflection; those
 * calls do not interpolate again), then remembers a copy of loc.
 */
package astats;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.lwjgl.util.vector.Vector2f;

public final class ContrailHelper {

    // engine -> (owner -> 上一个点)
    private static final Map<Object, Map<Object, Vector2f>> LAST =
            new WeakHashMap<Object, Map<Object, Vector2f>>();
    // 每个类只查一次 addPoint(Object, Vector2f, Vector2f, float)
    private static final Map<Class<?>, Method> ADD_POINT = new HashMap<Class<?>, Method>();

    // 自己补点时的 addPoint 调用不再插值
    private static boolean inside;

    private ContrailHelper() {
        // 不实例化
    }

    /** addPoint 开头调用: K > 1 时先补 K-1 个等距点, 再记下 loc。 */
    public static void interpolate(Object engine, Object owner, Vector2f loc, Vector2f vel, float f) {
        if (inside || loc == null) {
            return;
        }
        try {
            Map<Object, Vector2f> byOwner = LAST.get(engine);
            if (byOwner == null) {
                byOwner = new WeakHashMap<Object, Vector2f>();
                LAST.put(engine, byOwner);
            }
            Vector2f last = byOwner.get(owner);
            int k = StepMergeProbe.substepCount();
            if (k > 1 && last != null) {
                Method add = addPoint(engine.getClass());
                inside = true;
                try {
                    for (int j = 1; j < k; j++) {
                        float t = (float) j / k;
                        Vector2f p = new Vector2f(last.x + (loc.x - last.x) * t,
                                last.y + (loc.y - last.y) * t);
                        add.invoke(engine, owner, p, vel, f);
                    }
                } finally {
                    inside = false;
                }
            }
            byOwner.put(owner, new Vector2f(loc.x, loc.y));
        } catch (Throwable t) {
            // 钩子不得影响游戏
        }
    }

    private static synchronized Method addPoint(Class<?> c) {
        Method m = ADD_POINT.get(c);
        for (Class<?> k = c; m == null && k != null; k = k.getSuperclass()) {
            try {
                m = k.getDeclaredMethod("addPoint", Object.class, Vector2f.class,
                        Vector2f.class, float.class);
                m.setAccessible(true);
                ADD_POINT.put(c, m);
            } catch (NoSuchMethodException e) {
                // 往父类找
            }
        }
        return m;
    }
}
