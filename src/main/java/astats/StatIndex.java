/*
 * Index of MutableStat modifiers by source id: for each id, the stats (by identity) that carry a
 * modifier of that source, with the kinds it has (flat 1, percent 2, mult 4). The hooks are
 * inserted into MutableStat by rewriteStatIndex. It works only while index.enabled is true and
 * only for the ids listed in index.keys (empty: every id); both are read once, at the first hook
 * call. Each change in the number of stats of an id is logged as "[index] <id> stats=<count>".
 * ActiveStats.beginWorldLoad empties it, since the loaded stats are new objects.
 */
package astats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatIndex {

    // id -> (stat -> 修正种类位)
    private static final Map<String, Map<Object, Integer>> INDEX =
            new HashMap<String, Map<Object, Integer>>();

    // stat 类 -> {flatMods, percentMods, multMods} 字段 (缺的为 null)
    private static final Map<Class<?>, Field[]> MOD_FIELDS = new HashMap<Class<?>, Field[]>();
    private static final String[] MOD_NAMES = {"flatMods", "percentMods", "multMods"};

    private StatIndex() {
        // 不实例化
    }

    /** 设置在第一次用到时读一次 (类初始化即读取)。 */
    private static final class Settings {
        static final boolean ENABLED = AstatsConfig.getBoolean("index.enabled", false);
        // 空集合 = 所有 id
        static final Set<String> KEYS = new HashSet<String>();

        static {
            String[] parts = AstatsConfig.get("index.keys", "").split(",");
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].trim().isEmpty()) {
                    KEYS.add(parts[i].trim());
                }
            }
        }
    }

    /** modify* 存 needsRecompute 之后: stat 带有来源 id 的 mask 类修正。 */
    public static synchronized void touch(Object stat, String id, int mask) {
        try {
            if (wanted(id)) {
                Map<Object, Integer> stats = INDEX.get(id);
                Integer bits = stats == null ? null : stats.get(stat);
                put(id, stat, (bits == null ? 0 : bits.intValue()) | mask);
            }
        } catch (Throwable t) {
            // 钩子不能弄坏游戏
        }
    }

    /** unmodifyFlat/Percent/Mult/unmodify(String) 返回前: 清掉 mask 位, 为 0 时去掉这一项。 */
    public static synchronized void untouch(Object stat, String id, int mask) {
        try {
            Map<Object, Integer> stats = wanted(id) ? INDEX.get(id) : null;
            Integer bits = stats == null ? null : stats.get(stat);
            if (bits != null) {
                put(id, stat, bits.intValue() & ~mask);
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** unmodify() 返回前: stat 从所有 id 下去掉。 */
    public static synchronized void untouchAll(Object stat) {
        try {
            if (!Settings.ENABLED) {
                return;
            }
            List<String> ids = new ArrayList<String>(INDEX.keySet());
            for (int i = 0; i < ids.size(); i++) {
                put(ids.get(i), stat, 0);
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** applyMods / readResolve 返回前: 去掉 stat 的各项, 再按它自己的三张修正表重建。 */
    public static synchronized void reindex(Object stat) {
        try {
            if (!Settings.ENABLED) {
                return;
            }
            // 新的 id -> 种类位
            Map<String, Integer> now = new LinkedHashMap<String, Integer>();
            Field[] fs = modFields(stat.getClass());
            for (int k = 0; k < fs.length; k++) {
                Map<?, ?> mods = fs[k] == null ? null : (Map<?, ?>) fs[k].get(stat);
                if (mods == null) {
                    continue;
                }
                for (Object key : mods.keySet()) {
                    String id = (String) key;
                    if (wanted(id)) {
                        Integer bits = now.get(id);
                        now.put(id, (bits == null ? 0 : bits.intValue()) | (1 << k));
                    }
                }
            }
            // 旧项里没出现的 id 清掉, 其余覆盖
            List<String> ids = new ArrayList<String>(INDEX.keySet());
            for (int i = 0; i < ids.size(); i++) {
                if (!now.containsKey(ids.get(i))) {
                    put(ids.get(i), stat, 0);
                }
            }
            for (Map.Entry<String, Integer> e : now.entrySet()) {
                put(e.getKey(), stat, e.getValue().intValue());
            }
        } catch (Throwable t) {
            // 忽略
        }
    }

    /** 读档开始时清空 (ActiveStats.beginWorldLoad)。 */
    static synchronized void reset() {
        INDEX.clear();
    }

    private static boolean wanted(String id) {
        return Settings.ENABLED && id != null && (Settings.KEYS.isEmpty() || Settings.KEYS.contains(id));
    }

    /** 记下 stat 在 id 下的种类位 (0 = 去掉); 该 id 的 stat 数变了就记一行。 */
    private static void put(String id, Object stat, int bits) {
        Map<Object, Integer> stats = INDEX.get(id);
        if (stats == null) {
            if (bits == 0) {
                return;
            }
            stats = new IdentityHashMap<Object, Integer>();
            INDEX.put(id, stats);
        }
        int before = stats.size();
        if (bits == 0) {
            stats.remove(stat);
        } else {
            stats.put(stat, Integer.valueOf(bits));
        }
        if (stats.size() != before) {
            ActiveStats.log("[index] " + id + " stats=" + stats.size());
        }
        if (stats.isEmpty()) {
            INDEX.remove(id);
        }
    }

    private static Field[] modFields(Class<?> c) {
        Field[] fs = MOD_FIELDS.get(c);
        if (fs == null) {
            fs = new Field[MOD_NAMES.length];
            for (int i = 0; i < MOD_NAMES.length; i++) {
                for (Class<?> k = c; k != null && fs[i] == null; k = k.getSuperclass()) {
                    try {
                        fs[i] = k.getDeclaredField(MOD_NAMES[i]);
                        fs[i].setAccessible(true);
                    } catch (NoSuchFieldException e) {
                        // 往父类找
                    }
                }
            }
            MOD_FIELDS.put(c, fs);
        }
        return fs;
    }
}
