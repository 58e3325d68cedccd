/*
 * The seven merge categories and their switches. Ids 1..7 are entity, economy, scripts, intel,
 * clock, memory and other, the rows of the transformer's CAT_OWNERS; each is switched by the
 * setting merge.<name>. The transformer reaches this class by reflection (constants, on, __name).
 */
package astats;

public final class MergeSwitches {

    public static final int ENTITY = 1;
    public static final int ECONOMY = 2;
    public static final int SCRIPTS = 3;

    // 下标即类别编号, 0 不用
    private static final String[] NAMES = {
            null, "entity", "economy", "scripts", "intel", "clock", "memory", "other"
    };

    private MergeSwitches() {
        // 不实例化
    }

    /** 设置 merge.<name> 的值; 未知编号为 false。 */
    public static boolean on(int id) {
        String name = __name(id);
        return name != null && AstatsConfig.getBoolean("merge." + name, false);
    }

    /** 类别名; 未知编号为 null。 */
    public static String __name(int id) {
        return (id >= 0 && id < NAMES.length) ? NAMES[id] : null;
    }
}
