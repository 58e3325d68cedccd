/*
 * The agent's start and its log, and the static hooks that the transformer inserts into the
 * game's classes. premain resolves the settings, reads the baseline from the jar on disk and
 * registers the transformer. log writes one whole line to the file named by the log setting, or
 * to standard error when it is empty.
 */
package astats;

import astats.transformer.ActiveStatsTransformer;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every piece of shared state below is guarded by the ActiveStats class lock, either through
 * static synchronized methods or explicit blocks. Each hook catches Throwable, so a reflection
 * failure cancels only that hook's work, never the game call it sits in.
 */
public final class ActiveStats {

    // 日志去处: 第一次写时按 log / log.append 打开, 之后整个运行都用它
    private static PrintStream out;

    private ActiveStats() {
        // 不实例化
    }

    /** -javaagent 入口: 配置行 -> 基准 (必须先于游戏类加载) -> 注册改写器。 */
    public static void premain(String args, Instrumentation inst) {
        // These two lines go through write directly, so they carry no [astats] prefix. They are
        // also the first writes, so the log file is opened here.
        write(AstatsConfig.startupLine());
        write(AstatsConfig.detailLine());
        ActiveStatsTransformer.initBaseline();
        // The hook runs at JVM exit, so the [status] line reflects every class the transformer saw
        // during the whole run.
        Runtime.getRuntime().addShutdownHook(new Thread("astats-status") {
            @Override
            public void run() {
                PatchStatus.report();
            }
        });
        inst.addTransformer(new ActiveStatsTransformer());
    }

    /** 一行日志, 前缀 [astats]。 */
    public static void log(String msg) {
        write("[astats]" + msg);
    }

    private static synchronized void write(String line) {
        try {
            // out is assigned only after the stream opens. If opening throws, out stays null, each
            // later line tries to open the file again, and that line goes to stderr.
            if (out == null) {
                // A log setting that is only whitespace counts as empty and selects System.err.
                String path = AstatsConfig.get("log", "").trim();
                // log.append=false: 本次运行的第一行起重写文件
                out = path.isEmpty() ? System.err
                        : new PrintStream(new FileOutputStream(path,
                                AstatsConfig.getBoolean("log.append", false)), true, "UTF-8");
            }
            out.println(line);
            // The file stream is already auto-flushing; this flush also covers System.err.
            out.flush();
        } catch (Throwable t) {
            // 文件打不开: 这一行退回 stderr
            System.err.println(line);
        }
    }

    // ---- 活跃清单: 有临时修正 (tempMods 非空) 的 MutableStatWithTempMods, 按对象身份 ----

    private static final String MST_NAME = "com.fs.starfarer.api.combat.MutableStatWithTempMods";

    /** Same rule as the transformer's APPLY: only then does a hook feed the active commodities. */
    private static final boolean APPLY =
            "apply".equalsIgnoreCase(AstatsConfig.get("mode", "verify"))
                    && AstatsConfig.getBoolean("enabled", true);
    private static final boolean DIAG_ECON = AstatsConfig.getBoolean("diag.econ", false);

    /**
     * Identity sets track each stat or commodity object separately, even when two objects are
     * equal by equals().
     */
    private static final Set<Object> ACTIVE = identitySet();
    private static final Set<Object> ACTIVE_COMMODITIES = identitySet();
    // verifyMarket 已报过的 stat / 商品 (每个只报一次)
    private static final Set<Object> REPORTED = identitySet();

    // 自上一行 [econ] (或读档) 以来跳过的次数
    private static long skippedAdvances;
    /**
     * Both counters restart at zero after each [econ] line and at beginWorldLoad.
     */
    private static long skippedReapplies;
    // tickActive 累计的游戏天数, 与上次记日志时的整天数
    private static double days;
    private static long loggedDay;

    // 按类缓存的反射成员: stat 类 -> {tempMods 字段, advance(float)}; 商品类 -> {stat 字段[], reapplyEventMod(), getId()}
    private static final Map<Class<?>, Object[]> STAT_MEMBERS = new HashMap<Class<?>, Object[]>();
    /**
     * Cached per runtime class. Index 0 holds a Field[] of stat fields, index 1 reapplyEventMod
     * and index 2 getId, as commodityMembers builds them.
     */
    private static final Map<Class<?>, Object[]> COMMODITY_MEMBERS = new HashMap<Class<?>, Object[]>();

    /** addTemporaryMod* 返回前: stat 进清单。 */
    public static synchronized void register(Object stat) {
        if (stat != null) {
            ACTIVE.add(stat);
        }
    }

    /** removeTemporaryMod / advance 返回前: stat 恰在 tempMods 非空时留在清单上。 */
    public static synchronized void syncOne(Object stat) {
        if (stat == null) {
            return;
        }
        // Example: a stat with one temporary mod stays listed; when removeTemporaryMod takes out
        // the last one, the map is empty and the stat leaves the list.
        if (hasTempMods(stat)) {
            ACTIVE.add(stat);
        } else {
            ACTIVE.remove(stat);
        }
    }

