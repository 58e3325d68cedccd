/*
 * Step merge at run time. At fast-forward CampaignState.advance runs the engine n times per frame;
 * the hooks inserted there tell this class n and the iteration. While a merge is on (n > 1 and the
 * loop running) the forwarders hold each receiver's dt and call the receiver once, on the last
 * iteration, with the sum (merge.compensate) or the last dt; endLoop hands on whatever is still
 * held. Scripts wait until the last iteration. While a merged location advance runs, substepCount
 * gives the number of iterations merged into it. Outside a merge everything passes straight
 * through. Game objects are reached by reflection; failures are swallowed.
 */
package astats;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class StepMergeProbe {

    private static final boolean COMPENSATE = AstatsConfig.getBoolean("merge.compensate", true);
    private static final boolean DIAG_ENTITY = AstatsConfig.getBoolean("diag.entity", false);
    private static final boolean VERBOSE = AstatsConfig.getBoolean("dtsub.verbose", false);

    // 转发种类
    private static final int ECON = 0;
    private static final int ENTITY = 1;
    private static final int FA = 2;

    /** 一个接收者在本帧内攒下的时间。 */
    private static final class Held {
        final Object receiver;
        final int kind;
        float sum;
        float last;
        int count;

        Held(Object receiver, int kind) {
            this.receiver = receiver;
            this.kind = kind;
        }
    }

    // 每个类只查一次: {goSlowOneFrame(boolean), advance(float) 或 advanceAll(float), advance(float, X)}
    private static final Map<Class<?>, Method[]> MEMBERS = new HashMap<Class<?>, Method[]>();

    // 本帧状态 (游戏主线程)
    private static int n = 1;
    private static boolean looping;
    private static int iter;
    private static Object slowFleet;
    private static boolean slowValue;
    private static final Map<Object, Held> HELD = new IdentityHashMap<Object, Held>();
    private static final List<Held> ORDER = new ArrayList<Held>();

    // 正在运行的合并实体调用的子步数, 之外为 1
    private static int substeps = 1;
    private static boolean substepLogged;

    private StepMergeProbe() {
        // 不实例化
    }

    /** 一帧开始, n 未知。 */
    public static void noteAdvanceEntry() {
        clear();
    }

    /** 记下 n, 原样返回。 */
    public static int rememberN(int count) {
        n = count;
        return count;
    }

    /** 循环将用的 n; 循环从此开始。 */
    public static void rememberNNow(int count) {
        n = count;
        iter = 0;
        looping = true;
    }

    /** 循环到第 i 次; 从第二次起重新调用记下的 goSlowOneFrame。 */
    public static void setIter(int i) {
        iter = i;
        if (i >= 1 && slowFleet != null) {
            goSlow(slowFleet, slowValue);
        }
    }

    /** 调 fleet.goSlowOneFrame(slow), 并记下供本帧后续迭代再调。 */
    public static void goSlowRearm(Object fleet, boolean slow) {
        slowFleet = fleet;
        slowValue = slow;
        goSlow(fleet, slow);
    }

    /** 循环结束: 仍攒着的交出去, 清空本帧状态。 */
    public static void endLoop() {
        List<Held> left = new ArrayList<Held>(ORDER);
        clear();
        for (Held h : left) {
            deliver(h);
        }
    }

    public static void economyAdvance(Object economy, float dt) {
        forward(economy, dt, ECON);
    }

    public static void entityAdvance(Object location, float dt) {
        forward(location, dt, ENTITY);
    }

    public static void forwardFA(Object receiver, float dt, int cat) {
        forward(receiver, dt, FA);
    }

    /** 合并中且不是最后一次: 空 ArrayList (脚本等到最后一次); 否则原样。 */
    public static List filterScripts(List scripts) {
        if (merging() && !lastIter()) {
            return new ArrayList<Object>();
        }
        return scripts;
    }

    /** 合并的最后一次且 merge.compensate: dt * n; 否则 dt。 */
    public static float scriptDt(float dt) {
        if (COMPENSATE && merging() && lastIter()) {
            return dt * n;
        }
        return dt;
    }

    public static int substepCount(Object fleet) {
        return substepCount();
    }

    /** 正在运行的合并实体调用所并入的迭代数, 之外为 1。 */
    public static int substepCount() {
        int k = substeps;
        if (VERBOSE && k > 1 && !substepLogged) {
            substepLogged = true;
            ActiveStats.log("[dtsub] substeps=" + k);
        }
        return k;
    }

    private static boolean merging() {
        return looping && n > 1;
    }

    private static boolean lastIter() {
        return iter >= n - 1;
    }

    private static void clear() {
        n = 1;
        iter = 0;
        looping = false;
        slowFleet = null;
        HELD.clear();
        ORDER.clear();
    }

    private static void forward(Object receiver, float dt, int kind) {
        if (!merging()) {
            call(receiver, kind, dt, 1, false);
            return;
        }
        Held h = HELD.get(receiver);
        if (h == null) {
            h = new Held(receiver, kind);
            HELD.put(receiver, h);
            ORDER.add(h);
        }
        h.sum += dt;
        h.last = dt;
        h.count++;
        if (lastIter()) {
            HELD.remove(receiver);
            ORDER.remove(h);
            deliver(h);
        }
    }

    private static void deliver(Held h) {
        call(h.receiver, h.kind, COMPENSATE ? h.sum : h.last, h.count, true);
    }

    private static void call(Object receiver, int kind, float dt, int count, boolean merged) {
        try {
            Method[] m = members(receiver.getClass());
            if (kind == ENTITY) {
                if (DIAG_ENTITY && merged) {
                    ActiveStats.log("[entity] " + receiver.getClass().getSimpleName() + " merged "
                            + count + " steps, dt=" + dt);
                }
                int prev = substeps;
                substeps = count;
                substepLogged = false;
                try {
                    m[2].invoke(receiver, dt, null);
                } finally {
                    substeps = prev;
                }
            } else {
                m[1].invoke(receiver, dt);
            }
        } catch (Throwable t) {
            // 钩子不得影响游戏
        }
    }

    private static void goSlow(Object fleet, boolean slow) {
        try {
            members(fleet.getClass())[0].invoke(fleet, slow);
        } catch (Throwable t) {
            // 钩子不得影响游戏
        }
    }

    private static synchronized Method[] members(Class<?> c) {
        Method[] m = MEMBERS.get(c);
        if (m == null) {
            Method adv = find(c, "advance", 1);
            m = new Method[] {
                    find(c, "goSlowOneFrame", 1),
                    adv != null ? adv : find(c, "advanceAll", 1),
                    find(c, "advance", 2)
            };
            MEMBERS.put(c, m);
        }
        return m;
    }

    /** 沿类层次找名为 name、nParams 个参数的方法; advance 系要求首参为 float。 */
    private static Method find(Class<?> c, String name, int nParams) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (name.equals(m.getName()) && p.length == nParams
                        && p[0] == (name.startsWith("advance") ? float.class : boolean.class)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }
}
