/*
 * Motion trace for diag.motion. The rewrite of CampaignEngine.advance calls sampleFleetTick,
 * noteEngineDt(dt) and simBegin at its entry and simEnd before each return. sampleFleetTick reads
 * the player fleet's location (Global.getSector().getPlayerFleet().getLocation(), by reflection)
 * and takes the distance moved since the last sample. Every 60 ticks one [motion] line gives dt
 * min/avg/max, fleet step min/avg/max and the average step time, then the figures start over.
 */
package astats;

import org.lwjgl.util.vector.Vector2f;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MotionTrace {

    private static final int TICKS = 60;

    private static Method getSector;
    // 类 -> getPlayerFleet() / getLocation(), 每个类查一次
    private static final Map<Class<?>, Method> PLAYER_FLEET = new HashMap<Class<?>, Method>();
    private static final Map<Class<?>, Method> LOCATION = new HashMap<Class<?>, Method>();

    // 上次采样的位置 (拷贝: 舰队会原地改写自己的 Vector2f)
    private static boolean hasLast;
    private static float lastX;
    private static float lastY;

    private static int ticks;
    private static int dtN;
    private static float dtMin;
    private static float dtMax;
    private static double dtSum;
    private static int stepN;
    private static float stepMin;
    private static float stepMax;
    private static double stepSum;
    private static int simN;
    private static long simSum;
    private static long simStart = -1;

    private MotionTrace() {
        // 不实例化
    }

    /** At engine entry: samples the player fleet's location and the distance since the last sample. */
    public static void sampleFleetTick() {
        try {
            if (getSector == null) {
                getSector = Class.forName("com.fs.starfarer.api.Global").getMethod("getSector");
            }
            Object sector = getSector.invoke(null);
            if (sector == null) {
                return;
            }
            Object fleet = method(PLAYER_FLEET, sector.getClass(), "getPlayerFleet").invoke(sector);
            if (fleet == null) {
                return;
            }
            Vector2f loc = (Vector2f) method(LOCATION, fleet.getClass(), "getLocation").invoke(fleet);
            if (loc == null) {
                return;
            }
            if (hasLast) {
                float dx = loc.x - lastX;
                float dy = loc.y - lastY;
                float step = (float) Math.sqrt(dx * dx + dy * dy);
                if (stepN == 0 || step < stepMin) {
                    stepMin = step;
                }
                if (stepN == 0 || step > stepMax) {
                    stepMax = step;
                }
                stepSum += step;
                stepN++;
            }
            lastX = loc.x;
            lastY = loc.y;
            hasLast = true;
        } catch (Throwable ignored) {
        }
    }

    /** The engine's dt of this tick. */
    public static void noteEngineDt(float dt) {
        if (dtN == 0 || dt < dtMin) {
            dtMin = dt;
        }
        if (dtN == 0 || dt > dtMax) {
            dtMax = dt;
        }
        dtSum += dt;
        dtN++;
    }

    /** Start of the engine step. */
    public static void simBegin() {
        simStart = System.nanoTime();
    }

    /** End of the engine step (before each return): adds its wall time; every 60 ticks logs the [motion] line. */
    public static void simEnd() {
        try {
            if (simStart >= 0) {
                simSum += System.nanoTime() - simStart;
                simN++;
                simStart = -1;
            }
            if (++ticks < TICKS) {
                return;
            }
            StringBuilder sb = new StringBuilder("[motion] ticks=").append(ticks);
            sb.append(" dt=").append(dtN == 0 ? "-" : f(dtMin) + "/" + f(dtSum / dtN) + "/" + f(dtMax));
            sb.append(" step=").append(stepN == 0 ? "-" : f(stepMin) + "/" + f(stepSum / stepN) + "/" + f(stepMax));
            sb.append(" stepTimeAvg=").append(simN == 0 ? "-"
                    : String.format(Locale.ROOT, "%.3fms", simSum / 1e6 / simN));
            ActiveStats.log(sb.toString());
            ticks = 0;
            dtN = 0;
            dtSum = 0;
            stepN = 0;
            stepSum = 0;
            simN = 0;
            simSum = 0;
        } catch (Throwable ignored) {
        }
    }

    private static Method method(Map<Class<?>, Method> cache, Class<?> c, String name) throws Exception {
        Method m = cache.get(c);
        if (m == null) {
            m = c.getMethod(name);
            // 实现类可能不是 public
            m.setAccessible(true);
            cache.put(c, m);
        }
        return m;
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }
}
