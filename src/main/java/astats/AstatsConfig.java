/*
 * Resolves every astats setting once, when the class is first loaded. It locates at most one
 * properties file. Then, for each key in the built-in list, it takes a system property, else the
 * file value, else the default, and records where each value came from. VALUES, SOURCES, the
 * loaded path and the warning text are shared static state: reload fills them and the getters and
 * the two report lines only read them. No failure escapes; each becomes a default value and, for
 * file problems, a warning. The typed getters parse the stored strings on every call and fall back
 * on empty or bad input.
 */
package astats;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * astats 配置中心. 单一配置文件 active-stats.properties:
 * 文件不存在 / 读不出 / 某项解析失败 / -Dastats.config 指错 -> 降级到默认值, 不抛
 * (整文件打不开 -> 全部默认 + warn)。
 *
 * 搜索优先级 (只采纳最先找到的那个文件):
 *   1) -Dastats.config=PATH   (用户主动指定, 指错只 warn 不回退)
 *   2) System.getProperty("user.dir")/active-stats.properties
 *   3) user.dir 的父目录/active-stats.properties
 *
 * 值来源优先级: -Dastats.<key> 系统属性 → active-stats.properties → 清单内置默认值。
 */
public final class AstatsConfig {

    public static final String FILE_NAME = "active-stats.properties";
    /**
     * Prefix for per-key system properties, so the key log.append is overridden by
     * -Dastats.log.append.
     */
    private static final String PROP_PREFIX = "astats.";

    // 实际取到的最终值 (key -> value)
    private static final Map<String, String> VALUES = new LinkedHashMap<String, String>();
    // key -> 来源标签: file / sysprop / default
    private static final Map<String, String> SOURCES = new LinkedHashMap<String, String>();

    // 找到的文件绝对路径 (null=没找到文件, 全部走默认值)
    private static String LOADED_FROM = null;
    // 读取过程的警告 (最终拼进启动行)
    private static final StringBuilder WARNINGS = new StringBuilder();

    // 配置总清单: {key, 默认值}
    private static final String[][] DEFAULTS = {
            // key, default
            {"enabled", "true"},
            {"mode", "apply"},
            {"log", ""},
            {"log.append", "false"},
            {"stepmerge", "false"},
            {"entitymerge", "false"},
            {"merge.entity", "false"},
            {"merge.economy", "false"},
            {"merge.scripts", "false"},
            {"merge.intel", "false"},
            {"merge.clock", "false"},
            {"merge.memory", "false"},
            {"merge.other", "false"},
            {"dtsub", "false"},
            {"dtsub.smooth", "false"},
            {"dtsub.verbose", "false"},
            {"dtsmooth.wallclock", "true"},
            {"dtsmooth.fixedstep", "true"},
            {"dtsmooth.adaptivegrid", "true"},
            {"dtsmooth.window", "0"},
            {"dtsmooth.lag", "1.0"},
            {"merge.compensate", "true"},
            {"diag.entity", "false"},
            {"diag.motion", "false"},
            {"diag.timing", "false"},
            {"diag.econ", "false"},
            {"diag.mstdump", "false"},
            {"diag.msttrace", "false"},
            {"diag.orbit", "false"},
            {"diag.ringband", "false"},
            {"index.enabled", "false"},
            {"index.keys", ""},
    };

    static {
        // Runs once, when the class is initialised, so every getter sees fully populated maps;
        // later changes to the file or to system properties are ignored unless __testReload is
        // called.
        reload();
    }

