/*
 * Script timing for diag.timing. The rewrite of CampaignEngine.advance wraps each
 * EveryFrameScript.advance call with beginScript/endScript and calls frameEnd before each return.
 * The time of each call is summed per script class; every 60 engine frames one [timing] line
 * gives the total script time and the three slowest classes, then the sums start over.
 */
package astats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CeTiming {

    private static final int FRAMES = 60;

    // 脚本类 -> {累计纳秒, 调用次数}
    private static final Map<Class<?>, long[]> SUMS = new HashMap<Class<?>, long[]>();
    private static Class<?> current;
    private static long start;
    private static int frames;

    private CeTiming() {
        // 不实例化
    }

    /** Before a script's advance: remembers its class and the start time. */
    public static void beginScript(Object script) {
        try {
            current = script == null ? null : script.getClass();
            start = System.nanoTime();
        } catch (Throwable ignored) {
        }
    }

    /** After the script's advance: adds the elapsed time and one call to its class. */
    public static void endScript() {
        try {
            if (current == null) {
                return;
            }
            long dt = System.nanoTime() - start;
            long[] s = SUMS.get(current);
            if (s == null) {
                s = new long[2];
                SUMS.put(current, s);
            }
            s[0] += dt;
            s[1]++;
            current = null;
        } catch (Throwable ignored) {
        }
    }

    /** Before each return of the engine's advance: every 60 frames logs the [timing] line. */
    public static void frameEnd() {
        try {
            if (++frames < FRAMES) {
                return;
            }
            long total = 0;
            List<Map.Entry<Class<?>, long[]>> list = new ArrayList<Map.Entry<Class<?>, long[]>>(SUMS.entrySet());
            for (Map.Entry<Class<?>, long[]> e : list) {
                total += e.getValue()[0];
            }
            Collections.sort(list, new Comparator<Map.Entry<Class<?>, long[]>>() {
                @Override
                public int compare(Map.Entry<Class<?>, long[]> a, Map.Entry<Class<?>, long[]> b) {
                    long x = a.getValue()[0];
                    long y = b.getValue()[0];
                    return x > y ? -1 : (x < y ? 1 : 0);
                }
            });
            StringBuilder sb = new StringBuilder();
            sb.append("[timing] frames=").append(frames).append(" scripts=").append(ms(total)).append(" top:");
            for (int i = 0; i < list.size() && i < 3; i++) {
                long[] s = list.get(i).getValue();
                sb.append(' ').append(list.get(i).getKey().getName()).append('=').append(ms(s[0]))
                        .append(" x").append(s[1]);
            }
            ActiveStats.log(sb.toString());
            SUMS.clear();
            frames = 0;
        } catch (Throwable ignored) {
        }
    }

    private static String ms(long nanos) {
        return String.format(Locale.ROOT, "%.3fms", nanos / 1e6);
    }
}
