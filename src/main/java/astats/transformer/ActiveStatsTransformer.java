/*
 * Rewrites the bytecode of a fixed set of game classes as they load, inserting static calls into
 * the astats hook classes. transform dispatches on the internal class name to one rewriter per
 * target. Each rewriter first counts anchor instructions in a read-only pass and writes the class
 * only when every count matches. Otherwise it returns null, which leaves the class unchanged.
 * Before rewriting, inputClean compares CampaignState and CampaignEngine with the baseline bytes
 * that initBaseline reads from disk; afterwards structuralEquals or mstDeepCheck checks the output
 * against the input. The shared field mstState, set when MutableStatWithTempMods is transformed,
 * gates the Market and CommodityOnMarket rewrites, so that class must load first for them to
 * apply.
 */
package astats.transformer;

import astats.ActiveStats;
import astats.AstatsConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ActiveStatsTransformer implements ClassFileTransformer {

    /**
     * Owner of the two load-entry methods that rewriteLoadEntry prefixes with
     * ActiveStats.beginWorldLoad.
     */
    private static final String CGM = "com/fs/starfarer/campaign/save/CampaignGameManager";

    /**
     * Read once during static initialisation. rewriteStepMerge requires it; rewriteStepMergeEngine
     * accepts it or the scripts category switch. stepMergeEnabled re-reads the same key at call
     * time instead.
     */
    private static final boolean STEPMERGE = AstatsConfig.getBoolean("stepmerge", false);
    private static final String CS_CLS = "com/fs/starfarer/campaign/CampaignState";
    private static final String CE_CLS = "com/fs/starfarer/campaign/CampaignEngine";
    /**
     * Owner of every static method the step-merge, entity-merge and category-merge rewrites call.
     * Its method names and descriptors must match the strings used here, or the rewritten class
     * fails with NoSuchMethodError when the inserted call first runs.
     */
    private static final String PROBE = "astats/StepMergeProbe";

    private static final String MST = "com/fs/starfarer/api/combat/MutableStatWithTempMods";
    private static final String MUTSTAT = "com/fs/starfarer/api/combat/MutableStat";

    /**
     * Target of the index hooks added by rewriteStatIndex. The descriptors below select which
     * MutableStat methods are hooked (SI_MOD_DESC, SI_ONE_DESC) and give the descriptors of the
     * hooks that are called (SI_TOUCH_DESC, SI_REINDEX_DESC).
     */
    private static final String STATINDEX = "astats/StatIndex";
    private static final String SI_MOD_DESC = "(Ljava/lang/String;FLjava/lang/String;)V";
    private static final String SI_ONE_DESC = "(Ljava/lang/String;)V";
    private static final String SI_TOUCH_DESC = "(Ljava/lang/Object;Ljava/lang/String;I)V";
    private static final String SI_REINDEX_DESC = "(Ljava/lang/Object;)V";
    /**
     * Names that statIndexKind classifies as kind 1, but only when paired with SI_MOD_DESC.
     */
    private static final String[] SI_MODIFY =
            {"modifyFlat","modifyPercent","modifyMult","modifyFlatAlways","modifyPercentAlways","modifyMultAlways"};
    /**
     * Names classified as kind 2 with SI_ONE_DESC; "unmodify" with "()V" is matched separately as
     * kind 3.
     */
    private static final String[] SI_UNMOD_ONE = {"unmodifyFlat","unmodifyPercent","unmodifyMult","unmodify"};
    /**
     * rewriteStatIndex discards its output when fewer than this many calls were inserted across
     * all five kinds.
     */
    private static final int SI_MIN_HOOKS = 15;
    private static final String MKT = "com/fs/starfarer/campaign/econ/Market";
    private static final String ECO = "com/fs/starfarer/campaign/econ/Economy";
    private static final String CO = "com/fs/starfarer/campaign/econ/CommodityOnMarket";
    /**
     * Receiver of the static hooks (register, syncOne, skipAdvance, wrapCommodities, tickActive
     * and others) that the MST, Market, Commodity, Economy and load-entry rewrites insert.
     */
    private static final String HOOK = "astats/ActiveStats";

    /**
     * Gates the contrail rewrite; it is checked both in transformImpl and again inside
     * rewriteContrail.
     */
    private static final boolean DTSUB = AstatsConfig.getBoolean("dtsub", false);
    private static final String TRAIL = "com/fs/starfarer/campaign/fleet/ContrailEngineV2";

    private static final String SMM = "com/fs/starfarer/campaign/fleet/SmoothMovementModule";
    private static final String SFM = "com/fs/starfarer/campaign/fleet/SmoothFacingModule";

    /**
     * rewriteCommodity hooks the returns of these methods only when their descriptor also ends in
     * ")V".
     */
    private static final String[] CO_TRADE_METHODS = {"addTradeMod", "addTradeModPlus", "addTradeModMinus"};

    private static final String GLOBAL_CLS = "com/fs/starfarer/api/Global";
    private static final String SECTOR_API = "com/fs/starfarer/api/campaign/SectorAPI";
    private static final String CLOCK_API = "com/fs/starfarer/api/campaign/CampaignClockAPI";
    private static final String RB = "com/fs/starfarer/campaign/RingBand";
    /**
     * isOrbitClass matches a class name against these three; each gets the same probe rewrite when
     * diag.orbit is on.
     */
    private static final String[] ORBIT_CLASSES = {
            "com/fs/starfarer/campaign/CircularOrbit",
            "com/fs/starfarer/campaign/CircularOrbitPointDown",
            "com/fs/starfarer/campaign/CircularOrbitWithSpin"
    };
    /**
     * True only when mode equals "apply" ignoring case and enabled is true; any other mode, such as
     * "verify", makes it false. When false, Economy and Commodity are left unchanged, and Market
     * receives only its verify and readResolve hooks.
     */
    private static final boolean APPLY =
            "apply".equalsIgnoreCase(AstatsConfig.get("mode", "verify"))
                    && AstatsConfig.getBoolean("enabled", true);

    /**
     * rewriteMst hooks these names only when the descriptor also starts with "(F" and ends with
     * ")V".
     */
    private static final String[] REGISTER_METHODS =
            {"addTemporaryModFlat", "addTemporaryModMult", "addTemporaryModPercent"};

    /**
     * -1, "?" and null mean initBaseline found no copy. A null byte array makes inputClean accept
     * any input for that class. The fields are volatile because initBaseline and transform may run
     * on different threads.
     */
    private static volatile int BASE_CS_LEN = -1, BASE_CE_LEN = -1;
    private static volatile String BASE_CS_SHA = "?", BASE_CE_SHA = "?";
    private static volatile byte[] BASE_CS_BYTES, BASE_CE_BYTES;

    /**
     * Returns the class file bytes read straight from the game jar on disk, so they do not pass
     * through class loaders or other agents. The four candidate paths are tried in order: relative
     * to the working directory, then a sibling core folder, then the same two under user.dir. The
     * first jar that contains the entry wins, and null means no candidate had it.
     */
    private static byte[] readOriginalFromJar(String internalName) {
        String[] cand = new String[4];
        cand[0] = "starfarer_obf.jar";
        cand[1] = "../starsector-core/starfarer_obf.jar";
        // Reading user.dir is wrapped because a security manager may refuse it; a null value just
        // drops the last two candidates.
        String ud = null;
        try {
            ud = System.getProperty("user.dir");
        } catch (Throwable ignored) {
        }
        cand[2] = ud == null
                ? null
                : ud + File.separator + "starsector-core" + File.separator + "starfarer_obf.jar";
        cand[3] = ud == null
                ? null
                : ud + File.separator + ".." + File.separator + "starsector-core" + File.separator
                        + "starfarer_obf.jar";
        // Null candidates and paths that are not regular files are skipped without opening
        // anything.
        for (int idx = 0; idx < cand.length; idx++) {
            String p = cand[idx];
            if (p == null) {
                continue;
            }
            File f = new File(p);
            if (!f.isFile()) {
                continue;
            }
            // try-with-resources closes the jar on every path, including the continue when the
            // entry is absent. Any read failure is swallowed and the next candidate is tried.
            try (JarFile jf = new JarFile(f)) {
                JarEntry e = jf.getJarEntry(internalName);
                if (e == null) {
                    continue;
                }
                try (InputStream in = jf.getInputStream(e)) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    // read returns -1 at end of stream and never 0 for this non-empty buffer, so
                    // the loop stops exactly at the end.
                    while ((n = in.read(b)) > 0) {
                        bo.write(b, 0, n);
                    }
                    return bo.toByteArray();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Must run before CampaignState and CampaignEngine load, because inputClean treats a class
     * with no baseline as clean. Stores the length, the short digest and the raw bytes for each
     * class that was found. Classes that were not found keep their sentinel values. Every failure
     * is caught and only logged, so agent startup is never aborted.
     */
    public static void initBaseline() {
        try {
            byte[] cs = readOriginalFromJar("com/fs/starfarer/campaign/CampaignState.class");
            byte[] ce = readOriginalFromJar("com/fs/starfarer/campaign/CampaignEngine.class");
            if (cs != null) {
                BASE_CS_LEN = cs.length;
                BASE_CS_SHA = sha8(cs);
                BASE_CS_BYTES = cs;
            }
            if (ce != null) {
                BASE_CE_LEN = ce.length;
                BASE_CE_SHA = sha8(ce);
                BASE_CE_BYTES = ce;
            }
            try {
                ActiveStats.log("[baseline] CampaignState len=" + BASE_CS_LEN
                        + " sha=" + BASE_CS_SHA + " ; CampaignEngine len=" + BASE_CE_LEN
                        + " sha=" + BASE_CE_SHA + "（磁盘 jar 直读，绕开 ClassLoader）");
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            try {
                ActiveStats.log("[baseline] 读取失败: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes the received bytes under astats-dumpin in the working directory. The file name is the
     * internal name with '/' replaced by '_', then the length, then "_ok" when the structure
     * matched. For example, a clean 12345-byte CampaignState input becomes
     * com_fs_starfarer_campaign_CampaignState_12345_ok.class. A later dump with the same name
     * overwrites it, and failures are only logged.
     */
    private static void dumpInput(String cls, byte[] in, boolean structOk) {
        try {
            File dir = new File("astats-dumpin");
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            String name = cls.replace('/', '_') + "_" + in.length + (structOk ? "_ok" : "") + ".class";
            File f = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(in);
            }
            ActiveStats.log("[dumpin] 已保存 " + name + " (" + in.length + " bytes) -> " + f.getAbsolutePath());
        } catch (Throwable t) {
            try {
                ActiveStats.log("[dumpin] 保存失败: " + t);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only the two baseline classes have stored bytes; every other name yields null.
     */
    private static byte[] baseBytes(String cls) {
        if (CS_CLS.equals(cls)) {
            return BASE_CS_BYTES;
        }
        if (CE_CLS.equals(cls)) {
            return BASE_CE_BYTES;
        }
        return null;
    }

    /**
     * Returns null when both classes have the same method keys and, per method, the same maxStack,
     * maxLocals, opcode sequence and frame strings. Otherwise it returns a text naming the first
     * difference. Because sigOf keeps only opcode kinds and descriptors, two classes whose member
     * references differ only in owner or name still compare equal. A parse error also becomes a
     * difference text, so inputClean refuses that input.
     */
    private static String structureSafeDiff(byte[] a, byte[] b) {
        try {
            Map<String, Sig> sa = sigOf(a);
            Map<String, Sig> sb = sigOf(b);
            // The sizes are compared first, so walking only a's keys afterwards is enough: any key
            // of b that is absent from a must have displaced one of a's keys.
            if (sa.size() != sb.size()) {
                return "方法数量 " + sa.size() + " -> " + sb.size();
            }
            for (Map.Entry<String, Sig> e : sa.entrySet()) {
                String k = e.getKey();
                Sig x = e.getValue();
                Sig y = sb.get(k);
                if (y == null) {
                    return "方法 " + k + " 在输入中缺失";
                }
                if (x.maxStack != y.maxStack) {
                    return "方法 " + k + " maxStack " + x.maxStack + " -> " + y.maxStack;
                }
                if (x.maxLocals != y.maxLocals) {
                    return "方法 " + k + " maxLocals " + x.maxLocals + " -> " + y.maxLocals;
                }
                if (x.opcodes.size() != y.opcodes.size()) {
                    return "方法 " + k + " 指令条数 " + x.opcodes.size() + " -> " + y.opcodes.size();
                }
                for (int i = 0; i < x.opcodes.size(); i++) {
                    if (!x.opcodes.get(i).equals(y.opcodes.get(i))) {
                        return "方法 " + k + " 第 " + i + " 条指令 " + x.opcodes.get(i) + " -> " + y.opcodes.get(i);
                    }
                }
                if (x.frames.size() != y.frames.size()) {
                    return "方法 " + k + " 帧数 " + x.frames.size() + " -> " + y.frames.size();
                }
                for (int i = 0; i < x.frames.size(); i++) {
                    if (!x.frames.get(i).equals(y.frames.get(i))) {
                        return "方法 " + k + " 第 " + i + " 帧类型 " + x.frames.get(i) + " -> " + y.frames.get(i);
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            return "结构解析失败: " + t;
        }
    }

    /**
     * Builds one Sig per "name+desc" key. EXPAND_FRAMES makes ASM deliver every frame as a full
     * F_NEW frame. Field and method instructions record the opcode and descriptor but not the
     * owner or name; for example, invokestatic a.f(I)V and invokestatic b.g(I)V both become
     * "m184:(I)V". invokedynamic and multianewarray instructions get no entry.
     */
    static Map<String, Sig> sigOf(byte[] b) {
        final Map<String, Sig> m = new LinkedHashMap<String, Sig>();
        new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String desc,
                    String sig, String[] ex) {
                final String key = name + desc;
                final Sig s = new Sig();
                m.put(key, s);
                return new MethodVisitor(Opcodes.ASM9) {
                    private List<String> locals;

                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                        // F_NEW is what EXPAND_FRAMES produces; it and F_FULL both restart the
                        // local list. The APPEND and CHOP branches apply compressed deltas to the
                        // running list.
                        if (type == Opcodes.F_NEW || type == Opcodes.F_FULL) {
                            locals = new ArrayList<String>();
                            for (int i = 0; i < nLocal; i++) {
                                locals.add(normType(local[i]));
                            }
                        } else if (type == Opcodes.F_APPEND) {
                            for (int i = 0; i < nLocal; i++) {
                                locals.add(normType(local[i]));
                            }
                        } else if (type == Opcodes.F_CHOP) {
                            for (int i = 0; i < nLocal; i++) {
                                if (!locals.isEmpty()) {
                                    locals.remove(locals.size() - 1);
                                }
                            }
                        }
                        // Trailing top slots are dropped, so frames that differ only in unused
                        // tail slots give the same string. For example, locals {A, INTEGER, TOP}
                        // and stack {} give "L[A,int] S[]".
                        int last = locals.size() - 1;
                        while (last >= 0 && "top".equals(locals.get(last))) {
                            last--;
                        }
                        // The "L[...] S[...]" layout is parsed again by frameCompatible and
                        // checkNewMethodFrames, which split on the "] S[" separator; all three
                        // must keep the same format.
                        StringBuilder fsb = new StringBuilder();
                        fsb.append("L[");
                        for (int i = 0; i <= last; i++) {
                            if (i > 0) {
                                fsb.append(',');
                            }
                            fsb.append(locals.get(i));
                        }
                        fsb.append("] S[");
                        for (int i = 0; i < nStack; i++) {
                            if (i > 0) {
                                fsb.append(',');
                            }
                            fsb.append(normType(stack[i]));
                        }
                        fsb.append(']');
                        s.frames.add(fsb.toString());
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        s.opcodes.add("i" + opcode);
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        s.opcodes.add("n" + opcode);
                    }

                    @Override
                    public void visitVarInsn(int opcode, int varIndex) {
                        s.opcodes.add("v" + opcode);
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        s.opcodes.add("t" + opcode);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String name2, String desc2) {
                        s.opcodes.add("f" + opcode + ":" + desc2);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name2, String desc2, boolean itf) {
                        s.opcodes.add("m" + opcode + ":" + desc2);
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        s.opcodes.add("j" + opcode);
                    }

                    @Override
                    public void visitLdcInsn(Object cst) {
                        // Only the slot width of the constant is kept (2 for long and double, 1
                        // otherwise), so changing an LDC constant's value leaves the signature
                        // unchanged.
                        s.opcodes.add("c" + (cst instanceof Long || cst instanceof Double ? "2" : "1"));
                    }

                    @Override
                    public void visitIincInsn(int var, int inc) {
                        s.opcodes.add("x");
                    }

                    @Override
                    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
                        s.opcodes.add("ts");
                    }

                    @Override
                    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
                        s.opcodes.add("ls");
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        s.maxStack = maxStack;
                        s.maxLocals = maxLocals;
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        return m;
    }

    /**
     * Only CampaignState and CampaignEngine are checked; every other class, and these two without
     * a baseline, returns true. Byte-identical input passes. Input that differs in bytes but
     * passes structureSafeDiff is dumped with "_ok" and accepted. Any structural difference is
     * dumped and logged, and the method returns false, so transformImpl returns null and that
     * class runs unmodified.
     */
    private static boolean inputClean(String cls, byte[] in) {
        int baseLen;
        String baseSha;
        if (CS_CLS.equals(cls)) {
            baseLen = BASE_CS_LEN;
            baseSha = BASE_CS_SHA;
        } else if (CE_CLS.equals(cls)) {
            baseLen = BASE_CE_LEN;
            baseSha = BASE_CE_SHA;
        } else {
            return true;
        }
        // baseBytes is checked separately from baseLen because initBaseline sets the length and
        // bytes together, but the bytes are what decide the outcome.
        byte[] base = baseBytes(cls);
        if (base == null) {
            return true;
        }
        if (Arrays.equals(base, in)) {
            return true;
        }
        String diff = structureSafeDiff(base, in);
        try {
            if (diff == null) {
                dumpInput(cls, in, true);
                ActiveStats.log("[input] " + cls
                        + " 长度 " + in.length + " != 基准 " + base.length
                        + "（差 " + (in.length - base.length) + "），但结构一致（仅常量池差异），放行\n"
                        + "         >> 常见来源：Fast Rendering 的 GL 重定向（org/lwjgl/... -> com/genir/renderer/bridge/...）\n"
                        + "         >> 安全：未改动任何指令或栈映射帧");
                return true;
            }
            dumpInput(cls, in, false);
            ActiveStats.log("[refuse] " + cls + " 结构已被修改，跳过改写以免破坏帧\n"
                    + "         >> 差异: " + diff
                    + "\n         >> 长度 " + in.length + " vs 基准 " + base.length + "，sha="
                    + sha8(in) + " vs " + baseSha
                    + "\n         >> 本项未生效，游戏以原版行为运行，无副作用（不会坏档、不会崩）");
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Compares with no renames allowed, so any method that appears only in the output is a
     * failure.
     */
    static String structuralEquals(byte[] a, byte[] b) {
        return structuralEquals(a, b, null);
    }

    /**
     * Returns null when the output may replace the input, otherwise a text naming the first
     * problem. Methods present in both are compared by compareUnchanged with frameCompatible,
     * which tolerates extra trailing locals. maxStack and instruction counts are not compared, so
     * inserted hook calls pass. A method in renameAllow must reappear unchanged under its target
     * name, and any same-name method left behind must pass checkNewMethodFrames.
     */
    static String structuralEquals(byte[] a, byte[] b, Map<String, String> renameAllow) {
        try {
            Map<String, Struct> sa = structOf(a);
            Map<String, Struct> sb = structOf(b);
            // LinkedHashSet keeps all of a's keys first and b-only keys after them. Every rename
            // source is therefore handled, filling renameTargets, before any output-only key is
            // reached.
            LinkedHashSet<String> keys = new LinkedHashSet<String>(sa.keySet());
            keys.addAll(sb.keySet());
            boolean hasRename = renameAllow != null && !renameAllow.isEmpty();
            LinkedHashSet<String> renameTargets = new LinkedHashSet<String>();
            for (String k : keys) {
                Struct x = sa.get(k);
                Struct y = sb.get(k);
                // Renames are only looked up for methods that exist in the input; an output-only
                // key never maps to a rename.
                String renamedTo = hasRename && x != null ? renameAllow.get(k) : null;
                if (renamedTo != null) {
                    Struct ry = sb.get(renamedTo);
                    if (ry == null) {
                        return "方法 " + k + " 声明改名为 " + renamedTo + "，但产出中找不到 " + renamedTo;
                    }
                    // A renamed body is compared with strict=false, meaning every frame string
                    // must match exactly: it must be the same code moved to a new name.
                    String d = compareUnchanged(k + " -> " + renamedTo, x, ry, false);
                    if (d != null) {
                        return d;
                    }
                    renameTargets.add(renamedTo);
                    // A method still present under the old key after a rename is the new wrapper,
                    // so it is checked as new code rather than compared with the input.
                    if (y != null) {
                        String fd = checkNewMethodFrames(k + "（同名薄壳）", y);
                        if (fd != null) {
                            return fd;
                        }
                    }
                    continue;
                }
                if (x == null) {
                    if (hasRename) {
                        // A declared rename target is accepted without further checks here because
                        // its frames were already compared against the source method.
                        if (renameTargets.contains(k)) {
                            continue;
                        }
                        boolean declared = false;
                        for (String v : renameAllow.values()) {
                            if (v.equals(k)) {
                                declared = true;
                                break;
                            }
                        }
                        // A key that appears as a renameAllow value but whose source method was
                        // not in the input is treated as a new method and must still pass the
                        // frame shape checks.
                        if (declared) {
                            String fd = checkNewMethodFrames(k, y);
                            if (fd != null) {
                                return fd;
                            }
                            continue;
                        }
                        return "方法 " + k + " 仅在产出中出现（未在改名允许列表中登记）";
                    }
                    return "方法 " + k + " 仅在产出中出现";
                }
                if (y == null) {
                    return "方法 " + k + " 在产出中消失";
                }
                // The default path for methods present on both sides uses strict=true, which
                // selects frameCompatible rather than exact equality.
                String d = compareUnchanged(k, x, y, true);
                if (d != null) {
                    return d;
                }
            }
            return null;
        } catch (Throwable t) {
            return "结构校验异常: " + t;
        }
    }

    /**
     * maxLocals must be equal and the frame count must be equal, then frames are compared
     * pairwise, exactly when strict is false and with frameCompatible when it is true. maxStack is
     * deliberately left out because inserted calls push their arguments.
     */
    private static String compareUnchanged(String label, Struct x, Struct y, boolean strict) {
        if (x.maxLocals != y.maxLocals) {
            return "方法 " + label + " maxLocals " + x.maxLocals + " -> " + y.maxLocals;
        }
        if (x.frames.size() != y.frames.size()) {
            return "方法 " + label + " 帧数 " + x.frames.size() + " -> " + y.frames.size();
        }
        for (int i = 0; i < x.frames.size(); i++) {
            String fa = x.frames.get(i);
            String fb = y.frames.get(i);
            boolean ok = strict ? frameCompatible(fa, fb) : fa.equals(fb);
            if (!ok) {
                return "方法 " + label + " 第 " + i + " 帧不兼容: [" + fa + "] vs [" + fb + "]";
            }
        }
        return null;
    }

    /**
     * A new method passes only if it has at least one frame and every frame has an empty stack,
     * non-empty locals and no top slot. Because trailing tops were already stripped when the frame
     * string was built, any "top" found here sits between real locals.
     */
    private static String checkNewMethodFrames(String label, Struct y) {
        if (y.frames.isEmpty()) {
            return "新增方法 " + label + " 没有任何 StackMapTable 帧（薄壳必然有回边，必须是错）";
        }
        for (int i = 0; i < y.frames.size(); i++) {
            String fb = y.frames.get(i);
            int si = fb.indexOf("] S[");
            if (si < 0) {
                return "新增方法 " + label + " 第 " + i + " 帧格式异常: " + fb;
            }
            // substring(2, si) removes the leading "L[", and the stack part drops both the
            // separator and the closing "]". For example, "L[A,float] S[]" gives locals "A,float"
            // and stack "".
            String locals = fb.substring(2, si);
            String stack = fb.substring(si + 4, fb.length() - 1);
            if (!stack.isEmpty()) {
                return "新增方法 " + label + " 第 " + i + " 帧 stack 非空: [" + stack + "]（薄壳跳转目标处栈必须为空）";
            }
            if (locals.isEmpty()) {
                return "新增方法 " + label + " 第 " + i + " 帧 locals 为空（至少要含 this）";
            }
            String[] toks = locals.split(",");
            for (String t : toks) {
                if ("top".equals(t)) {
                    return "新增方法 " + label + " 第 " + i + " 帧 locals 含 top: [" + locals
                            + "]（薄壳 locals 全是参数，不应出现 top）";
                }
            }
        }
        return null;
    }

    /**
     * Identical strings pass at once. Otherwise the stack parts must match exactly, and the output
     * locals must begin with every input local in order. For example, "L[A,int] S[]" against
     * "L[A,int,float] S[]" is compatible, but the reverse is not, because the output would have
     * fewer locals. The stack substrings keep their closing "]" on both sides, so the comparison
     * is unaffected.
     */
    static boolean frameCompatible(String fa, String fb) {
        if (fa.equals(fb)) {
            return true;
        }
        int ia = fa.indexOf("] S[");
        int ib = fb.indexOf("] S[");
        if (ia < 0 || ib < 0) {
            return false;
        }
        String locA = fa.substring(2, ia);
        String locB = fb.substring(2, ib);
        String stackA = fa.substring(ia + 4);
        String stackB = fb.substring(ib + 4);
        if (!stackA.equals(stackB)) {
            return false;
        }
        String[] ta = locA.isEmpty() ? new String[0] : locA.split(",");
        String[] tb = locB.isEmpty() ? new String[0] : locB.split(",");
        if (tb.length < ta.length) {
            return false;
        }
        for (int i = 0; i < ta.length; i++) {
            if (!ta[i].equals(tb[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same frame normalisation as sigOf, but counts instructions instead of recording
     * them. structuralEquals therefore judges only frames and maxLocals, never the instruction
     * text.
     */
    static Map<String, Struct> structOf(byte[] b) {
        final Map<String, Struct> m = new LinkedHashMap<String, Struct>();
        new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String desc,
                    String sig, String[] ex) {
                final String key = name + desc;
                final Struct s = new Struct();
                m.put(key, s);
                return new MethodVisitor(Opcodes.ASM9) {
                    private List<String> locals;

                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                        if (type == Opcodes.F_NEW || type == Opcodes.F_FULL) {
                            locals = new ArrayList<String>();
                            for (int i = 0; i < nLocal; i++) {
                                locals.add(normType(local[i]));
                            }
                        } else if (type == Opcodes.F_APPEND) {
                            for (int i = 0; i < nLocal; i++) {
                                locals.add(normType(local[i]));
                            }
                        } else if (type == Opcodes.F_CHOP) {
                            for (int i = 0; i < nLocal; i++) {
                                if (!locals.isEmpty()) {
                                    locals.remove(locals.size() - 1);
                                }
                            }
                        }
                        int last = locals.size() - 1;
                        while (last >= 0 && "top".equals(locals.get(last))) {
                            last--;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("L[");
                        for (int i = 0; i <= last; i++) {
                            if (i > 0) {
                                sb.append(',');
                            }
                            sb.append(locals.get(i));
                        }
                        sb.append("] S[");
                        for (int i = 0; i < nStack; i++) {
                            if (i > 0) {
                                sb.append(',');
                            }
                            sb.append(normType(stack[i]));
                        }
                        sb.append(']');
                        s.frames.add(sb.toString());
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fieldName, String desc2) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitLdcInsn(Object cst) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitIincInsn(int var, int inc) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
                        s.insnCount++;
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        s.maxStack = maxStack;
                        s.maxLocals = maxLocals;
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        return m;
    }

    /**
     * Maps ASM's verification-type constants to short names. Class names pass through unchanged.
     * Any Label, which marks an uninitialised object created by NEW, becomes "label", so frames
     * from different allocation sites compare equal. An unknown Integer becomes "t" plus its
     * value, for example "t9".
     */
    static String normType(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Integer) {
            int v = ((Integer) o).intValue();
            if (v == Opcodes.TOP.intValue()) {
                return "top";
            }
            if (v == Opcodes.INTEGER.intValue()) {
                return "int";
            }
            if (v == Opcodes.FLOAT.intValue()) {
                return "float";
            }
            if (v == Opcodes.DOUBLE.intValue()) {
                return "double";
            }
            if (v == Opcodes.LONG.intValue()) {
                return "long";
            }
            if (v == Opcodes.NULL.intValue()) {
                return "null";
            }
            if (v == Opcodes.UNINITIALIZED_THIS.intValue()) {
                return "this";
            }
            return "t" + v;
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof Label) {
            return "label";
        }
        return String.valueOf(o);
    }

    /**
     * Hex-encodes the first four bytes of the SHA-256 digest, zero-padding each byte. For example,
     * byte 0x0A becomes "0a", and four such bytes always give eight characters. Any failure yields
     * "?". The result is used only in log lines and dump file names.
     */
    private static String sha8(byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(b);
            StringBuilder sb = new StringBuilder();
            // 取 4 字节（8 个十六进制字符）作为字节级"指纹"，纯粹用于对比诊断。
            for (int i = 0; i < 4; i++) {
                String h = Integer.toHexString(d[i] & 0xFF);
                if (h.length() == 1) {
                    sb.append('0');
                }
                sb.append(h);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * Formats a fingerprint as "length/digest", for example "4096/1a2b3c4d", or "null" when there
     * are no bytes.
     */
    private static String fp(byte[] b) {
        return b == null ? "null" : b.length + "/" + sha8(b);
    }

    /**
     * A null out means the class was left unchanged, so the input fingerprint is logged on both
     * sides.
     */
    private static void reportFp(String cls, byte[] in, byte[] out) {
        try {
            ActiveStats.log("[fp] " + cls + " in=" + fp(in) + " out=" + (out == null ? fp(in) : fp(out)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Per-method fingerprint used only by structureSafeDiff; opcodes holds the prefixed shape
     * strings and frames holds the normalised frame strings.
     */
    static final class Sig {

        int maxStack;

        int maxLocals;

        List<String> opcodes = new ArrayList<String>();

        List<String> frames = new ArrayList<String>();
    }

    /**
     * Per-method summary used by structuralEquals; only maxLocals and frames take part in its
     * comparisons.
     */
    static final class Struct {

        int maxStack;

        int maxLocals;

        List<String> frames = new ArrayList<String>();

        int insnCount;
    }

    /**
     * ASM's default getCommonSuperClass loads both classes through getClassLoader. This override
     * never loads anything, so computing frames here cannot trigger class loading from inside a
     * transform.
     */
    static final class SafeWriter extends ClassWriter {
        private final int computeMode;

        /**
         * Defaults to COMPUTE_MAXS, which recomputes stack and local sizes but keeps the frames
         * that the reader passes through.
         */
        SafeWriter(ClassReader cr) {
            this(cr, ClassWriter.COMPUTE_MAXS);
        }

        SafeWriter(ClassReader cr, int computeMode) {
            super(cr, computeMode);
            this.computeMode = computeMode;
        }

        /**
         * 不加载任何类，公共超类一律按 java/lang/Object 处理；
         * COMPUTE_FRAMES 模式下记录调用次数以便审计。
         */
        @Override
        protected String getCommonSuperClass(final String t1, final String t2) {
            if (computeMode == ClassWriter.COMPUTE_FRAMES) {
                MST_SUPER_QUERIES.incrementAndGet();
            }
            // With COMPUTE_FRAMES, every join of two different reference types is therefore
            // recorded as java/lang/Object in the computed frames.
            return "java/lang/Object";
        }

        @Override
        protected ClassLoader getClassLoader() {
            return ActiveStatsTransformer.class.getClassLoader();
        }
    }

    /**
     * Inserts ActiveStats.syncOne(this) before each void RETURN of the wrapped method, and adds
     * one to the shared count for each insertion. Returns of other kinds are not touched.
     */
    static final class AdvanceVisitor extends MethodVisitor {
        private final int[] count;

        AdvanceVisitor(MethodVisitor delegate, int[] count) {
            super(Opcodes.ASM9, delegate);
            this.count = count;
        }

        @Override
        public void visitInsn(int opcode) {
            if (opcode == Opcodes.RETURN) {
                // Pushes one reference and consumes it in the same step, so the stack at the
                // return is unchanged; slot 0 must hold this, which holds only for instance
                // methods.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "syncOne", "(Ljava/lang/Object;)V", false);
                count[0]++;
            }
            mv.visitInsn(opcode);
        }
    }

    /**
     * Adds the named hook before every return opcode from IRETURN to RETURN. Because the inserted
     * pair pushes and pops one reference, a return value already on the stack stays beneath it and
     * is returned as before.
     */
    static final class HookVisitor extends MethodVisitor {
        private final String hook;
        private final int[] count;

        HookVisitor(MethodVisitor delegate, String hook, int[] count) {
            super(Opcodes.ASM9, delegate);
            this.hook = hook;
            this.count = count;
        }

        @Override
        public void visitInsn(int opcode) {
            if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, hook, "(Ljava/lang/Object;)V", false);
                count[0]++;
            }
            mv.visitInsn(opcode);
        }
    }

    /**
     * Reads a public static int from astats.MergeSwitches through reflection and falls back when
     * the class or field is absent. This lets the transformer run without that class being
     * present.
     */
    private static int constOf(String name, int fallback) {
        try {
            Class<?> c = Class.forName("astats.MergeSwitches", true,
                    ActiveStatsTransformer.class.getClassLoader());
            return c.getField(name).getInt(null);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Unlike STEPMERGE, this reads the configuration on every call, so it reflects the value at
     * the moment a category merge is attempted.
     */
    private static boolean stepMergeEnabled() {
        return AstatsConfig.getBoolean("stepmerge", false);
    }

    /**
     * Asks MergeSwitches.on(id). A missing class, missing method, exception or non-Boolean result
     * all give false, so every merge category defaults to off.
     */
    private static boolean mergeOn(int id) {
        try {
            Class<?> c = Class.forName("astats.MergeSwitches", true,
                    ActiveStatsTransformer.class.getClassLoader());
            return Boolean.TRUE.equals(c.getMethod("on", int.class).invoke(null, id));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolves a category's display name for log lines and for the economy check in
     * rewriteCategoryMerge; failures give "?" plus the id, for example "?4".
     */
    private static String mergeName(int id) {
        try {
            Class<?> c = Class.forName("astats.MergeSwitches", true,
                    ActiveStatsTransformer.class.getClassLoader());
            Object r = c.getMethod("__name", int.class).invoke(null, id);
            return r == null ? "?" + id : r.toString();
        } catch (Throwable t) {
            return "?" + id;
        }
    }

    /**
     * Entity merging runs when the config flag, the test override or the entity category switch is
     * on.
     */
    private static boolean entityMergeOn() {
        return ENTITYMERGE || ENTITYMERGE_OVERRIDE || mergeOn(CAT_ENTITY);
    }

    /**
     * Category ids index CAT_OWNERS and CAT_EXPECT. The fallbacks apply when MergeSwitches cannot
     * be read.
     */
    private static final int CAT_ENTITY = constOf("ENTITY", 1);

    private static final int CAT_SCRIPTS = constOf("SCRIPTS", 3);

    private static final int CAT_ECONOMY = constOf("ECONOMY", 2);

    /**
     * Row i lists the owner classes whose advance or advanceAll(F)V calls inside
     * CampaignEngine.advance are redirected to forwardFA for category i. Empty rows are never
     * rewritten.
     */
    private static final String[][] CAT_OWNERS = {

            {},

            {},

            {"com/fs/starfarer/campaign/econ/Economy"},
            {},
            {"com/fs/starfarer/campaign/comms/v2/IntelManager",
                    "com/fs/starfarer/campaign/events/CampaignEventManager",
                    "com/fs/starfarer/rpg/ImportantPeople",
                    "com/fs/starfarer/campaign/CampaignUIPersistentData"},
            {"com/fs/graphics/anim/AnimationManager", "com/fs/starfarer/campaign/CampaignClock"},
            {"com/fs/starfarer/campaign/rules/Memory", "com/fs/starfarer/campaign/Faction"},
            {"com/fs/starfarer/api/util/TimeoutTracker",
                    "com/fs/starfarer/campaign/CampaignHelpManager"},
    };

    /**
     * The exact number of matching call sites each category must have; it must stay parallel to
     * CAT_OWNERS. For example, row 4 lists four owners and expects 4 sites, so finding 3 abandons
     * that category. A value of 0 makes rewriteCampaignEngine skip the row.
     */
    private static final int[] CAT_EXPECT = {
            0,

            0,

            1,

            0,

            4,

            4,

            3,

            2,

    };

    /**
     * A linear scan is enough here because ORBIT_CLASSES holds only three names.
     */
    private static boolean isOrbitClass(String cls) {
        for (int i = 0; i < ORBIT_CLASSES.length; i++) {
            if (ORBIT_CLASSES[i].equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null class name returns null at once, leaving the class unchanged. For every named class,
     * the finally block reports it to PatchStatus whether the rewrite succeeded, was refused or
     * failed.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain pd, byte[] classfileBuffer) {
        if (className == null) {
            return null;
        }
        try {
            return transformImpl(loader, className, classBeingRedefined, pd, classfileBuffer);
        } finally {
            noteTargetSeen(className);
        }
    }

    /**
     * Steps in order: the input check, the MST dependency gate, dispatch to one rewriter,
     * recording the MST result, checking the output, then logging and setting status. Returning
     * null always means the class loads unchanged.
     */
    private static byte[] transformImpl(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain pd, byte[] classfileBuffer) {
        if (!inputClean(className, classfileBuffer)) {
            reportFp(className, classfileBuffer, null);
            return null;
        }
        try {
            byte[] out = null;
            int gateReason = 0;
            int disabledNow = 0;
            // mstState starts at 0. If Market or CommodityOnMarket loads before
            // MutableStatWithTempMods has been rewritten successfully, it stays unmodified for the
            // whole run.
            if (!mstAvailable() && (MKT.equals(className) || CO.equals(className))) {
                reportProbe("[astats] MutableStatWithTempMods 不可用 -> 商品/市场优化整体禁用\n"
                        + "[astats]   原因：活跃清单依赖该类的方法钩子，部分改写会导致商品数值冻结\n"
                        + "[astats]   影响：1x 帧率的商品优化不生效；其余优化不受影响\n"
                        + "[astats]   处理：无需操作。市场按原版行为推进，数值正常更新");
                if (MKT.equals(className)) {
                    setStatus("skipAdvance", "SKIPPED(依赖 MST，已整体禁用)");
                } else {
                    setStatus("commodity", "SKIPPED(依赖 MST，已整体禁用)");
                }
                reportFp(className, classfileBuffer, null);
                return null;
            }
            // The dump is taken before rewriting, so it captures exactly the bytes this
            // transformer received.
            if (MST.equals(className)) {
                mstDump(classfileBuffer);
                out = rewriteMst(classfileBuffer);
            } else if (MKT.equals(className)) {
                out = rewriteMarket(classfileBuffer);
            } else if (ECO.equals(className)) {
                // gateReason 1 makes report log the class as skipped by configuration, and
                // disabledNow selects markDisabled instead of markStatus.
                if (!APPLY) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = rewriteEconomy(classfileBuffer);
                }
            } else if (CO.equals(className)) {
                if (!APPLY) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = rewriteCommodity(classfileBuffer);
                }
            } else if (CGM.equals(className)) {
                out = rewriteLoadEntry(classfileBuffer);
            } else if (CS_CLS.equals(className)) {
                if (!STEPMERGE) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = rewriteStepMerge(classfileBuffer);
                }
            } else if (CE_CLS.equals(className)) {
                out = rewriteCampaignEngine(classfileBuffer);
            } else if (TRAIL.equals(className)) {
                if (!DTSUB) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = rewriteContrail(classfileBuffer);
                }
            } else if (MUTSTAT.equals(className)) {
                out = rewriteStatIndex(classfileBuffer);
            } else if (SMM.equals(className)) {
                if (!SubstepRewrite.ENABLED) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = SubstepRewrite.rewriteSmoothMovement(classfileBuffer);
                }
            } else if (SFM.equals(className)) {
                if (!SubstepRewrite.ENABLED) {
                    gateReason = 1;
                    disabledNow = 1;
                } else {
                    out = SubstepRewrite.rewriteSmoothFacing(classfileBuffer);
                }
            } else if (RB.equals(className)) {
                // The diag flags are read each time the class loads, not cached at startup like
                // the other switches.
                boolean diag = AstatsConfig.getBoolean("diag.ringband", false);
                if (!diag) {
                    gateReason = 1;
                }
                out = diag ? rewriteRingBandProbe(classfileBuffer) : null;

            } else if (isOrbitClass(className)) {
                boolean diag = AstatsConfig.getBoolean("diag.orbit", false);
                if (!diag) {
                    gateReason = 1;
                }
                out = diag ? rewriteOrbitProbe(classfileBuffer) : null;
            } else {
                // Classes that are not targets return here, before any logging or status update.
                return null;
            }
            boolean isMst = MST.equals(className);
            if (isMst) {
                // The MST state is recorded before verification; a rejection below downgrades it
                // to MST_BAD.
                mstState = (out != null) ? MST_OK : MST_BAD;
            }

            if (out != null) {
                // Only the substep rewrites move method bodies to new names, so only they supply a
                // rename map; for every other class any output-only method is a failure.
                Map<String, String> rename = null;
                if (SubstepRewrite.ENABLED && SMM.equals(className)) {
                    rename = SubstepRewrite.renameMapForSmoothMovement();
                } else if (SubstepRewrite.ENABLED && SFM.equals(className)) {
                    rename = SubstepRewrite.renameMapForSmoothFacing();
                }
                String reason;
                // When rewriteMst recomputed all frames, the frame-by-frame comparison would not
                // hold. mstDeepCheck checks instruction order and frame presence instead.
                if (isMst && mstNeedsFramesCached) {
                    reason = mstDeepCheck(classfileBuffer, out);
                } else {
                    reason = structuralEquals(classfileBuffer, out, rename);
                }
                if (reason != null) {
                    if (isMst) {
                        mstState = MST_BAD;
                        ActiveStats.log("[mst] structuralEquals 拒绝: " + reason
                                + " | in=" + classfileBuffer.length + "B 帧=" + countFrames(classfileBuffer)
                                + " out=" + out.length + "B 帧=" + countFrames(out)
                                + " | superQueries=" + MST_SUPER_QUERIES.get()
                                + " superNonObject=" + MST_SUPER_NON_OBJECT.get());
                    }
                    // On rejection the output is discarded and the class loads unchanged, with a
                    // SKIPPED status.
                    reportProbe(friendlySkipMessage(className, reason));
                    reportFp(className, classfileBuffer, null);
                    markStatus(className, false);
                    return null;
                }
            }
            report(className, out, classfileBuffer, gateReason);
            reportFp(className, classfileBuffer, out);
            // A config-gated class gets a DISABLED status; all others get OK or SKIPPED depending
            // on whether output was produced.
            if (disabledNow != 0) {
                markDisabled(className);
            } else {
                markStatus(className, out != null);
            }
            return out;
        } catch (Throwable t) {
            reportFail(className, t);
            return null;
        }
    }

    /**
     * Reflective so the transformer works without PatchStatus; every failure is ignored.
     */
    private static void noteTargetSeen(String className) {
        try {
            Class<?> ps = Class.forName("astats.PatchStatus", true,
                    ActiveStatsTransformer.class.getClassLoader());
            ps.getMethod("noteSeen", String.class).invoke(null, className);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 when the exact count matches, 1 when only the loose count does, and -1 otherwise.
     * For example, expected 2 with exact 1 and loose 2 gives 1.
     */
    static int pickAnchor(int exact, int loose, int expected) {
        if (exact == expected) {
            return 0;
        }
        if (loose == expected) {
            return 1;
        }
        return -1;
    }

    static String layerName(int layer) {
        return layer == 0 ? "精确" : (layer == 1 ? "宽松" : "降级");
    }

    /**
     * Matches "(F", one object type whose name has no ';', '(', ')' or '[', then ";)V". For
     * example, "(FLa/B;)V" matches, while "(FI)V" and "(F[La/B;)V" do not.
     */
    private static final Pattern ADV_DESC_SHAPE =
            Pattern.compile("^\\(FL[^;()\\[]*;\\)V$");

    /**
     * Reads only method headers. Returns the fixed descriptor when an advance method has it,
     * otherwise the first advance descriptor matching ADV_DESC_SHAPE in declaration order,
     * otherwise null.
     */
    static String resolveAdvDesc(byte[] classBytes) {
        final boolean[] exact = new boolean[1];
        final String[] loose = new String[1];
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                if ("advance".equals(name)) {
                    if ("(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                        exact[0] = true;
                    } else if (loose[0] == null && ADV_DESC_SHAPE.matcher(desc).matches()) {
                        loose[0] = desc;
                    }
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (exact[0]) {
            return "(FLcom/fs/starfarer/util/A/new;)V";
        }
        return loose[0];
    }

    /**
     * Runs two passes over CampaignEngine.advance. The counting pass finds the Economy.advance
     * call, the two EveryFrameScript.advance calls and the two "new ArrayList(copy)" stores into
     * slot 5. The writing pass then replaces or wraps only the anchors whose counts matched.
     * Nothing is written when neither the economy anchor nor the paired script anchors are usable.
     */
    private static byte[] rewriteStepMergeEngine(byte[] classBytes) {
        final String ADV_DESC = resolveAdvDesc(classBytes);
        if (ADV_DESC == null) {
            reportProbe("锚点: advance(float,X) 描述符解析失败 -> 放弃");
            return null;
        }
        // Runs when step-merge is on or the scripts category switch is on; the economy part
        // additionally needs its own switch further down.
        boolean wantPatch = STEPMERGE || mergeOn(CAT_SCRIPTS);
        if (!wantPatch) {
            return null;
        }
        final int[] econAdv = new int[1];
        final int[] filterHits = new int[1];
        final int[] scriptDt = new int[1];
        final int[] econLoose = new int[1];
        final int[] scriptLoose = new int[1];
        final boolean[] anyAdv = new boolean[1];
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                if (!"advance".equals(name) || !ADV_DESC.equals(desc)) {
                    return null;
                }
                anyAdv[0] = true;
                return new MethodVisitor(Opcodes.ASM9) {
                    // Set only by the ArrayList(Collection) constructor call and cleared by any
                    // other instruction, so a store counts as a filter site only when it directly
                    // follows that constructor.
                    private boolean afterAlNew;
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        if (op == Opcodes.INVOKEVIRTUAL
                                && ECO.equals(owner) && "advance".equals(name2) && "(F)V".equals(desc2)) {
                            econAdv[0]++;
                            econLoose[0]++;
                            afterAlNew = false;
                        } else if (op == Opcodes.INVOKEINTERFACE
                                && "com/fs/starfarer/api/EveryFrameScript".equals(owner)
                                && "advance".equals(name2) && "(F)V".equals(desc2)) {
                            scriptDt[0]++;
                            scriptLoose[0]++;
                            afterAlNew = false;
                        } else {
                            // The loose counters also count the exact hits above, because the
                            // loose rewrite matches them too.
                            if (op == Opcodes.INVOKEVIRTUAL && "advance".equals(name2)
                                    && "(F)V".equals(desc2) && owner != null
                                    && owner.startsWith("com/fs/starfarer/campaign/econ/")) {
                                econLoose[0]++;
                            }
                            if (op == Opcodes.INVOKEINTERFACE && "advance".equals(name2)
                                    && "(F)V".equals(desc2)) {
                                scriptLoose[0]++;
                            }
                            afterAlNew = (op == Opcodes.INVOKESPECIAL
                                    && "java/util/ArrayList".equals(owner)
                                    && "<init>".equals(name2)
                                    && "(Ljava/util/Collection;)V".equals(desc2));
                        }
                    }
                    @Override
                    public void visitVarInsn(int op, int var) {
                        // Slot 5 is a fixed assumption about the advance method's locals; a store
                        // to any other slot, or one not right after the copy, does not count.
                        if (op == Opcodes.ASTORE && var == 5 && afterAlNew) {
                            filterHits[0]++;
                            afterAlNew = false;
                        } else {
                            afterAlNew = false;
                        }
                    }
                    @Override public void visitInsn(int op) { afterAlNew = false; }
                    @Override public void visitIntInsn(int op, int opd) { afterAlNew = false; }
                    @Override public void visitTypeInsn(int op, String t) { afterAlNew = false; }
                    @Override public void visitFieldInsn(int op, String o, String n2, String d) { afterAlNew = false; }
                    @Override public void visitJumpInsn(int op, Label l) { afterAlNew = false; }
                    @Override public void visitLdcInsn(Object c) { afterAlNew = false; }
                    @Override public void visitIincInsn(int var, int inc) { afterAlNew = false; }
                };
            }
        }, 0);

        if (!anyAdv[0]) {
            reportProbe("CampaignEngine: 未找到 advance(FLcom/fs/starfarer/util/A/new;)V，放弃");
            setStatus("stepMergeCe", "SKIPPED(方法未找到)");
            return null;
        }
        // The economy advance must appear once and the script advance twice; pickAnchor tries the
        // exact pattern first and then the loose one.
        int econAnchor = pickAnchor(econAdv[0], econLoose[0], 1);
        int scriptAnchor = pickAnchor(scriptDt[0], scriptLoose[0], 2);
        boolean econOk = econAnchor >= 0;
        boolean scriptOk = scriptAnchor >= 0;
        // filterScripts and scriptDt are inserted as a pair. allOk needs exactly two filter sites
        // and a usable script anchor, and halfFs and halfDt only select which skip message is
        // logged.
        final boolean allOk = (filterHits[0] == 2) && scriptOk;
        boolean halfFs = (filterHits[0] == 2) && !scriptOk;
        boolean halfDt = (filterHits[0] != 2) && scriptOk;
        if (econAnchor == 0) {
            reportProbe("CampaignEngine.economyAdvance : 精确锚点 " + econAdv[0] + "/1  OK");
        } else if (econAnchor == 1) {
            reportProbe("CampaignEngine.economyAdvance : 精确锚点 " + econAdv[0] + "/1 不符，改用宽松锚点 -> "
                    + econLoose[0] + " 命中  OK");
        } else {
            reportProbe("CampaignEngine.economyAdvance : 精确 " + econAdv[0] + "/1、宽松 "
                    + econLoose[0] + "/1，都不唯一 -> SKIPPED");
        }
        if (scriptAnchor == 0) {
            reportProbe("CampaignEngine.scriptDt      : 精确锚点 " + scriptDt[0] + "/2  OK");
        } else if (scriptAnchor == 1) {
            reportProbe("CampaignEngine.scriptDt      : 精确锚点 " + scriptDt[0] + "/2 不符，改用宽松锚点 -> "
                    + scriptLoose[0] + " 命中  OK");
        } else {
            reportProbe("CampaignEngine.scriptDt      : 精确 " + scriptDt[0] + "/2、宽松 "
                    + scriptLoose[0] + "/2，都不唯一 -> SKIPPED");
        }
        if (allOk) {
            reportProbe("CampaignEngine.scripts        : OK (filterScripts=" + filterHits[0] + "/2 scriptDt="
                    + scriptDt[0] + "/2 layer=" + layerName(scriptAnchor) + ")");
        } else if (halfFs) {
            reportProbe("CampaignEngine.scripts        : SKIPPED (filterScripts=" + filterHits[0]
                    + "/2 但 scriptDt 不可用，成对机制，两个都不插)");
        } else if (halfDt) {
            reportProbe("CampaignEngine.scripts        : SKIPPED (scriptDt 可用但 filterScripts="
                    + filterHits[0] + "/2，成对机制，两个都不插)");
        } else {
            reportProbe("CampaignEngine.scripts        : SKIPPED (filterScripts=" + filterHits[0]
                    + "/2 scriptDt 不可用，都不足)");
        }

        // With neither anchor usable, the class is left unchanged and the logged length and digest
        // let the input be compared with the disk copy.
        if (!econOk && !allOk) {
            reportProbe("CampaignEngine: 0/3 钩子可用，跳过改写（游戏以原版速度运行，无副作用）");
            reportProbe("        可能原因：① 游戏版本不同 ② 有其它 javaagent 先改写过该类");
            reportProbe("        当前输入 len=" + classBytes.length + " sha=" + sha8(classBytes)
                    + "（若与本机磁盘不符，即为②）");
            setStatus("stepMergeCe", "SKIPPED(锚点不符 econ=" + econAdv[0] + "/1 fs=" + filterHits[0]
                    + "/2 dt=" + scriptDt[0] + "/2)");
            return null;
        }
        // A found economy anchor is replaced only when step-merge or the economy switch is on.
        final boolean patchEcon = econOk && (STEPMERGE || mergeOn(CAT_ECONOMY));
        final boolean looseEcon = econAnchor == 1;
        final boolean looseScripts = scriptAnchor == 1;

        final int[] patched = {0, 0, 0};
        ClassReader cr = new ClassReader(classBytes);
        // Flags 0 keeps the input's maxStack and frames unchanged. That holds because no insertion
        // adds a branch, changes a local's type or raises the stack above a depth the method
        // already reached: each inserted call consumes what it pushes or what the replaced call
        // consumed.
        ClassWriter cw = new ClassWriter(cr, 0);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !ADV_DESC.equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean afterAlNew;
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        // In loose mode the replacement matches the broader pattern. The same
                        // decision that chose the anchor also chooses what gets rewritten.
                        boolean isEcon = looseEcon
                                ? (op == Opcodes.INVOKEVIRTUAL && "advance".equals(name2)
                                        && "(F)V".equals(desc2) && owner != null
                                        && owner.startsWith("com/fs/starfarer/campaign/econ/"))
                                : (op == Opcodes.INVOKEVIRTUAL && ECO.equals(owner)
                                        && "advance".equals(name2) && "(F)V".equals(desc2));
                        boolean isDt = looseScripts
                                ? (op == Opcodes.INVOKEINTERFACE && "advance".equals(name2)
                                        && "(F)V".equals(desc2))
                                : (op == Opcodes.INVOKEINTERFACE
                                        && "com/fs/starfarer/api/EveryFrameScript".equals(owner)
                                        && "advance".equals(name2) && "(F)V".equals(desc2));
                        if (patchEcon && isEcon) {
                            patched[0]++;
                            // economyAdvance(Object,F)V consumes the same receiver and float that
                            // Economy.advance(F)V would, so the call is swapped with no stack
                            // adjustment.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "economyAdvance",
                                    "(Ljava/lang/Object;F)V", false);
                            afterAlNew = false;
                            return;
                        }
                        if (allOk && isDt) {
                            patched[2]++;
                            // scriptDt(F)F replaces the float on top of the stack, which is the dt
                            // argument, then the script call proceeds unchanged with the new
                            // value.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "scriptDt", "(F)F", false);
                            super.visitMethodInsn(op, owner, name2, desc2, itf);
                            afterAlNew = false;
                            return;
                        }
                        afterAlNew = (op == Opcodes.INVOKESPECIAL
                                && "java/util/ArrayList".equals(owner)
                                && "<init>".equals(name2)
                                && "(Ljava/util/Collection;)V".equals(desc2));
                        super.visitMethodInsn(op, owner, name2, desc2, itf);
                    }
                    @Override
                    public void visitVarInsn(int op, int var) {
                        if (allOk && op == Opcodes.ASTORE && var == 5 && afterAlNew) {
                            patched[1]++;
                            // The store is emitted first. The list is then reloaded, passed
                            // through filterScripts, cast back to ArrayList to keep the slot's
                            // type, and stored back into slot 5.
                            super.visitVarInsn(op, var);
                            super.visitVarInsn(Opcodes.ALOAD, 5);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "filterScripts",
                                    "(Ljava/util/List;)Ljava/util/List;", false);
                            super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/ArrayList");
                            super.visitVarInsn(Opcodes.ASTORE, 5);
                            afterAlNew = false;
                            return;
                        }
                        afterAlNew = false;
                        super.visitVarInsn(op, var);
                    }
                    @Override
                    public void visitInsn(int op) { afterAlNew = false; super.visitInsn(op); }
                    @Override
                    public void visitIntInsn(int op, int opd) { afterAlNew = false; super.visitIntInsn(op, opd); }
                    @Override
                    public void visitTypeInsn(int op, String t) { afterAlNew = false; super.visitTypeInsn(op, t); }
                    @Override
                    public void visitFieldInsn(int op, String o, String n2, String d) { afterAlNew = false; super.visitFieldInsn(op, o, n2, d); }
                    @Override
                    public void visitJumpInsn(int op, Label l) { afterAlNew = false; super.visitJumpInsn(op, l); }
                    @Override
                    public void visitLdcInsn(Object c) { afterAlNew = false; super.visitLdcInsn(c); }
                    @Override
                    public void visitIincInsn(int var, int inc) { afterAlNew = false; super.visitIincInsn(var, inc); }
                };
            }
        }, 0);
        byte[] out = cw.toByteArray();
        reportProbe("CampaignEngine 实际插入: economyAdvance=" + patched[0] + " filterScripts="
                + patched[1] + " scriptDt=" + patched[2]
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        // Builds the status text. Econ alone gives "OK(econ only)", scripts alone "OK(scripts)",
        // and both "OK(econ+scripts)". When nothing was inserted, the status is left as it was.
        StringBuilder ok = new StringBuilder();
        ok.append("OK(");
        ok.append(patched[0] > 0 ? "econ" : "");
        if (patched[1] > 0 && patched[2] > 0) {
            if (patched[0] > 0) {
                ok.append("+");
            }
            ok.append("scripts");
        } else if (patched[0] > 0) {
            ok.append(" only)");
        }
        if (patched[0] > 0 || (patched[1] > 0 && patched[2] > 0)) {
            if (!ok.toString().endsWith(")")) {
                ok.append(")");
            }
            setStatus("stepMergeCe", ok.toString());
        }
        return out;
    }

    /**
     * Hooks CampaignState.advance at six anchors built from short instruction patterns that use
     * fixed local slots 9, 13 and 14. Each anchor must fire exactly once; otherwise the built
     * class is discarded. noteAdvanceEntry is added at method entry regardless of the anchors.
     */
    private static byte[] rewriteStepMerge(byte[] classBytes) {
        final String ADV_DESC = resolveAdvDesc(classBytes);
        if (ADV_DESC == null) {
            reportProbe("锚点: advance(float,X) 描述符解析失败 -> 放弃");
            return null;
        }
        // Only the static STEPMERGE flag enables this side; the category switches used on the
        // engine side are not consulted here.
        if (!STEPMERGE) {
            return null;
        }
        final int[] hits = new int[6];
        final boolean[] found = new boolean[1];
        ClassReader cr = new ClassReader(classBytes);
        // Flags 0 keeps the input frames and maxs. The inserted calls add no branches and leave
        // slot types unchanged.
        ClassWriter cw = new ClassWriter(cr, 0);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !ADV_DESC.equals(desc)) {
                    return mv;
                }
                found[0] = true;
                return new MethodVisitor(Opcodes.ASM9, mv) {

                    // 2 after ICONST_1, 1 after Math.round(F)I, 0 otherwise. It tells the two
                    // ISTORE 9 anchors apart.
                    private int prevKind;

                    // True right after ICONST_0; together with ISTORE 13 it marks the rememberNNow
                    // anchor.
                    private boolean prevIconst0;

                    // Set by FSTORE 14 and cleared by jumps and by int, type, LDC and IINC
                    // instructions. Plain, field, method and other variable instructions do not
                    // clear it, so it waits for the next ALOAD 0.
                    private boolean afterFstore14;

                    // Set only by IF_ICMPLT and cleared the same way as afterFstore14; the next
                    // ALOAD 0 after such a jump gets endLoop.
                    private boolean afterLoopCond;
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // Emitted before the first instruction, so it runs on every entry to
                        // advance.
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "noteAdvanceEntry", "()V", false);
                    }

                    @Override
                    public void visitInsn(int op) {
                        // Plain instructions update only the two previous-instruction markers,
                        // leaving the pending ALOAD 0 flags intact.
                        prevKind = (op == Opcodes.ICONST_1) ? 2 : 0;
                        prevIconst0 = (op == Opcodes.ICONST_0);
                        super.visitInsn(op);
                    }
                    @Override
                    public void visitVarInsn(int op, int var) {
                        // Loads slot 13 as the iteration value for setIter, then emits the ALOAD
                        // 0. Because this check comes first, an ALOAD 0 that also satisfies
                        // afterLoopCond gets only setIter.
                        if (op == Opcodes.ALOAD && var == 0 && afterFstore14) {
                            hits[2]++;
                            super.visitVarInsn(Opcodes.ILOAD, 13);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "setIter", "(I)V", false);
                            super.visitVarInsn(op, var);
                            afterFstore14 = false;
                            prevKind = 0;
                            return;
                        }
                        if (op == Opcodes.ALOAD && var == 0 && afterLoopCond) {
                            hits[3]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "endLoop", "()V", false);
                            super.visitVarInsn(op, var);
                            afterLoopCond = false;
                            prevKind = 0;
                            return;
                        }
                        // ICONST_0 followed by ISTORE 13: before the store, slot 9 is loaded and
                        // passed to rememberNNow. The zero stays on the stack beneath and is then
                        // stored as before.
                        if (op == Opcodes.ISTORE && var == 13 && prevIconst0) {
                            hits[4]++;
                            super.visitVarInsn(Opcodes.ILOAD, 9);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "rememberNNow", "(I)V", false);
                            super.visitVarInsn(op, var);
                            prevIconst0 = false;
                            prevKind = 0;
                            return;
                        }
                        if (op == Opcodes.ISTORE && var == 9 && (prevKind == 1 || prevKind == 2)) {
                            int idx = (prevKind == 2) ? 0 : 1;
                            hits[idx]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "rememberN", "(I)I", false);
                            super.visitVarInsn(op, var);
                            prevIconst0 = false;
                            prevKind = 0;
                            return;
                        }
                        if (op == Opcodes.FSTORE && var == 14) {
                            afterFstore14 = true;
                        }
                        prevIconst0 = false;
                        prevKind = 0;
                        super.visitVarInsn(op, var);
                    }
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        // The fleet receiver and the boolean already on the stack become
                        // goSlowRearm's two arguments, replacing the interface call.
                        if (op == Opcodes.INVOKEINTERFACE
                                && "com/fs/starfarer/api/campaign/CampaignFleetAPI".equals(owner)
                                && "goSlowOneFrame".equals(name2) && "(Z)V".equals(desc2)) {
                            hits[5]++;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "goSlowRearm",
                                    "(Ljava/lang/Object;Z)V", false);
                            prevKind = 0;
                            prevIconst0 = false;
                            return;
                        }

                        prevKind = (op == Opcodes.INVOKESTATIC && "java/lang/Math".equals(owner)
                                && "round".equals(name2) && "(F)I".equals(desc2)) ? 1 : 0;
                        prevIconst0 = false;
                        super.visitMethodInsn(op, owner, name2, desc2, itf);
                    }
                    @Override
                    public void visitJumpInsn(int op, Label label) {
                        // Any jump resets the other markers; only IF_ICMPLT arms the endLoop
                        // anchor.
                        afterLoopCond = (op == Opcodes.IF_ICMPLT);
                        afterFstore14 = false;
                        prevKind = 0;
                        prevIconst0 = false;
                        super.visitJumpInsn(op, label);
                    }
                    @Override
                    public void visitIntInsn(int op, int operand) { prevKind = 0; prevIconst0 = false; afterFstore14 = false; afterLoopCond = false; super.visitIntInsn(op, operand); }
                    @Override
                    public void visitFieldInsn(int op, String owner, String name2, String desc2) { prevKind = 0; prevIconst0 = false; super.visitFieldInsn(op, owner, name2, desc2); }
                    @Override
                    public void visitLdcInsn(Object c) { prevKind = 0; prevIconst0 = false; afterFstore14 = false; afterLoopCond = false; super.visitLdcInsn(c); }
                    @Override
                    public void visitTypeInsn(int op, String t) { prevKind = 0; prevIconst0 = false; afterFstore14 = false; afterLoopCond = false; super.visitTypeInsn(op, t); }
                    @Override
                    public void visitIincInsn(int var, int inc) { prevKind = 0; prevIconst0 = false; afterFstore14 = false; afterLoopCond = false; super.visitIincInsn(var, inc); }
                };
            }
        }, 0);
        if (!found[0]) {
            reportProbe("未找到 advance(FLcom/fs/starfarer/util/A/new;)V，放弃");
            return null;
        }
        // Every anchor must fire exactly once. The writer's bytes are produced only after this
        // check passes.
        if (hits[0] == 1 && hits[1] == 1 && hits[2] == 1 && hits[3] == 1 && hits[4] == 1 && hits[5] == 1) {
            byte[] out = cw.toByteArray();
            reportProbe("patched CampaignState.advance: rememberN=" + (hits[0] + hits[1])
                    + " rememberNNow=" + hits[4] + " setIter=" + hits[2]
                    + " endLoop=" + hits[3] + " goSlowRearm=" + hits[5]
                    + "  (in=" + classBytes.length + " out=" + out.length + ")");
            return out;
        }
        reportProbe("CampaignState 锚点命中不符 A1=" + hits[0] + " A2=" + hits[1]
                + " setIter=" + hits[2] + " endLoop=" + hits[3] + " A5=" + hits[4]
                + " goSlowRearm=" + hits[5] + "（各期望 1），放弃");
        return null;
    }

    /**
     * Sets a static field of PatchStatus by name. setAccessible lets it reach private fields, and
     * a missing class or field is ignored.
     */
    private static void setStatus(String field, String value) {
        try {
            Class<?> ps = Class.forName("astats.PatchStatus", true,
                    ActiveStatsTransformer.class.getClassLoader());
            Field f = ps.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the multi-line notice shown when a class is refused. Object name, effect and cause
     * are chosen by class name. The reason is checked for the frame-count wording that
     * compareUnchanged and structureSafeDiff produce, and only then is the method name extracted.
     */
    static String friendlySkipMessage(String cls, String reason) {

        final String obj;
        final String effect;
        final String cause;
        if (MST.equals(cls)) {
            obj = "MutableStatWithTempMods";
            effect = "商品跳过 / 市场活跃清单 两项不生效";
            cause = "这个类被 Fast Rendering(fr) 改写过。fr 是手写改常量池的：它把 org/lwjgl/... 替换成 com/genir/renderer/bridge/... 时，没有同步更新栈帧表里的类型索引，导致帧表失效。补丁会自动用 COMPUTE_FRAMES 重算帧表，通常不需要任何处理。";
        } else if (CS_CLS.equals(cls)) {
            obj = "CampaignState";
            effect = "step-merge 的 CampaignState 侧不生效";
            cause = "另一个 javaagent 先改写了这个类，或游戏版本不同";
        } else if (CE_CLS.equals(cls)) {
            obj = "CampaignEngine";
            effect = "step-merge 的 CampaignEngine 侧不生效";
            cause = "另一个 javaagent 先改写了这个类，或游戏版本不同";
        } else if (ECO.equals(cls)) {
            obj = "Economy";
            effect = "经济合并这一项不生效";
            cause = "另一个 javaagent 先改写了这个类，或游戏版本不同";
        } else if (MKT.equals(cls)) {
            obj = "Market";
            effect = "市场相关优化不生效";
            cause = "另一个 javaagent 先改写了这个类，或游戏版本不同";
        } else if ("com/fs/starfarer/api/campaign/econ/Commodity".equals(cls)
                || "com/fs/starfarer/campaign/econ/Commodity".equals(cls)) {
            obj = "Commodity";
            effect = "商品跳过这一项不生效";
            cause = "另一个 javaagent 先改写了这个类，或游戏版本不同";
        } else {
            obj = cls;
            effect = "对应的那一项优化不生效";
            cause = "游戏版本不同，或另一个 javaagent 先改写了这个类";
        }
        StringBuilder m = new StringBuilder();
        m.append("\n");
        m.append("[astats] ").append(obj).append(" 这一项未生效（其余功能正常）\n");

        if (reason != null && reason.contains("帧数")) {
            m.append("[astats]   检测到：目标方法 ").append(friendlyFrameDetail(reason).trim()).append(" 的栈帧表无法解析\n");
        } else {
            m.append("[astats]   检测到：字节码结构与预期不同\n");
        }
        m.append("[astats]   影响：").append(effect).append("；合并优化（stepmerge 七类）不受影响\n");
        m.append("[astats]   原因：").append(cause).append("\n");
        m.append("[astats]   处理：无需操作。游戏按原版行为运行，不崩、不坏档、不影响存档");
        return m.toString();
    }

    /**
     * Returns the text between the method prefix and the frame-count marker, which is the method
     * label plus a trailing space that the caller trims. For example, a frame-count reason for
     * "advance(F)V" gives "advance(F)V ". Any lookup miss gives "".
     */
    private static String friendlyFrameDetail(String reason) {
        try {
            int i = reason.indexOf("方法 ");
            if (i < 0) {
                return "";
            }
            int j = reason.indexOf("帧数", i);
            if (j < 0) {
                return "";
            }
            return reason.substring(i + "方法 ".length(), j);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 0 until MutableStatWithTempMods has been transformed, then MST_OK or MST_BAD. It is volatile
     * because other classes' transforms read it through mstAvailable.
     */
    private static volatile int mstState = 0;
    private static final int MST_OK = 1;
    private static final int MST_BAD = 2;

    private static boolean mstAvailable() {
        return mstState == MST_OK;
    }

    /**
     * Lets tests force the MST gate without transforming that class.
     */
    public static void __testSetMstState(int s) {
        mstState = s;
    }

    /**
     * -1 until rewriteMarket succeeds. After that it holds bit 1 for wrapCommodities, bit 2 for
     * skipAdvance and bit 4 for skipReapply.
     */
    private static volatile int marketApplyMask = -1;

    /**
     * Maps a target class to its PatchStatus field. Classes not listed, such as MutableStat and
     * the probe targets, get no status.
     */
    private static void markStatus(String cls, boolean ok) {
        String s = ok ? "OK" : "SKIPPED(锚点校验未通过)";
        if (CO.equals(cls)) {
            setStatus("commodity", s);
        } else if (MKT.equals(cls)) {
            if (!ok) {
                setStatus("skipAdvance", s);
            } else {
                // A rewrite without all three apply hooks is reported as disabled. For example, in
                // verify mode the mask is 0, giving "mask=0/7".
                if (marketApplyMask >= 0 && marketApplyMask != (1 | 2 | 4)) {
                    setStatus("skipAdvance", "DISABLED(mode≠apply，跳过钩子未安装 mask="
                            + marketApplyMask + "/7)");
                } else {
                    setStatus("skipAdvance", "OK");
                }
            }
        } else if (CS_CLS.equals(cls)) {
            setStatus("stepMergeCs", s);
        } else if (CE_CLS.equals(cls)) {
            // A successful CampaignEngine status is written by rewriteStepMergeEngine itself with
            // its own detail, so only failure is recorded here.
            if (!ok) {
                setStatus("stepMergeCe", s);
            }
        } else if (ECO.equals(cls)) {
            setStatus("econMerge", s);
        } else if (CGM.equals(cls)) {
            setStatus("loadEntry", s);
        } else if (TRAIL.equals(cls)) {
            setStatus("contrail", s);
        } else if (SMM.equals(cls)) {
            setStatus("substepSmm", s);
        } else if (SFM.equals(cls)) {
            setStatus("substepSfm", s);
        }
    }

    /**
     * Covers only the classes whose branches in transformImpl set disabledNow.
     */
    private static void markDisabled(String cls) {
        if (ECO.equals(cls)) {
            setStatus("econMerge", "DISABLED(mode≠apply)");
        } else if (CO.equals(cls)) {
            setStatus("commodity", "DISABLED(mode≠apply)");
        } else if (CS_CLS.equals(cls)) {
            setStatus("stepMergeCs", "DISABLED(stepmerge=false)");
        } else if (TRAIL.equals(cls)) {
            setStatus("contrail", "DISABLED(dtsub=false)");
        } else if (SMM.equals(cls)) {
            setStatus("substepSmm", "DISABLED(dtsub.smooth=false)");
        } else if (SFM.equals(cls)) {
            setStatus("substepSfm", "DISABLED(dtsub.smooth=false)");
        }
    }

    /**
     * Falls back to stderr if the log call throws, so probe lines are never lost silently.
     */
    private static void reportProbe(String line) {
        try {
            ActiveStats.log("[stepmerge] " + line);
        } catch (Throwable t) {
            System.err.println("[astats][stepmerge] " + line);
        }
    }

    /**
     * Adds beginWorldLoad() at the entry of the two o00000 methods identified by the descriptors
     * below. Both must be found, or the class is left unchanged.
     */
    private static byte[] rewriteLoadEntry(byte[] classBytes) {

        final String OPEN_DESC = "(Lcom/fs/starfarer/campaign/save/return;Lcom/fs/starfarer/campaign/CampaignState;)Ljava/lang/String;";

        final String READ_DESC = "(Ljava/lang/String;Lcom/fs/starfarer/campaign/void;Lcom/fs/starfarer/campaign/CampaignEngine$o;ZZ)Ljava/lang/String;";
        ClassReader cr = new ClassReader(classBytes);
        // COMPUTE_MAXS is enough because the inserted call takes and returns nothing, leaving the
        // frames valid.
        ClassWriter cw = new SafeWriter(cr);
        final int[] count = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                // Method names and descriptors are both required, so other overloads of o00000
                // pass through unchanged.
                if (!"o00000".equals(name)) {
                    return mv;
                }
                boolean isOpen = OPEN_DESC.equals(desc);
                boolean isRead = READ_DESC.equals(desc);
                if (!isOpen && !isRead) {
                    return mv;
                }
                count[0]++;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                "beginWorldLoad", "()V", false);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        if (count[0] != 2) {
            ActiveStats.log("[rewriteLoadEntry] 放弃: 锚点 " + count[0] + "/2（期望 新开局2参 + 读档5参 都命中）");
            return null;
        }
        return cw.toByteArray();
    }

    private static void report(String cls, byte[] out, byte[] in) {
        report(cls, out, in, 0);
    }

    /**
     * gateReason 1 is a config skip and 2 a takeover by another merge layer; any other value with
     * a null output is logged as an anchor failure.
     */
    private static void report(String cls, byte[] out, byte[] in, int gateReason) {
        try {
            String what;
            if (out != null) {
                what = "OK " + in.length + " -> " + out.length;
            } else if (gateReason == 1) {
                what = "GATED(按配置主动跳过，未调用改写器)";
            } else if (gateReason == 2) {
                what = "SKIP(已由其它合并层接管)";
            } else {
                what = "NULL(未改写，锚点校验未通过)";
            }
            ActiveStats.log("[transform] " + cls + " -> " + what);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs the full stack trace, since the caller only returns null.
     */
    private static void reportFail(String cls, Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            ActiveStats.log("[transform] " + cls + " 抛异常: " + sw);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Count how often rewriteMst took the recompute path or the keep-frames path, and how often
     * SafeWriter was asked for a common superclass in COMPUTE_FRAMES mode; they appear in trace
     * and rejection logs and in the test accessors.
     */
    private static final AtomicLong MST_FRAME_PATH_NEW = new AtomicLong();

    private static final AtomicLong MST_FRAME_PATH_OLD = new AtomicLong();

    private static final AtomicLong MST_SUPER_NON_OBJECT = new AtomicLong();

    private static final AtomicBoolean MST_SUPER_WARNED = new AtomicBoolean();

    private static final AtomicLong MST_SUPER_QUERIES = new AtomicLong();

    public static long __testMstPathNew() {
        return MST_FRAME_PATH_NEW.get();
    }

    public static long __testMstPathOld() {
        return MST_FRAME_PATH_OLD.get();
    }

    public static long __testMstSuperNonObject() {
        return MST_SUPER_NON_OBJECT.get();
    }

    public static long __testMstSuperQueries() {
        return MST_SUPER_QUERIES.get();
    }

    public static void __testResetMstCounters() {
        MST_FRAME_PATH_NEW.set(0);
        MST_FRAME_PATH_OLD.set(0);
        MST_SUPER_NON_OBJECT.set(0);
        MST_SUPER_QUERIES.set(0);
        MST_SUPER_WARNED.set(false);
    }

    /**
     * Both diagnostic switches are read once during static initialisation.
     */
    private static final boolean MST_DUMP = AstatsConfig.getBoolean("diag.mstdump", false);

    private static final boolean MST_TRACE = AstatsConfig.getBoolean("diag.msttrace", false);

    /**
     * Keys ("length-digest") already dumped during this run; the synchronized set keeps two
     * concurrent transforms from writing the same file.
     */
    private static final Set<String> MST_DUMPED =
            Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Written by rewriteMst and read by transformImpl in the same call to choose between
     * mstDeepCheck and structuralEquals.
     */
    private static volatile boolean mstNeedsFramesCached = false;

    /**
     * Writes active-stats-mst-<length>-<digest>.class to the working directory. It writes at most
     * once per key per run and never overwrites an existing file. Failures are only logged.
     */
    private static void mstDump(byte[] classBytes) {
        if (!MST_DUMP || classBytes == null) {
            return;
        }
        try {
            String hash = sha8(classBytes);
            String key = classBytes.length + "-" + hash;
            if (!MST_DUMPED.add(key)) {
                return;
            }
            String fn = "active-stats-mst-" + key + ".class";
            File out = new File(fn);
            if (out.isFile()) {
                ActiveStats.log("[mst-dump] " + fn + " 已存在，跳过");
                return;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(out);
                fos.write(classBytes);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            ActiveStats.log("[mst-dump] " + fn + "  (len=" + classBytes.length + " sha=" + hash + ")");
        } catch (Throwable t) {
            ActiveStats.log("[mst-dump] 存盘失败: " + t);
        }
    }

    public static String __testMstDeepCheck(byte[] a, byte[] b) {
        return mstDeepCheck(a, b);
    }

    /**
     * Checks an output whose frames were recomputed. Both sides must have the same methods. For
     * each method, maxLocals must be equal and maxStack must not grow. Every input instruction
     * must appear in the output in the same order. A branching output method needs at least one
     * frame, and the frame count must not drop.
     */
    static String mstDeepCheck(byte[] a, byte[] b) {
        try {
            Map<String, MstMethod> ma = mstMethods(a);
            Map<String, MstMethod> mb = mstMethods(b);
            Set<String> keys = new LinkedHashSet<String>(ma.keySet());
            keys.addAll(mb.keySet());
            for (String k : keys) {
                if (!ma.containsKey(k)) {
                    return "方法 " + k + " 仅出现在产出中（输入没有）";
                }
                if (!mb.containsKey(k)) {
                    return "方法 " + k + " 在产出中消失";
                }
            }
            for (Map.Entry<String, MstMethod> e : ma.entrySet()) {
                String k = e.getKey();
                MstMethod ea = e.getValue();
                MstMethod eb = mb.get(k);
                if (ea.maxLocals != eb.maxLocals) {
                    return "方法 " + k + " maxLocals " + ea.maxLocals + " -> " + eb.maxLocals;
                }
                // A smaller maxStack in the output is accepted, since recomputed maxs may be
                // tighter than the input's.
                if (eb.maxStack > ea.maxStack) {
                    return "方法 " + k + " maxStack 变大 " + ea.maxStack + " -> " + eb.maxStack;
                }
                String d = diffInsn(ea.insns, eb.insns, k);
                if (d != null) {
                    return d;
                }
                // hasBranch here comes from the output's jumps, switches or exception handlers.
                if (eb.hasBranch && eb.frames == 0) {
                    return "方法 " + k + " 有分支但产出无栈帧";
                }
                if (eb.frames < ea.frames) {
                    return "方法 " + k + " 帧数减少 " + ea.frames + " -> " + eb.frames;
                }
            }
            return null;
        } catch (Throwable t) {
            return "mstDeepCheck 异常: " + t;
        }
    }

    /**
     * Per-method record for mstDeepCheck; insns holds full instruction strings, unlike Sig.
     */
    private static final class MstMethod {

        int maxStack;

        int maxLocals;

        int frames;

        boolean hasBranch;

        final List<String> insns = new ArrayList<String>();
    }

    /**
     * Records each instruction with its operands, owners, names and constants, and marks every
     * label as "L". SKIP_DEBUG keeps line numbers and variable tables out of the sequence.
     */
    private static Map<String, MstMethod> mstMethods(byte[] classBytes) {
        final Map<String, MstMethod> out = new LinkedHashMap<String, MstMethod>();
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                final MstMethod mm = new MstMethod();

                // Exception handlers, jumps and switches set hasBranch; a throws clause does not.
                String key = name + desc;
                out.put(key, mm);
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                        mm.hasBranch = true;
                    }
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        mm.maxStack = maxStack;
                        mm.maxLocals = maxLocals;
                    }
                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                        mm.frames++;
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        mm.insns.add(Integer.toString(opcode));
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        mm.insns.add(opcode + ":" + operand);
                    }

                    @Override
                    public void visitVarInsn(int opcode, int var) {
                        mm.insns.add(opcode + ":" + var);
                    }

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        mm.insns.add(opcode + ":" + type);
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String owner, String fname, String fdesc) {
                        mm.insns.add(opcode + ":" + owner + "." + fname + fdesc);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
                        mm.insns.add(opcode + ":" + owner + "." + mname + mdesc);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String name2, String desc2, Handle bsm,
                            Object... bsmArgs) {
                        mm.insns.add("indy:" + name2 + desc2);
                    }

                    @Override
                    public void visitJumpInsn(int opcode, Label label) {
                        mm.hasBranch = true;
                        mm.insns.add("J" + opcode);
                    }

                    @Override
                    public void visitLabel(Label label) {
                        mm.insns.add("L");
                    }

                    @Override
                    public void visitLdcInsn(Object cst) {
                        mm.insns.add("ldc:" + cst);
                    }

                    @Override
                    public void visitIincInsn(int var, int inc) {
                        mm.insns.add("iinc:" + var + ":" + inc);
                    }

                    @Override
                    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
                        mm.hasBranch = true;
                        mm.insns.add("tswitch:" + min + ":" + max + ":" + labels.length);
                    }

                    @Override
                    public void visitLookupSwitchInsn(Label dflt, int[] keys2, Label[] labels) {
                        mm.hasBranch = true;
                        mm.insns.add("lswitch:" + keys2.length);
                    }

                    @Override
                    public void visitMultiANewArrayInsn(String desc2, int dims) {
                        mm.insns.add("multianew:" + desc2 + ":" + dims);
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG);
        return out;
    }

    /**
     * Greedy subsequence match: one pass over the output advances the input index on each equal
     * element. For example, input [L, 25:0, 177] matches output [L, 25:0, 184:x, 177]. The text
     * names the first input element that could not be matched.
     */
    private static String diffInsn(List<String> a, List<String> b, String k) {
        int ia = 0;
        for (int ib = 0; ib < b.size() && ia < a.size(); ib++) {
            if (a.get(ia).equals(b.get(ib))) {
                ia++;
            }
        }
        if (ia == a.size()) {
            return null;
        }
        return "方法 " + k + " 指令序列被改动（输入第 " + ia + " 条 [" + a.get(ia)
                + "] 在产出中找不到；输入 " + a.size() + " 条 / 产出 " + b.size() + " 条）";
    }

    /**
     * Logs only when diag.msttrace is on.
     */
    private static void mstTraceStep(boolean needFrames, String what) {
        if (!MST_TRACE) {
            return;
        }
        ActiveStats.log("[mst] 步骤: needFrames=" + needFrames + " -> " + what);
    }

    /**
     * Counts frames as stored, without expanding them. A parse error stops the count and returns
     * what was counted so far.
     */
    static int countFrames(byte[] b) {
        final int[] n = new int[1];
        try {
            new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] ex) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                            n[0]++;
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG);
        } catch (Throwable ignored) {
        }
        return n[0];
    }

    /**
     * Returns true when any method has a jump, a switch or an exception handler but no frames at
     * all, which means the output needs computed frames. A scan failure also returns true.
     */
    private static boolean mstNeedsFrames(byte[] classBytes) {
        final boolean[] needs = new boolean[1];
        final int[] methods = new int[1];
        final int[] branchMethods = new int[1];
        try {
            new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, final String desc, String signature, String[] exceptions) {
                    methods[0]++;
                    final String sig = name + desc;
                    final boolean[] hasBranch = new boolean[1];
                    final boolean[] hasFrame = new boolean[1];
                    final int[] branchInsnCount = new int[1];
                    final int[] frameCount = new int[1];
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            hasBranch[0] = true;
                            branchInsnCount[0]++;
                        }

                        @Override
                        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                            hasFrame[0] = true;
                            frameCount[0]++;
                        }

                        @Override
                        public void visitJumpInsn(int opcode, Label label) {
                            hasBranch[0] = true;
                            branchInsnCount[0]++;
                        }

                        @Override
                        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
                            hasBranch[0] = true;
                            branchInsnCount[0]++;
                        }

                        @Override
                        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
                            hasBranch[0] = true;
                            branchInsnCount[0]++;
                        }

                        @Override
                        public void visitEnd() {
                            // Judged per method at its end: one method with branches and no frames
                            // is enough to require recomputation for the whole class.
                            boolean bad = hasBranch[0] && !hasFrame[0];
                            if (bad) {
                                needs[0] = true;
                                branchMethods[0]++;
                            }
                            if (MST_TRACE) {
                                ActiveStats.log("[mst-trace] " + sig
                                        + ": hasBranch=" + hasBranch[0]
                                        + " hasFrame=" + hasFrame[0]
                                        + " branchInsn=" + branchInsnCount[0]
                                        + " frames=" + frameCount[0]
                                        + (bad ? "   <-- 有分支但无帧" : ""));
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG);
        } catch (Throwable t) {
            ActiveStats.log("[rewriteMst] 帧扫描失败，保守走 COMPUTE_FRAMES: " + t);
            return true;
        }
        if (MST_TRACE) {
            ActiveStats.log("[mst-trace] 结论: needFrames=" + needs[0] + " (" + branchMethods[0]
                    + " 个方法有分支但无帧 / 共 " + methods[0] + " 个方法)");
        }
        return needs[0];
    }

    /**
     * Adds register before the returns of addTemporaryMod*(F...)V, syncOne before the returns of
     * removeTemporaryMod(String), and syncOne before each void RETURN of advance(F)V. Frames are
     * recomputed only when mstNeedsFrames says the input lacks them. At least six insertions are
     * required.
     */
    private static byte[] rewriteMst(byte[] classBytes) {

        boolean needFrames = mstNeedsFrames(classBytes);
        mstNeedsFramesCached = needFrames;
        if (needFrames) {
            MST_FRAME_PATH_NEW.incrementAndGet();
        } else {
            MST_FRAME_PATH_OLD.incrementAndGet();
        }
        if (MST_TRACE) {
            ActiveStats.log("[mst-trace] in=" + classBytes.length + " needFrames=" + needFrames
                    + " path=" + (needFrames ? "FRAMES" : "MAXS"));
        }
        ClassReader cr = new ClassReader(classBytes);
        // When recomputing, a second reader instance is used. ASM then cannot match method bytes
        // to the reader given to the writer, so no method is copied as-is and every method gets
        // computed frames.
        ClassReader crFrames = needFrames ? new ClassReader(classBytes) : cr;
        ClassWriter cw = new SafeWriter(cr,
                needFrames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS);
        final int[] hooks = new int[1];
        crFrames.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                boolean isReg = false;
                for (int i = 0; i < REGISTER_METHODS.length; i++) {
                    if (REGISTER_METHODS[i].equals(name)) {
                        isReg = true;
                        break;
                    }
                }
                // Registering methods must take a float first and return void; other overloads
                // with the same name are left alone.
                if (isReg && desc.startsWith("(F") && desc.endsWith(")V")) {
                    return new HookVisitor(mv, "register", hooks);
                }
                if (name.equals("removeTemporaryMod") && desc.equals("(Ljava/lang/String;)V")) {
                    return new HookVisitor(mv, "syncOne", hooks);
                }
                if (name.equals("advance") && desc.equals("(F)V")) {
                    return new AdvanceVisitor(mv, hooks);
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        // Fewer than six insertions means the expected methods were not all found, so nothing is
        // written.
        if (hooks[0] < 6) {
            ActiveStats.log("[rewriteMst] 放弃: hooks=" + hooks[0] + " (期望 >=6)");
            return null;
        }
        byte[] out;
        // Frame computation runs inside toByteArray, so failures surface here. They are rethrown
        // so that transformImpl logs them and leaves the class unchanged.
        try {
            out = cw.toByteArray();
        } catch (Throwable t) {
            ActiveStats.log("[mst] toByteArray 失败: " + t);
            mstTraceStep(needFrames, "toByteArray 抛异常: " + t);
            throw t;
        }
        mstTraceStep(needFrames, "accept+toByteArray 成功 -> " + out.length + " B，产出帧="
                + countFrames(out) + "，输入帧=" + countFrames(classBytes)
                + "，superQueries=" + MST_SUPER_QUERIES.get()
                + "，superNonObject=" + MST_SUPER_NON_OBJECT.get());
        return out;
    }

    /**
     * Hooks MutableStat by method kind. Kind 1 gets touch after each store to needsRecompute.
     * Kinds 2 and 3 get untouch and untouchAll before RETURN. Kind 4 gets reindex before RETURN,
     * and kind 5 gets reindex before ARETURN. The total must reach SI_MIN_HOOKS.
     */
    private static byte[] rewriteStatIndex(byte[] classBytes) {
        final int[] c = new int[5];
        final boolean[] found = new boolean[1];
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new SafeWriter(cr, ClassWriter.COMPUTE_MAXS);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                // Both kind and mask are computed once per method and captured by the visitor.
                final int kind = statIndexKind(name, desc);
                if (kind == 0) {
                    return mv;
                }
                found[0] = true;
                final int mask = statIndexMask(kind, name);
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitFieldInsn(int op, String owner, String fname, String fdesc) {
                        super.visitFieldInsn(op, owner, fname, fdesc);
                        // The hook goes after the field store and only for MutableStat's
                        // needsRecompute. A modify method that stores the flag twice therefore
                        // gets two calls.
                        if (kind == 1 && op == Opcodes.PUTFIELD
                                && MUTSTAT.equals(owner)
                                && "needsRecompute".equals(fname) && "Z".equals(fdesc)) {
                            // Slot 1 is the String id parameter in both the modify and
                            // single-unmodify descriptors, so the same arguments serve touch and
                            // untouch.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            pushMask(this, mask);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, STATINDEX, "touch",
                                    SI_TOUCH_DESC, false);
                            c[0]++;
                        }
                    }
                    @Override
                    public void visitInsn(int op) {
                        if (op == Opcodes.RETURN) {
                            if (kind == 2) {
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                                pushMask(this, mask);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, STATINDEX, "untouch",
                                        SI_TOUCH_DESC, false);
                                c[1]++;
                            } else if (kind == 3) {
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, STATINDEX, "untouchAll",
                                        "(Ljava/lang/Object;)V", false);
                                c[2]++;
                            } else if (kind == 4) {
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, STATINDEX, "reindex",
                                        SI_REINDEX_DESC, false);
                                c[3]++;
                            }
                        } else if (op == Opcodes.ARETURN && kind == 5) {
                            // readResolve returns this object; reindex runs with the reference
                            // still on the stack beneath.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, STATINDEX, "reindex",
                                    SI_REINDEX_DESC, false);
                            c[4]++;
                        }
                        super.visitInsn(op);
                    }
                };
            }
        }, 0);
        int total = c[0] + c[1] + c[2] + c[3] + c[4];
        String detail = "modify=" + c[0] + " unmodOne=" + c[1] + " unmodAll=" + c[2]
                + " reindex=" + c[3] + " readResolve=" + c[4];
        if (!found[0]) {
            reportProbe("[statindex] 未找到任何目标方法，放弃");
            return null;
        }
        // Enough methods were found, but too few calls were inserted, so the class is left
        // unchanged.
        if (total < SI_MIN_HOOKS) {
            reportProbe("[statindex] hooks=" + total + " (<" + SI_MIN_HOOKS + ")，放弃改写 " + detail);
            return null;
        }
        byte[] out = cw.toByteArray();
        // The logged gate reflects index.enabled, but the insertion above does not depend on it.
        reportProbe("[statindex] hooks=" + total + " gated="
                + (AstatsConfig.getBoolean("index.enabled", false) ? "on" : "off")
                + " " + detail + " (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * Maps a method name to the modifier bits: flat 1, percent 2, mult 4. The single-argument
     * "unmodify" gives 7, meaning all three. For example, modifyPercentAlways gives 2 and
     * unmodifyMult gives 4. Kinds above 2 give 0.
     */
    static int statIndexMask(int kind, String name) {
        if (kind == 1) {
            if (name.startsWith("modifyFlat")) {
                return 1;
            }
            if (name.startsWith("modifyPercent")) {
                return 2;
            }
            if (name.startsWith("modifyMult")) {
                return 4;
            }
            return 0;
        }
        if (kind == 2) {
            if (name.startsWith("unmodifyFlat")) {
                return 1;
            }
            if (name.startsWith("unmodifyPercent")) {
                return 2;
            }
            if (name.startsWith("unmodifyMult")) {
                return 4;
            }
            if ("unmodify".equals(name)) {
                return 7;
            }
            return 0;
        }
        return 0;
    }

    /**
     * ICONST_0 to ICONST_5 cover 0 through 5 and BIPUSH covers larger values up to 127. Of the
     * masks statIndexMask returns, only 7 takes the BIPUSH path.
     */
    static void pushMask(MethodVisitor mv, int mask) {
        switch (mask) {
            case 0:
                mv.visitInsn(Opcodes.ICONST_0);
                break;
            case 1:
                mv.visitInsn(Opcodes.ICONST_1);
                break;
            case 2:
                mv.visitInsn(Opcodes.ICONST_2);
                break;
            case 3:
                mv.visitInsn(Opcodes.ICONST_3);
                break;
            case 4:
                mv.visitInsn(Opcodes.ICONST_4);
                break;
            case 5:
                mv.visitInsn(Opcodes.ICONST_5);
                break;
            default:
                mv.visitIntInsn(Opcodes.BIPUSH, mask);
        }
    }

    /**
     * Checks in order: modify names with SI_MOD_DESC, single unmodify names with SI_ONE_DESC,
     * unmodify(), the two applyMods overloads, then readResolve. Returns 0 for anything else.
     */
    static int statIndexKind(String name, String desc) {
        if (SI_MOD_DESC.equals(desc)) {
            for (int i = 0; i < SI_MODIFY.length; i++) {
                if (SI_MODIFY[i].equals(name)) {
                    return 1;
                }
            }
        }
        if (SI_ONE_DESC.equals(desc)) {
            for (int i = 0; i < SI_UNMOD_ONE.length; i++) {
                if (SI_UNMOD_ONE[i].equals(name)) {
                    return 2;
                }
            }
        }
        if ("unmodify".equals(name) && "()V".equals(desc)) {
            return 3;
        }
        if ("applyMods".equals(name)
                && (("(Lcom/fs/starfarer/api/combat/MutableStat;)V".equals(desc))
                || ("(Lcom/fs/starfarer/api/combat/StatBonus;)V".equals(desc)))) {
            return 4;
        }
        if ("readResolve".equals(name) && "()Ljava/lang/Object;".equals(desc)) {
            return 5;
        }
        return 0;
    }

    /**
     * Hooks Market in two methods. In readResolve, the result of the first getAllCommodities call
     * goes to rebuildForMarket. In advance(F)V, it wraps getCommodities, redirects the later MST
     * advance calls and reapplyEventMod, and adds verifyMarket before the first industries read.
     * The counts must be exactly 5/1/1/1.
     */
    private static byte[] rewriteMarket(byte[] classBytes) {
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new SafeWriter(cr);

        final int[] advHits = new int[1];
        final int[] verHits = new int[1];
        final int[] rrHits = new int[1];
        final int[] reHits = new int[1];
        final int[] appliedMask = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, final String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                // The counter is per method, so only the first getAllCommodities call in
                // readResolve is hooked.
                if (name.equals("readResolve") && desc.equals("()Ljava/lang/Object;")) {
                    final int[] n = new int[1];
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitMethodInsn(int op, String owner, String methodName,
                                String methodDesc, boolean itf) {
                            super.visitMethodInsn(op, owner, methodName, methodDesc, itf);
                            if (n[0] == 0 && owner.equals(MKT) && methodName.equals("getAllCommodities")) {
                                n[0]++;
                                // DUP keeps the list for the code that follows while
                                // rebuildForMarket consumes the copy.
                                super.visitInsn(Opcodes.DUP);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                        "rebuildForMarket", "(Ljava/lang/Object;)V", false);
                                rrHits[0]++;
                            }
                        }
                    };
                }
                if (name.equals("advance") && desc.equals("(F)V")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        private int idx;

                        private boolean verified;

                        private boolean wrappedCommodities;
                        @Override
                        public void visitMethodInsn(int op, String owner, String methodName,
                                String methodDesc, boolean itf) {
                            // Only the first matching call is wrapped, and only in apply mode.
                            if (APPLY && !wrappedCommodities
                                    && op == Opcodes.INVOKEVIRTUAL
                                    && MKT.equals(owner)
                                    && methodName.equals("getCommodities")
                                    && methodDesc.equals("()Ljava/util/List;")) {
                                wrappedCommodities = true;
                                appliedMask[0] |= 1;
                                // Stack: [market] then DUP gives [market, market], the call gives
                                // [market, list], and wrapCommodities(market, list) leaves [list].
                                // The list it returns replaces the one the method would have used.
                                super.visitInsn(Opcodes.DUP);
                                super.visitMethodInsn(op, owner, methodName, methodDesc, itf);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                        "wrapCommodities", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;", false);
                                return;
                            }

                            if (op == Opcodes.INVOKEVIRTUAL
                                    && MST.equals(owner)
                                    && methodName.equals("advance") && methodDesc.equals("(F)V")) {
                                idx++;
                                advHits[0]++;
                                // idx counts per method, so the first MST advance call stays as it
                                // was and the second through fifth go to skipAdvance, which takes
                                // the same receiver and float.
                                if (idx >= 2 && APPLY) {
                                    appliedMask[0] |= 2;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                            "skipAdvance", "(Ljava/lang/Object;F)V", false);
                                    return;
                                }
                            }

                            // reapplyEventMod is counted even outside apply mode, so the anchor
                            // check still passes in verify mode.
                            if (op == Opcodes.INVOKEVIRTUAL
                                    && CO.equals(owner)
                                    && methodName.equals("reapplyEventMod") && methodDesc.equals("()V")) {
                                reHits[0]++;
                                if (APPLY) {
                                    appliedMask[0] |= 4;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                            "skipReapply", "(Ljava/lang/Object;)V", false);
                                    return;
                                }
                            }
                            super.visitMethodInsn(op, owner, methodName, methodDesc, itf);
                        }
                        @Override
                        public void visitFieldInsn(int op, String owner, String fieldName, String fieldDesc) {
                            // Matched by field name only, for any owner. The inserted load, call
                            // and hook consume everything they push before the GETFIELD runs.
                            if (op == Opcodes.GETFIELD && fieldName.equals("industries") && !verified) {
                                verified = true;
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, MKT, "getCommodities",
                                        "()Ljava/util/List;", false);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "verifyMarket",
                                        "(Ljava/lang/Object;)V", false);
                                verHits[0]++;
                            }
                            super.visitFieldInsn(op, owner, fieldName, fieldDesc);
                        }
                    };
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        // The mask is stored only when every anchor count matched; a refused rewrite resets it to
        // -1.
        if (advHits[0] == 5 && verHits[0] == 1 && rrHits[0] == 1 && reHits[0] == 1) {
            marketApplyMask = appliedMask[0];
            return cw.toByteArray();
        }
        ActiveStats.log("[rewriteMarket] 放弃: statAdv=" + advHits[0] + " verify=" + verHits[0]
                + " readResolve=" + rrHits[0] + " reapply=" + reHits[0] + " (期望 5/1/1/1) APPLY=" + APPLY);
        marketApplyMask = -1;
        return null;
    }

    /**
     * Only runs in apply mode. It adds registerCommodity(this) before each void RETURN of the
     * trade methods and requires at least three insertions.
     */
    private static byte[] rewriteCommodity(byte[] classBytes) {
        if (!APPLY) {
            return null;
        }
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new SafeWriter(cr);
        final int[] c = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                boolean isTrade = false;
                for (int i = 0; i < CO_TRADE_METHODS.length; i++) {
                    if (CO_TRADE_METHODS[i].equals(name)) {
                        isTrade = true;
                        break;
                    }
                }
                // The ")V" check skips overloads that return a value, since only plain RETURN is
                // hooked.
                if (isTrade && desc.endsWith(")V")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitInsn(int op) {
                            if (op == Opcodes.RETURN) {
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK,
                                        "registerCommodity", "(Ljava/lang/Object;)V", false);
                                c[0]++;
                            }
                            super.visitInsn(op);
                        }
                    };
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        if (c[0] < 3) {
            ActiveStats.log("[rewriteCommodity] 放弃: regs=" + c[0] + " (期望 >=3)");
            return null;
        }
        return cw.toByteArray();
    }

    /**
     * In apply mode, inserts tickActive(clock.convertToDays(amount)) just before the first
     * getMarketsCopy call in Economy.advance(F)V. The getMarketsCopy receiver already on the stack
     * is left untouched. Both counters must be exactly 1.
     */
    private static byte[] rewriteEconomy(byte[] classBytes) {
        if (!APPLY) {
            return null;
        }
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new SafeWriter(cr);
        final int[] hits = new int[2];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, final String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (name.equals("advance") && desc.equals("(F)V")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        private boolean done;
                        @Override
                        public void visitMethodInsn(int op, String owner, String methodName,
                                String methodDesc, boolean itf) {
                            if (!done && op == Opcodes.INVOKEVIRTUAL
                                    && ECO.equals(owner)
                                    && methodName.equals("getMarketsCopy")) {
                                done = true;
                                hits[0]++;
                                // Pushes sector, swaps it for the clock, loads the float argument
                                // from slot 1, converts it to days and passes the result to
                                // tickActive. The stack returns to its prior depth, with a peak
                                // two above it that COMPUTE_MAXS accounts for.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, GLOBAL_CLS, "getSector",
                                        "()Lcom/fs/starfarer/api/campaign/SectorAPI;", false);
                                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, SECTOR_API, "getClock",
                                        "()Lcom/fs/starfarer/api/campaign/CampaignClockAPI;", true);
                                super.visitVarInsn(Opcodes.FLOAD, 1);
                                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, CLOCK_API, "convertToDays",
                                        "(F)F", true);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOK, "tickActive",
                                        "(F)V", false);
                                hits[1]++;
                            }
                            super.visitMethodInsn(op, owner, methodName, methodDesc, itf);
                        }
                    };
                }
                return mv;
            }
        }, ClassReader.EXPAND_FRAMES);
        if (hits[0] == 1 && hits[1] == 1) {
            return cw.toByteArray();
        }
        ActiveStats.log("[rewriteEconomy] 放弃: anchors=" + hits[0] + " ticks=" + hits[1]
                + " (期望 1/1) APPLY=" + APPLY);
        return null;
    }

    /**
     * DTSUB is checked again so the method cannot rewrite anything when called outside
     * transformImpl.
     */
    private static byte[] rewriteContrail(byte[] classBytes) {
        if (!DTSUB) {
            return null;
        }
        byte[] out = ContrailRewrite.rewrite(classBytes);
        if (out != null) {
            reportProbe("patched ContrailEngineV2.addPoint（dtsub 插值补点）  in=" + classBytes.length
                    + " out=" + out.length);
        }
        return out;
    }

    /**
     * Chains the CampaignEngine rewrites: step-merge, entity merge, the category merges, the two
     * timing rewrites and motion tracing. Each stage scans the previous stage's output, so a call
     * already replaced earlier no longer matches a later stage's anchors. A stage returning null
     * leaves the current bytes as they are, and the combined result is checked once in
     * transformImpl.
     */
    private static byte[] rewriteCampaignEngine(byte[] classBytes) {
        byte[] cur = classBytes;
        byte[] a = rewriteStepMergeEngine(cur);
        if (a != null) {
            cur = a;
        }
        byte[] b = rewriteEntityMerge(cur);
        if (b != null) {
            cur = b;
        }

        int catHits = 0;
        for (int id = 0; id < CAT_OWNERS.length; id++) {
            // Rows with an expectation of 0 are skipped, so only categories 2, 4, 5, 6 and 7 are
            // attempted, each on the latest bytes.
            if (CAT_EXPECT[id] == 0) {
                continue;
            }
            byte[] r = rewriteCategoryMerge(cur, id);
            if (r != null) {
                cur = r;
                catHits++;
            }
        }

        byte[] c = rewriteCeTimingScripts(cur);
        if (c != null) {
            cur = c;
        }
        byte[] d = rewriteCeTimingFrameEnd(cur);
        if (d != null) {
            cur = d;
        }
        byte[] e = rewriteMotionTick(cur);
        if (e != null) {
            cur = e;
        }
        // An identity comparison is enough because any stage that produced output replaced the
        // reference.
        if (cur != classBytes) {
            reportProbe("CampaignEngine 组合改写完成: in=" + classBytes.length + " out=" + cur.length
                    + "（stepmerge=" + (a != null) + " entityAdvance=" + (b != null) + "）");
            return cur;
        }
        return null;
    }

    public static String __testStructuralEquals(byte[] a, byte[] b) {
        return structuralEquals(a, b);
    }

    /**
     * Forces entity merging on for the call and restores the previous value in finally, even if
     * the rewrite throws.
     */
    static byte[] __testRewriteEntityMerge(byte[] classBytes) {
        boolean saved = ENTITYMERGE_OVERRIDE;
        ENTITYMERGE_OVERRIDE = true;
        try {
            return rewriteEntityMerge(classBytes);
        } finally {
            ENTITYMERGE_OVERRIDE = saved;
        }
    }

    private static final boolean ENTITYMERGE =
            AstatsConfig.getBoolean("entitymerge", false);

    /**
     * Changed only by the test helper above and read by entityMergeOn.
     */
    private static boolean ENTITYMERGE_OVERRIDE = false;

    private static final String BL = "com/fs/starfarer/campaign/BaseLocation";

    private static final String BL_ADV_DESC = "(FLcom/fs/starfarer/util/A/new;)V";

    /**
     * Finds the two BaseLocation.advance calls in CampaignEngine.advance whose last two arguments
     * were pushed as FLOAD 1 and then either ACONST_NULL or an ALOAD. Each is replaced by
     * entityAdvance(Object,F), and the second push is dropped. A counting pass must find exactly
     * two sites before the writing pass runs, and the writing pass must also replace exactly two.
     */
    private static byte[] rewriteEntityMerge(byte[] classBytes) {
        final String ADV_DESC = resolveAdvDesc(classBytes);
        if (ADV_DESC == null) {
            reportProbe("entityMerge: 找不到 advance(float,X) 描述符 -> 放弃");
            return null;
        }
        if (!entityMergeOn()) {
            return null;
        }

        final int[] siteHits = new int[1];
        final boolean[] anyAdv = new boolean[1];
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                if (!"advance".equals(name) || !ADV_DESC.equals(desc)) {
                    return null;
                }
                anyAdv[0] = true;
                return new MethodVisitor(Opcodes.ASM9) {
                    // last：最近一条指令的类别；prev：它之前一条
                    private int prev, last;
                    // push records an instruction's category: -1 for FLOAD 1, 1 for ACONST_NULL, 2
                    // for any ALOAD, and 0 for everything else.
                    private void push(int t) { prev = last; last = t; }
                    @Override public void visitVarInsn(int op, int var) {
                        if (op == Opcodes.ALOAD) push(2);
                        else push(op == Opcodes.FLOAD && var == 1 ? -1 : 0);
                    }
                    @Override public void visitInsn(int op) {
                        push(op == Opcodes.ACONST_NULL ? 1 : 0);
                    }
                    @Override public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                        // The site pattern is "... FLOAD 1, (ACONST_NULL or ALOAD n),
                        // invokevirtual BaseLocation.advance": last must be the reference push and
                        // prev the float load.
                        if (op == Opcodes.INVOKEVIRTUAL && BL.equals(owner)
                                && "advance".equals(mn) && ADV_DESC.equals(md)
                                && (last == 1 || last == 2) && prev == -1) {
                            siteHits[0]++;
                        }
                        push(0);
                    }
                    @Override public void visitIntInsn(int op, int opd) { push(0); }
                    @Override public void visitTypeInsn(int op, String t) { push(0); }
                    @Override public void visitFieldInsn(int op, String o, String n2, String d) { push(0); }
                    @Override public void visitJumpInsn(int op, Label l) { push(0); }
                    @Override public void visitLdcInsn(Object c) { push(0); }
                    @Override public void visitIincInsn(int var, int inc) { push(0); }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!anyAdv[0]) {
            reportProbe("entityMerge: 未找到 CampaignEngine.advance(FL...A/new;)V，放弃");
            return null;
        }

        if (siteHits[0] != 2) {
            reportProbe("entityMerge: BaseLocation.advance 命中 " + siteHits[0]
                    + "/2，不符合预期 -> 放弃");
            return null;
        }
        final int[] replaced = new int[1];
        ClassReader cr = new ClassReader(classBytes);

        // COMPUTE_MAXS is used because dropping a push changes stack depths, and no
        // common-superclass lookup happens without COMPUTE_FRAMES.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !ADV_DESC.equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private int prev, last;
                    // A reference push (pendKind 1 null, 2 ALOAD pendVar) is held back until the
                    // next instruction shows whether it is the last argument of a target call.
                    // Otherwise flush emits it unchanged first.
                    private int pendKind;
                    private int pendVar;

                    // last is the category of the last emitted instruction and prev the one before
                    // it; held pushes are recorded only once they are flushed.
                    private void pushHist(int t) { prev = last; last = t; }

                    private void flush() {
                        if (pendKind == 1) {
                            super.visitInsn(Opcodes.ACONST_NULL);
                            pushHist(1);
                        } else if (pendKind == 2) {
                            super.visitVarInsn(Opcodes.ALOAD, pendVar);
                            pushHist(2);
                        }
                        pendKind = 0;
                        pendVar = -1;
                    }

                    // Flushing first keeps order; a new ACONST_NULL is then held instead of
                    // emitted.
                    @Override public void visitInsn(int op) {
                        flush();
                        if (op == Opcodes.ACONST_NULL) {
                            pendKind = 1; return;
                        }
                        super.visitInsn(op);
                        pushHist(0);
                    }

                    // Each ALOAD is held, while any other variable instruction is emitted and
                    // recorded, with FLOAD 1 marked as -1.
                    @Override public void visitVarInsn(int op, int var) {
                        flush();
                        if (op == Opcodes.ALOAD) {
                            pendKind = 2; pendVar = var; return;
                        }
                        super.visitVarInsn(op, var);
                        pushHist(op == Opcodes.FLOAD && var == 1 ? -1 : 0);
                    }

                    @Override public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                        boolean hit = op == Opcodes.INVOKEVIRTUAL && BL.equals(owner)
                                && "advance".equals(mn) && ADV_DESC.equals(md)
                                && (pendKind == 1 || pendKind == 2) && last == -1;
                        // Because last is -1, the instruction emitted just before the held push was
                        // FLOAD 1. Dropping the push leaves [receiver, float] on the stack,
                        // exactly what entityAdvance consumes.
                        if (hit) {
                            replaced[0]++;
                            pendKind = 0; pendVar = -1;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "entityAdvance",
                                    "(Ljava/lang/Object;F)V", false);
                            pushHist(0);
                            return;
                        }
                        // Any other call first flushes the held push, since that push is one of
                        // its arguments.
                        flush();
                        super.visitMethodInsn(op, owner, mn, md, itf);
                        pushHist(0);
                    }

                    @Override public void visitIntInsn(int op, int opd) {
                        flush();
                        super.visitIntInsn(op, opd);
                        pushHist(0);
                    }

                    @Override public void visitTypeInsn(int op, String t) {
                        flush();
                        super.visitTypeInsn(op, t);
                        pushHist(0);
                    }

                    @Override public void visitFieldInsn(int op, String o, String n2, String d) {
                        flush();
                        super.visitFieldInsn(op, o, n2, d);
                        pushHist(0);
                    }

                    @Override public void visitJumpInsn(int op, Label l) {
                        flush();
                        super.visitJumpInsn(op, l);
                        pushHist(0);
                    }

                    @Override public void visitLdcInsn(Object c) {
                        flush();
                        super.visitLdcInsn(c);
                        pushHist(0);
                    }

                    @Override public void visitIincInsn(int var, int inc) {
                        flush();
                        super.visitIincInsn(var, inc);
                        pushHist(0);
                    }

                    @Override public void visitTableSwitchInsn(int min, int max, Label d, Label... labels) {
                        flush();
                        super.visitTableSwitchInsn(min, max, d, labels);
                        pushHist(0);
                    }

                    @Override public void visitLookupSwitchInsn(Label d, int[] keys, Label[] labels) {
                        flush();
                        super.visitLookupSwitchInsn(d, keys, labels);
                        pushHist(0);
                    }

                    // Labels and frames flush first so that a held push stays on the same side of
                    // the jump target or frame as in the input.
                    @Override public void visitLabel(Label label) {
                        flush();
                        super.visitLabel(label);
                    }

                    @Override public void visitFrame(int type, int nL, Object[] local, int nS, Object[] stack) {
                        flush();
                        super.visitFrame(type, nL, local, nS, stack);
                    }

                    // These record metadata against labels and emit no instructions, so they do
                    // not need to flush the held push first.
                    @Override public void visitLocalVariable(String name, String desc, String sig, Label s, Label e, int idx) {
                        super.visitLocalVariable(name, desc, sig, s, e, idx);
                    }
                    @Override public void visitLineNumber(int line, Label start) {
                        super.visitLineNumber(line, start);
                    }
                    // A push still held at the end of the code is emitted before the method is
                    // closed.
                    @Override public void visitEnd() {
                        flush();
                        super.visitEnd();
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // The counting pass saw two sites, but the writing pass must also replace two; otherwise
        // the partly rewritten bytes are dropped.
        if (replaced[0] != 2) {
            reportProbe("entityMerge: 实际替换 " + replaced[0] + "/2 -> 放弃（不返回半成品）");
            setStatus("entityMerge", "SKIPPED(call-site replacements=" + replaced[0] + "/2)");
            return null;
        }
        byte[] out = cw.toByteArray();
        setStatus("entityMerge", "OK(" + replaced[0] + " sites)");
        reportProbe("patched CampaignEngine.entityMerge: entityAdvance=" + replaced[0]
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * For one category, redirects each INVOKEVIRTUAL advance or advanceAll(F)V on a listed owner
     * inside CampaignEngine.advance to forwardFA(receiver, dt, cat). The number of sites must
     * equal CAT_EXPECT in both the counting and the writing pass.
     */
    private static byte[] rewriteCategoryMerge(byte[] classBytes, final int cat) {
        if (!mergeOn(cat)) {
            return null;
        }
        // The switch is checked before the bounds, so an out-of-range id still consults
        // MergeSwitches before being rejected.
        if (cat < 0 || cat >= CAT_OWNERS.length || cat >= CAT_EXPECT.length) {
            return null;
        }
        final String[] owners = CAT_OWNERS[cat];
        final int expected = CAT_EXPECT[cat];
        if (owners.length == 0 || expected == 0) {
            return null;
        }

        // When step-merge is enabled, a category whose reported name is "economy" is skipped,
        // because economyAdvance already handles that call.
        if (stepMergeEnabled() && "economy".equals(mergeName(cat))) {
            reportProbe("categoryMerge[economy]: 已由 stepmerge 的 economyAdvance 接管"
                    + "（不走 forwardFA），本层跳过");
            return null;
        }

        final int[] hits = new int[1];
        final boolean[] found = new boolean[1];
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return null;
                }
                found[0] = true;
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        // Each call counts at most once, at the first listed owner that matches.
                        if (op == Opcodes.INVOKEVIRTUAL && "(F)V".equals(desc2)) {
                            for (String o : owners) {
                                if (o.equals(owner) &&
                                        (("advance".equals(name2)) || ("advanceAll".equals(name2)))) {
                                    hits[0]++;
                                    return;
                                }
                            }
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!found[0]) {
            reportProbe("categoryMerge[" + mergeName(cat) + "]: 未找到 advance 方法 -> 放弃");
            return null;
        }
        // A count different from the expected number leaves the bytes unchanged.
        if (hits[0] != expected) {
            reportProbe("categoryMerge[" + mergeName(cat) + "]: 命中 " + hits[0] + "/" + expected
                    + " 不符 -> 放弃（半改比不改危险）");
            return null;
        }
        final int[] done = new int[1];
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        if (op == Opcodes.INVOKEVIRTUAL && "(F)V".equals(desc2)) {
                            for (String o : owners) {
                                if (o.equals(owner) &&
                                        (("advance".equals(name2)) || ("advanceAll".equals(name2)))) {
                                    done[0]++;
                                    // 压入类别编号作为 forwardFA 的第三个参数
                                    if (cat <= 5) {
                                        // ICONST_0 through ICONST_5 have consecutive opcodes, so
                                        // ICONST_0 + cat pushes cat for 0 to 5. Larger ids use
                                        // BIPUSH; for example, category 6 emits BIPUSH 6.
                                        super.visitInsn(Opcodes.ICONST_0 + cat);
                                    } else {
                                        super.visitIntInsn(Opcodes.BIPUSH, cat);
                                    }
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "forwardFA",
                                            "(Ljava/lang/Object;FI)V", false);
                                    return;
                                }
                            }
                        }
                        super.visitMethodInsn(op, owner, name2, desc2, itf);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // Both passes use the same test, so this only differs from the count when the writer
        // visits different code.
        if (done[0] != expected) {
            reportProbe("categoryMerge[" + mergeName(cat) + "]: 实际替换 " + done[0] + "/" + expected
                    + " -> 放弃（不返回半成品）");
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched CampaignEngine.categoryMerge[" + mergeName(cat) + "]: " + done[0]
                + " 处  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * With diag.timing on, wraps both EveryFrameScript.advance calls in CampaignEngine.advance
     * with beginScript(script) and endScript(). If either CeTiming call is already present, it
     * refuses so that repeated transforms do not stack timers. Exactly two sites are required.
     */
    private static byte[] rewriteCeTimingScripts(byte[] classBytes) {
        if (!AstatsConfig.getBoolean("diag.timing", false)) {
            return null;
        }
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        // The guard runs in its own read-only pass before any writing, while cr is kept for the
        // writing pass.
        final boolean[] guard = new boolean[1];
        new ClassReader(classBytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        if ("astats/CeTiming".equals(owner)
                                && ("beginScript".equals(name2) || "endScript".equals(name2))) {
                            guard[0] = true;
                        }
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // The input already carries the timing calls, so it is returned unchanged.
        if (guard[0]) {
            reportProbe("CampaignEngine.cetiming-scripts: 已存在 beginScript/endScript -> 幂等守卫拒绝重复插入，字节码零改动");
            return null;
        }
        final int[] hits = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String name2, String desc2, boolean itf) {
                        boolean isDt = op == Opcodes.INVOKEINTERFACE
                                && "com/fs/starfarer/api/EveryFrameScript".equals(owner)
                                && "advance".equals(name2) && "(F)V".equals(desc2);
                        if (isDt) {
                            // Stack trace: [script, dt], then SWAP gives [dt, script], DUP gives
                            // [dt, script, script], beginScript consumes one to leave [dt,
                            // script], and SWAP restores [script, dt] for the existing call.
                            super.visitInsn(Opcodes.SWAP);
                            super.visitInsn(Opcodes.DUP);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/CeTiming",
                                    "beginScript", "(Ljava/lang/Object;)V", false);
                            super.visitInsn(Opcodes.SWAP);
                        }
                        super.visitMethodInsn(op, owner, name2, desc2, itf);
                        if (isDt) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/CeTiming",
                                    "endScript", "()V", false);
                            hits[0]++;
                        }
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // A partial count other than zero is logged; zero means the anchors were absent and
        // nothing is logged.
        if (hits[0] != 2) {
            if (hits[0] > 0) {
                reportProbe("CampaignEngine.cetiming-scripts: 命中 " + hits[0]
                        + " 处（期望 2）-> SKIPPED，字节码零改动");
            }
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched CampaignEngine.cetiming-scripts: beginScript x" + hits[0]
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * With diag.timing on, adds frameEnd() before every void RETURN of CampaignEngine.advance. Any
     * nonzero number of returns is accepted.
     */
    private static byte[] rewriteCeTimingFrameEnd(byte[] classBytes) {
        if (!AstatsConfig.getBoolean("diag.timing", false)) {
            return null;
        }
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        final int[] hits = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitInsn(int op) {
                        if (op == Opcodes.RETURN) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/CeTiming",
                                    "frameEnd", "()V", false);
                            hits[0]++;
                        }
                        super.visitInsn(op);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // Only void returns are hooked, so a method without them gives no output.
        if (hits[0] == 0) {
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched CampaignEngine.cetiming: frameEnd x" + hits[0]
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * With diag.motion on, adds sampleFleetTick, noteEngineDt(dt) and simBegin at the entry of
     * CampaignEngine.advance, and simEnd before each void RETURN. Exactly one method body must be
     * hooked.
     */
    private static byte[] rewriteMotionTick(byte[] classBytes) {
        if (!AstatsConfig.getBoolean("diag.motion", false)) {
            return null;
        }
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        final int[] hits = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                if (!"advance".equals(name) || !"(FLcom/fs/starfarer/util/A/new;)V".equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        // hits counts visitCode, so only an advance method with a body counts
                        // toward the required single hit.
                        super.visitCode();
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/MotionTrace",
                                "sampleFleetTick", "()V", false);
                        super.visitVarInsn(Opcodes.FLOAD, 1);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/MotionTrace",
                                "noteEngineDt", "(F)V", false);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/MotionTrace",
                                "simBegin", "()V", false);
                        hits[0]++;
                    }
                    @Override
                    public void visitInsn(int op) {
                        if (op == Opcodes.RETURN) {
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/MotionTrace",
                                    "simEnd", "()V", false);
                        }
                        super.visitInsn(op);
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        // Zero or several hooked methods leave the class unchanged.
        if (hits[0] != 1) {
            reportProbe("motionTick: advance 命中 " + hits[0] + "/1 -> 放弃（不返回半成品）");
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched CampaignEngine.motionTick: sampleFleetTick at entry"
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * With diag.ringband on, adds RingBandProbe.onWrite(this) at the entry of writeReplace;
     * exactly one such method must be found.
     */
    private static byte[] rewriteRingBandProbe(byte[] classBytes) {
        ClassReader cr = new ClassReader(classBytes);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        final int[] hit = new int[1];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                // Both name and descriptor must match, so other writeReplace overloads are not
                // counted.
                if (!"writeReplace".equals(name) || !"()Ljava/lang/Object;".equals(desc)) {
                    return mv;
                }
                hit[0]++;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/RingBandProbe",
                                "onWrite", "(Ljava/lang/Object;)V", false);
                    }
                };
            }
        }, 0);
        if (hit[0] != 1) {
            reportProbe("ringbandProbe: writeReplace 命中 " + hit[0]
                    + "/1 -> 放弃（探针未安装，这是可见的失败，不是静默）");
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched RingBand.writeReplace: RingBandProbe.onWrite at entry"
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }

    /**
     * With diag.orbit on, adds OrbitProbe.onSetPeriod(period) at the entry of setPeriod(F...) and
     * OrbitProbe.onAdvance(this) at the entry of advance(F)V. A header-only pass first requires
     * exactly one of each, and the writing pass checks the same counts.
     */
    private static byte[] rewriteOrbitProbe(byte[] classBytes) {
        ClassReader cr = new ClassReader(classBytes);
        final int[] cnt = new int[2];
        // SKIP_CODE reads only method headers, which is enough to count the candidates before the
        // writer is created.
        cr.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String sig, String[] ex) {
                if ("setPeriod".equals(name) && desc.startsWith("(F)")) {
                    cnt[0]++;
                } else if ("advance".equals(name) && "(F)V".equals(desc)) {
                    cnt[1]++;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
        if (cnt[0] != 1 || cnt[1] != 1) {
            reportProbe("orbitProbe: setPeriod=" + cnt[0] + " advance=" + cnt[1]
                    + "（各期望 1）-> 放弃（探针未安装，这是可见的失败）");
            return null;
        }
        // The writer shares the reader that was already used for counting; a ClassReader can be
        // read more than once.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        final int[] done = new int[2];
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                if (mv == null) {
                    return null;
                }
                if ("setPeriod".equals(name) && desc.startsWith("(F)")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            // Slot 1 holds the float argument because setPeriod is an instance
                            // method whose descriptor starts with "(F".
                            super.visitVarInsn(Opcodes.FLOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/OrbitProbe",
                                    "onSetPeriod", "(F)V", false);
                            done[0]++;
                        }
                    };
                }
                if ("advance".equals(name) && "(F)V".equals(desc)) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "astats/OrbitProbe",
                                    "onAdvance", "(Ljava/lang/Object;)V", false);
                            done[1]++;
                        }
                    };
                }
                return mv;
            }
        }, 0);
        // done counts visitCode calls, so a setPeriod or advance without a body fails this check
        // even though the header pass counted it.
        if (done[0] != 1 || done[1] != 1) {
            reportProbe("orbitProbe: 改写完成数 setPeriod=" + done[0] + " advance=" + done[1]
                    + "（各期望 1）-> 放弃");
            return null;
        }
        byte[] out = cw.toByteArray();
        reportProbe("patched CircularOrbit probe: setPeriod+advance"
                + "  (in=" + classBytes.length + " out=" + out.length + ")");
        return out;
    }
}
