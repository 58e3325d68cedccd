/*
 * Holds the result of each patch. The transformer writes the static String fields below by name
 * (setStatus) and reports every class it sees (noteSeen); at JVM exit report logs one [status]
 * line with each field: its value, or NOT_LOADED when its target class never loaded, or OFF when
 * the class loaded but the patch was never tried.
 */
package astats;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PatchStatus {

    // 由 ActiveStatsTransformer.setStatus 按字段名写入; null = 未设置
    static volatile String commodity;
    static volatile String skipAdvance;
    static volatile String stepMergeCs;
    static volatile String stepMergeCe;
    static volatile String econMerge;
    static volatile String loadEntry;
    static volatile String contrail;
    static volatile String substepSmm;
    static volatile String substepSfm;
    static volatile String entityMerge;

    // 字段名 -> 其目标类 (内部名), 按 [status] 行的顺序
    private static final String[][] TARGETS = {
            {"commodity", "com/fs/starfarer/campaign/econ/CommodityOnMarket"},
            {"skipAdvance", "com/fs/starfarer/campaign/econ/Market"},
            {"stepMergeCs", "com/fs/starfarer/campaign/CampaignState"},
            {"stepMergeCe", "com/fs/starfarer/campaign/CampaignEngine"},
            {"econMerge", "com/fs/starfarer/campaign/econ/Economy"},
            {"loadEntry", "com/fs/starfarer/campaign/save/CampaignGameManager"},
            {"contrail", "com/fs/starfarer/campaign/fleet/ContrailEngineV2"},
            {"substepSmm", "com/fs/starfarer/campaign/fleet/SmoothMovementModule"},
            {"substepSfm", "com/fs/starfarer/campaign/fleet/SmoothFacingModule"},
            {"entityMerge", "com/fs/starfarer/campaign/CampaignEngine"},
    };

    private static final Set<String> TARGET_NAMES = new HashSet<String>();
    // 已加载的目标类 (各加载线程都会写)
    private static final Set<String> SEEN = Collections.synchronizedSet(new HashSet<String>());

    static {
        for (String[] t : TARGETS) {
            TARGET_NAMES.add(t[1]);
        }
    }

    private PatchStatus() {
        // 不实例化
    }

    /** Called (by reflection) for every class the transformer sees; remembers the target classes. */
    public static void noteSeen(String internalClassName) {
        if (TARGET_NAMES.contains(internalClassName)) {
            SEEN.add(internalClassName);
        }
    }

    /** The shutdown hook registered by ActiveStats.premain: logs the [status] line. */
    static void report() {
        try {
            ActiveStats.log(line());
        } catch (Throwable ignored) {
        }
    }

    static String line() {
        String[] values = {commodity, skipAdvance, stepMergeCs, stepMergeCe, econMerge,
                loadEntry, contrail, substepSmm, substepSfm, entityMerge};
        StringBuilder sb = new StringBuilder("[status]");
        for (int i = 0; i < TARGETS.length; i++) {
            String v = values[i];
            if (v == null) {
                v = SEEN.contains(TARGETS[i][1]) ? "OFF" : "NOT_LOADED";
            }
            sb.append(' ').append(TARGETS[i][0]).append('=').append(v);
        }
        return sb.toString();
    }
}