    /**
     * 读文件 + 填 VALUES/SOURCES (逐层防护, 不抛). 类加载时调一次。
     */
    private static void reload() {
        // 1) 定位文件 (整段 try, 出错只是没文件 -> 全默认)
        String path = null;
        Properties props = null;
        // Any throwable from locating or parsing becomes a warning and an empty file layer instead
        // of a failed class initialisation. That includes Properties.load rejecting a malformed
        // escape.
        try {
            path = locateFile();
            if (path != null) {
                props = load(path);
            }
        } catch (Throwable t) {
            warn("读取配置文件失败，降级到默认值: " + t);
            props = null;
        }
        // The path is stored whether or not loading it succeeded. If load threw, the startup line
        // still names the file next to the WARN text while every value is a default.
        LOADED_FROM = path;

        // 2) 逐 key 取值
        for (int i = 0; i < DEFAULTS.length; i++) {
            // Only keys listed in DEFAULTS are resolved. Any other key in the file or in astats.*
            // system properties is never read, and get on it returns the caller's fallback.
            String key = DEFAULTS[i][0];
            String def = DEFAULTS[i][1];
            // 优先级: 系统属性 > 文件 > 默认
            String sys = null;
            // Under a security manager getProperty can throw SecurityException; that case is
            // treated as unset.
            try {
                sys = System.getProperty(PROP_PREFIX + key);
            } catch (Throwable t) { sys = null; }
            // A system property wins even when empty, so -Dastats.log= stores the empty string
            // with source sysprop. It is stored untrimmed, unlike file values, which is why the
            // typed getters trim again.
            if (sys != null) {
                VALUES.put(key, sys);
                SOURCES.put(key, "sysprop");
                continue;
            }
            if (props != null) {
                String fileVal = props.getProperty(key);
                if (fileVal != null) {
                        // File values are trimmed, so "true   " with trailing spaces is stored as
                        // true.
                        VALUES.put(key, fileVal.trim());
                        SOURCES.put(key, "file");
                        continue;
                    }
            }
            VALUES.put(key, def);
            SOURCES.put(key, "default");
        }
    }

    /** 测试用: 清空并重读文件与 -D 系统属性, 重建 VALUES/SOURCES。 */
    public static void __testReload() {
        // WARNINGS is not cleared, so warnings from earlier loads stay in the startup line;
        // LOADED_FROM is simply overwritten by reload.
        VALUES.clear();
        SOURCES.clear();
        reload();
    }

    private AstatsConfig() {
        // 不实例化
    }