    /** Market.advance 的第 2~5 个 stat.advance: 在清单上才推进, 否则跳过并计数。 */
    public static void skipAdvance(Object stat, float amount) {
        try {
            synchronized (ActiveStats.class) {
                // Only the membership test runs under the lock; the stat's own advance is invoked
                // after the lock is released.
                if (!ACTIVE.contains(stat)) {
                    skippedAdvances++;
                    return;
                }
            }
            ((Method) statMembers(stat.getClass())[1]).invoke(stat, amount);
        } catch (Throwable t) {
            // 钩子不能弄坏游戏
        }
    }

    /** addTradeMod* 返回前: 同步商品的每个 stat 字段; 有一个在清单上, 商品即活跃。 */
    public static synchronized void registerCommodity(Object commodity) {
        try {
            boolean any = false;
            // Includes MutableStatWithTempMods fields declared in superclasses, as collected by
            // commodityMembers.
            Field[] fs = (Field[]) commodityMembers(commodity.getClass())[0];
            for (int i = 0; i < fs.length; i++) {
                Object stat = fs[i].get(commodity);
                if (stat != null) {
                    syncOne(stat);
                    // Every stat field is still synced after any becomes true; only the verdict is
                    // accumulated.
                    any |= ACTIVE.contains(stat);
                }
            }
            // Example: a commodity with two stat fields, one still carrying temporary mods, is
            // active; once both are empty it is removed.
            if (any) {
                ACTIVE_COMMODITIES.add(commodity);
            } else {
                ACTIVE_COMMODITIES.remove(commodity);
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** 替换 Market.advance 的第一个 getCommodities(): list 中的活跃商品, 保持原顺序。 */
    @SuppressWarnings("unchecked")
    public static synchronized List<Object> wrapCommodities(Object market, Object list) {
        try {
            // Builds a new list, so the game's list is left unchanged and its order is kept.
            List<Object> out = new ArrayList<Object>();
            for (Object c : (Iterable<Object>) list) {
                if (ACTIVE_COMMODITIES.contains(c)) {
                    out.add(c);
                }
            }
            return out;
        } catch (Throwable t) {
            // 出错时原样交回, 市场照原版推进
            return list instanceof List ? (List<Object>) list : new ArrayList<Object>();
        }
    }

    /** 替换 Market.advance 里的 reapplyEventMod(): 活跃商品才调用, 否则跳过并计数。 */
    public static void skipReapply(Object commodity) {
        try {
            synchronized (ActiveStats.class) {
                // The counter only grows here and is reported and reset by tickActive.
                if (!ACTIVE_COMMODITIES.contains(commodity)) {
                    skippedReapplies++;
                    return;
                }
            }
            ((Method) commodityMembers(commodity.getClass())[1]).invoke(commodity);
        } catch (Throwable t) {
            // 忽略
        }
    }

    /**
     * Market.advance 读 industries 之前 (各模式): 有临时修正却不在清单上的 stat, 或有这种 stat
     * 却不活跃的商品, 都是漏登记; 每个只记一次 [verify] 并补上。verify 模式下没有钩子维护活跃商品,
     * 那里只默默补上。
     */
    @SuppressWarnings("unchecked")
    public static synchronized void verifyMarket(Object commodities) {
        try {
            for (Object c : (Iterable<Object>) commodities) {
                Object[] m = commodityMembers(c.getClass());
                Field[] fs = (Field[]) m[0];
                boolean withMods = false;
                for (int i = 0; i < fs.length; i++) {
                    Object stat = fs[i].get(c);
                    if (stat == null || !hasTempMods(stat)) {
                        continue;
                    }
                    withMods = true;
                    // Set.add is true only for a newly added element, and REPORTED.add runs only
                    // when the stat was missing. Each stat is therefore logged at most once until
                    // beginWorldLoad clears REPORTED.
                    if (ACTIVE.add(stat) && REPORTED.add(stat)) {
                        log("[verify] miss: stat " + idOf(c, m) + "." + fs[i].getName()
                                + " has temporary mods but was not on the active list; registered");
                    }
                }
                // The commodity is added in every mode. REPORTED.add and the log line run only
                // when APPLY is true, because of && short-circuiting.
                if (withMods && ACTIVE_COMMODITIES.add(c) && APPLY && REPORTED.add(c)) {
                    log("[verify] miss: commodity " + idOf(c, m)
                            + " has a stat with temporary mods but was not active; activated");
                }
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** Market.readResolve: 读档后按 registerCommodity 的规则从读入的 stat 重建清单。 */
    @SuppressWarnings("unchecked")
    public static synchronized void rebuildForMarket(Object allCommodities) {
        try {
            for (Object c : (Iterable<Object>) allCommodities) {
                // registerCommodity takes the same class lock, which is reentrant, so the nested
                // call does not block.
                registerCommodity(c);
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /**
     * Economy.advance, 参数是本次的游戏天数: 去掉没有一个 stat 还在清单上的商品;
     * diag.econ=true 时每跨过一个整天记一行 [econ]。
     */
    public static synchronized void tickActive(float amount) {
        try {
            // Removal goes through the iterator because the set is changed while it is being
            // walked.
            for (Iterator<Object> it = ACTIVE_COMMODITIES.iterator(); it.hasNext(); ) {
                Object c = it.next();
                Field[] fs = (Field[]) commodityMembers(c.getClass())[0];
                boolean any = false;
                // The loop stops at the first stat still on ACTIVE; a commodity is dropped only
                // when none of its stats are listed.
                for (int i = 0; i < fs.length && !any; i++) {
                    Object stat = fs[i].get(c);
                    any = stat != null && ACTIVE.contains(stat);
                }
                if (!any) {
                    it.remove();
                }
            }
            if (DIAG_ECON) {
                days += amount;
                // Example: amounts 0.6 and 0.6 give days=1.2 and floor 1 > loggedDay 0, so day=1
                // is logged. A further 0.6 gives 1.8, floor is still 1, and nothing is logged.
                long day = (long) Math.floor(days);
                if (day > loggedDay) {
                    loggedDay = day;
                    log("[econ] day=" + day + " stats=" + ACTIVE.size()
                            + " commodities=" + ACTIVE_COMMODITIES.size()
                            + " skippedAdvance=" + skippedAdvances
                            + " skippedReapply=" + skippedReapplies);
                    skippedAdvances = 0;
                    skippedReapplies = 0;
                }
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** 新开局 / 读档入口: 清空清单、活跃商品、计数与 StatIndex, 记一行。 */
    public static synchronized void beginWorldLoad() {
        try {
            // The sizes are logged before the sets are cleared, so the line shows what the
            // previous world left.
            log("[load] world load begins: active list emptied (stats=" + ACTIVE.size()
                    + " commodities=" + ACTIVE_COMMODITIES.size() + ")");
            ACTIVE.clear();
            ACTIVE_COMMODITIES.clear();
            REPORTED.clear();
            skippedAdvances = 0;
            skippedReapplies = 0;
            days = 0;
            loggedDay = 0;
            // StatIndex holds stat objects by identity too, and the loaded world's stats are new
            // objects.
            StatIndex.reset();
        } catch (Throwable t) {
            // 忽略
        }
    }

    private static Set<Object> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    }

    /** tempMods 非空; 读不出时当作非空 (多推进一次无害, 漏推进会冻结数值)。 */
    private static boolean hasTempMods(Object stat) {
        try {
            // Index 0 of the cached members is the tempMods field; its value is read as a Map.
            Map<?, ?> mods = (Map<?, ?>) ((Field) statMembers(stat.getClass())[0]).get(stat);
            return mods != null && !mods.isEmpty();
        } catch (Throwable t) {
            return true;
        }
    }

    private static synchronized Object[] statMembers(Class<?> c) throws Exception {
        Object[] m = STAT_MEMBERS.get(c);
        if (m == null) {
            // tempMods may be declared on a superclass, so the hierarchy is searched. getMethod
            // finds only a public advance(float), inherited ones included.
            Field f = findField(c, "tempMods");
            f.setAccessible(true);
            m = new Object[] {f, c.getMethod("advance", float.class)};
            STAT_MEMBERS.put(c, m);
        }
        return m;
    }

    private static synchronized Object[] commodityMembers(Class<?> c) throws Exception {
        Object[] m = COMMODITY_MEMBERS.get(c);
        if (m == null) {
            List<Field> stats = new ArrayList<Field>();
            // Walks the class and all of its superclasses. Only instance fields whose declared
            // type has the name MST_NAME are kept.
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                Field[] fs = k.getDeclaredFields();
                for (int i = 0; i < fs.length; i++) {
                    if (!Modifier.isStatic(fs[i].getModifiers())
                            && MST_NAME.equals(fs[i].getType().getName())) {
                        fs[i].setAccessible(true);
                        stats.add(fs[i]);
                    }
                }
            }
            // If reapplyEventMod or getId is missing, getMethod throws, nothing is cached, and the
            // caller's catch skips the commodity.
            m = new Object[] {stats.toArray(new Field[stats.size()]),
                    c.getMethod("reapplyEventMod"), c.getMethod("getId")};
            COMMODITY_MEMBERS.put(c, m);
        }
        return m;
    }

    /**
     * Returns the declaration from the most specific class that has the field.
     */
    private static Field findField(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // 往父类找
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String idOf(Object commodity, Object[] members) {
        try {
            // String.valueOf prints a null id as "null"; "?" appears only when the call itself
            // fails.
            return String.valueOf(((Method) members[2]).invoke(commodity));
        } catch (Throwable t) {
            return "?";
        }
    }
}