    /**
     * 按优先级找文件: -Dastats.config > user.dir > user.dir 的父目录,
     * 采纳最先存在的那个; -Dastats.config 指错不回退。出错一律当作没找到。
     */
    private static String locateFile() {
        // 1) -Dastats.config=PATH  (用户主动指定, 指错只 warn 不回退)
        try {
            // A blank or whitespace-only value counts as not given and falls through to the
            // directory search.
            String explicit = System.getProperty("astats.config");
            if (explicit != null && !explicit.trim().isEmpty()) {
                File ef = new File(explicit.trim());
                if (ef.isFile()) {
                    return ef.getAbsolutePath();
                }
                warn("-Dastats.config 指定的文件不存在，本次只用默认值（不回退其它路径）: " + explicit);
                // 显式指定文件但不存在, 不回退其它找法: 让用户知道没按他的来, 避免悄悄用了别的。
                return null;
            }
        } catch (Throwable t) {
            // 忽略, 继续往下找
        }

        // 2) user.dir
        String dirCfg = null;
        try {
            String userDir = System.getProperty("user.dir");
            if (userDir != null && !userDir.isEmpty()) {
                File cand = new File(userDir, FILE_NAME);
                // isFile rejects directories as well as missing paths, so a directory with this
                // name is skipped.
                if (cand.isFile()) {
                    dirCfg = cand.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            dirCfg = null;
        }
        if (dirCfg != null) {
            return dirCfg;
        }

        // 3) user.dir 的父目录
        try {
            String userDir = System.getProperty("user.dir");
            if (userDir != null && !userDir.isEmpty()) {
                // getParentFile returns null when user.dir is a filesystem root, which ends the
                // search with no file.
                File parent = new File(userDir).getParentFile();
                if (parent != null) {
                    File cand = new File(parent, FILE_NAME);
                    if (cand.isFile()) {
                        return cand.getAbsolutePath();
                    }
                }
            }
        } catch (Throwable t) {
            // 上溯失败, 就是没找到文件 -> 全默认
        }

        return null;
    }

    /** 读 properties, 文件读不出抛出交给上层整体 try。 */
    private static Properties load(String path) throws Exception {
        Properties p = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // Properties.load(InputStream) decodes ISO-8859-1, so characters outside Latin-1 must
            // be written as unicode escapes in the file.
            p.load(in);
        } finally {
            if (in != null) {
                // Close failures are swallowed so a file that was fully read is not discarded
                // because of them.
                try { in.close(); } catch (Throwable t) { /* 吞掉 */ }
            }
        }
        return p;
    }

    private static void warn(String msg) {
        // Messages are joined with semicolons into one growing string that nothing trims or caps.
        if (WARNINGS.length() > 0) {
            WARNINGS.append("; ");
        }
        WARNINGS.append(msg);
    }

    // --- getter ---

    /** 字符串值, 取不到返回 fallback。 */
    public static String get(String key, String fallback) {
        String v = VALUES.get(key);
        return (v != null) ? v : fallback;
    }

    /** true (不分大小写) -> true, 其它 -> false。取不到或为空用 fallback。 */
    public static boolean getBoolean(String key, boolean fallback) {
        // Only the word true, in any case and with surrounding spaces, yields true. Values such as
        // yes, 1 or a typo yield false, not the fallback; only a missing or empty value gives the
        // fallback.
        String v = VALUES.get(key);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        return "true".equalsIgnoreCase(v.trim());
    }

    /** 浮点值, 取不到/解析失败返回 fallback。 */
    public static float getFloat(String key, float fallback) {
        String v = VALUES.get(key);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            // dtsmooth.lag with its default 1.0 returns 1.0f; text that does not parse returns the
            // fallback.
            return Float.parseFloat(v.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 整数值, 取不到/解析失败返回 fallback。 */
    public static int getInt(String key, int fallback) {
        String v = VALUES.get(key);
        if (v == null || v.trim().isEmpty()) {
            return fallback;
        }
        try {
            // A decimal such as 1.0 fails Integer.parseInt and yields the fallback, so an int key
            // like dtsmooth.window must hold a whole number such as 0.
            return Integer.parseInt(v.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** 某个 key 的实际取值来源: file / sysprop / default。 */
    public static String sourceOf(String key) {
        String s = SOURCES.get(key);
        // Unknown keys report default, in line with get returning the caller's fallback for them.
        return (s != null) ? s : "default";
    }

    /** 实际加载到的文件绝对路径, null=全默认。 */
    public static String loadedFrom() {
        return LOADED_FROM;
    }

    /**
     * 单行启动行: 只印找到的文件路径或 none(全部默认), 有警告时追加 WARN 段。
     */
    public static String startupLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("[astats][config] ");
        // Shows none both when no file was found and when -Dastats.config pointed at nothing;
        // per-key sources appear only in detailLine.
        sb.append("source=")
          .append(LOADED_FROM == null ? "none(全部默认)" : ("file:" + LOADED_FROM));
        String warnTxt = WARNINGS.toString();
        if (!warnTxt.isEmpty()) {
            sb.append("  WARN:").append(warnTxt);
        }
        return sb.toString();
    }

    /** 详细行: 把所有 key=value(source) 一行列出, 用于日志/debug。 */
    public static String detailLine() {
        StringBuilder sb = new StringBuilder();
        sb.append("[astats][config] ");
        boolean first = true;
        // Entries come out in DEFAULTS order because LinkedHashMap keeps insertion order. An empty
        // value prints as (unset), e.g. log=(unset)(default).
        for (Map.Entry<String, String> en : VALUES.entrySet()) {
            if (!first) {
                sb.append("  ");
            }
            first = false;
            String k = en.getKey();
            String v = en.getValue();
            sb.append(k).append('=').append(v.isEmpty() ? "(unset)" : v)
              .append('(').append(sourceOf(k)).append(')');
        }
        return sb.toString();
    }
}
