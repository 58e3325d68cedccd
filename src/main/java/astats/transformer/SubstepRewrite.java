/*
 * Splits one time step into several smaller ones for two movement classes. The advance method is
 * renamed to a private advance$raw, and a new advance is added that calls it K times with dt
 * divided by K. rewrite first counts matches without reading code. It then rewrites, with
 * emitShell and emitRawCall writing the new method's bytecode and hand-made frames, and finally
 * rereads the output through verifyShell before accepting it. Every failed gate logs a line
 * through report and returns null, so the original bytes stay in use. Nothing is rewritten unless
 * dtsub.smooth was true when this class was initialised.
 */
package astats.transformer;

import astats.AstatsConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 子步改写: 把 SmoothMovementModule / SmoothFacingModule 的 advance 方法
 * 改名为 {@code advance$raw} (改为 private), 另生成一个同名同签名的薄壳 advance:
 * 取 K = StepMergeProbe.substepCount(...), 以 {@code dt/K} 调 K 次 {@code advance$raw}。
 *
 * <p>任一安全门不过返回 {@code null} (保留原类)。
 */
public final class SubstepRewrite {

    /** 开关: dtsub.smooth, 默认关。 */
    static final boolean ENABLED = AstatsConfig.getBoolean("dtsub.smooth", false);

    // 类型常量
    static final String SMM = "com/fs/starfarer/campaign/fleet/SmoothMovementModule";
    static final String SFM = "com/fs/starfarer/campaign/fleet/SmoothFacingModule";
    static final String FLEET = "com/fs/starfarer/campaign/fleet/CampaignFleet";
    static final String VEC2F = "org/lwjgl/util/vector/Vector2f";

    // advance 描述符
    static final String SMM_DESC = "(L" + FLEET + ";L" + VEC2F + ";L" + VEC2F + ";F)V";
    /**
     * Two floats; the second is treated as dt because it sits in the last slot.
     */
    static final String SFM_DESC = "(FF)V";

    // advance 的局部槽类型 (槽 0 = this, null = float); 最后一槽是 dt
    private static final String[] SMM_SLOTS = {SMM, FLEET, VEC2F, VEC2F, null /* dt: float slot 4 */};
    /**
     * Each entry is exactly one local slot, which holds because every parameter here is a
     * reference or a float. For SmoothFacing this puts this at 0, the first float at 1 and dt at
     * 2, giving dtSlot 2.
     */
    private static final String[] SFM_SLOTS = {SFM, null /* 第一个 float 参数 */, null /* dt */};

    // 提供子步数的帮手类
    static final String PROBE = "astats/StepMergeProbe";

    private SubstepRewrite() {
        // 不实例化
    }

    /** 改写 SmoothMovementModule.advance; 安全门任一不过返 {@code null}。 */
    public static byte[] rewriteSmoothMovement(byte[] orig) {
        // Both entry points share rewrite and differ only in owner, descriptor and slot table.
        return rewrite(orig, SMM, "advance", SMM_DESC, SMM_SLOTS);
    }

    /** 改写 SmoothFacingModule.advance(FF)V; 安全门任一不过返 {@code null}。 */
    public static byte[] rewriteSmoothFacing(byte[] orig) {
        return rewrite(orig, SFM, "advance", SFM_DESC, SFM_SLOTS);
    }

    /** SmoothMovementModule 的改名表: name+desc -> name$raw+desc。 */
    public static Map<String, String> renameMapForSmoothMovement() {
        return renameMapFor("advance", SMM_DESC);
    }

    /** SmoothFacingModule 的改名表: name+desc -> name$raw+desc。 */
    public static Map<String, String> renameMapForSmoothFacing() {
        return renameMapFor("advance", SFM_DESC);
    }

    private static Map<String, String> renameMapFor(String name, String desc) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Keys join the method name with its descriptor, e.g. advance(FF)V maps to
        // advance$raw(FF)V; the returned map is read-only.
        m.put(name + desc, name + "$raw" + desc);
        return Collections.unmodifiableMap(m);
    }

    /**
     * 把目标方法改名为 $raw 并另生成薄壳。任一安全门不过返 {@code null}。
     */
    private static byte[] rewrite(byte[] orig, String owner, String name, String desc,
                                  String[] slots) {
        // ENABLED is a static final read at class initialisation, so later changes to the setting
        // have no effect here.
        if (!ENABLED) {
            return null;
        }
        // For SmoothMovement the table has five entries, so dtSlot is 4 and the new locals K, sub
        // and j land in slots 5, 6 and 7.
        final int dtSlot = slots.length - 1;      // float dt 所在槽
        final String rawName = name + "$raw";
        final int[] hits = new int[1];            // 目标方法命中数 (应 1)
        final int[] dupRaw = new int[1];          // 已存在的 $raw 方法数 (应 0)
        // Skips code, debug info and frames because only method names and descriptors are needed
        // here.
        new ClassReader(orig).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String mname, String mdesc,
                                             String sig, String[] ex) {
                if (name.equals(mname) && desc.equals(mdesc)) {
                    hits[0]++;
                }
                if (rawName.equals(mname) && desc.equals(mdesc)) {
                    dupRaw[0]++;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // An existing advance$raw means the class was already rewritten. Refusing it keeps a
        // second run from renaming the shell.
        if (hits[0] != 1 || dupRaw[0] != 0) {
            report("[dtsub] " + simple(owner) + "." + name + ": 命中 " + hits[0]
                    + "/1，" + rawName + " 已存在 " + dupRaw[0] + " -> 跳过");
            return null;
        }

        // advance(原) → advance$raw(原体, private) + 新的 advance 薄壳。
        // maxs 由 COMPUTE_MAXS 重算, 帧由薄壳自己写出。
        ClassReader cr = new ClassReader(orig);
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        final int[] added = new int[1];   // 插入的薄壳数, 须为 1
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String mname, String mdesc,
                                             String sig, String[] ex) {
                if (name.equals(mname) && desc.equals(mdesc)) {
                    // $raw = 原体, 去 PUBLIC 加 PRIVATE, 薄壳用 invokespecial 调它
                    MethodVisitor rawMv = super.visitMethod(
                            (access & ~Opcodes.ACC_PUBLIC) | Opcodes.ACC_PRIVATE,
                            rawName, mdesc, sig, ex);
                    // The shell is written straight into the ClassWriter rather than through this
                    // adapter, while the original body keeps flowing into rawMv under the new
                    // name. The shell keeps the original access flags but gets no generic
                    // signature or throws clause.
                    emitShell(cw, owner, mname, mdesc, access, dtSlot, slots);
                    added[0]++;
                    return rawMv;
                }
                return super.visitMethod(access, mname, mdesc, sig, ex);
            }
        }, ClassReader.EXPAND_FRAMES);
        // The first pass proved exactly one match, so added should be 1. This check guards against
        // the two reads disagreeing.
        if (added[0] != 1) {
            report("[dtsub] " + simple(owner) + ": 薄壳未能插入（added=" + added[0] + "）-> 放弃");
            return null;
        }
        byte[] out = cw.toByteArray();

        // 自检薄壳的帧与 maxLocals, 不过就放弃改写
        String selfCheck = verifyShell(out, name, desc, dtSlot, slots);
        // The self-check reads the written bytes back, so frames that do not match the expected
        // slot types lead to null here.
        if (selfCheck != null) {
            report("[dtsub] " + simple(owner) + " 薄壳自检失败 -> 放弃改写: " + selfCheck);
            return null;
        }

        report("[dtsub] " + simple(owner) + "." + name + " -> " + rawName
                + " + public 薄壳(等分)  (in=" + orig.length + " byte, out=" + out.length + " byte)");
        return out;
    }

    /**
     * 读回改写结果, 检查薄壳: 恰出现 1 次、非 static、非 private,
     * 每个帧栈为空且 locals 与期望类型逐槽相等 (无 top), 至少 2 个帧, maxLocals 够用。
     *
     * @return {@code null}=通过, 否则为失败原因
     */
    private static String verifyShell(byte[] out, final String name,
                                      final String desc, final int dtSlot,
                                      final String[] slots) {
        // The expected locals are the parameter types followed by int K, float sub and int j. For
        // SmoothFacing that is SFM, FLOAT, FLOAT, INTEGER, FLOAT, INTEGER: six entries.
        final Object[] expect = new Object[dtSlot + 4];
        for (int i = 0; i < slots.length; i++) {
            expect[i] = (slots[i] == null) ? Opcodes.FLOAT : slots[i];
        }
        expect[dtSlot + 1] = Opcodes.INTEGER; // K (子步数)
        expect[dtSlot + 2] = Opcodes.FLOAT;   // sub = dt / K
        expect[dtSlot + 3] = Opcodes.INTEGER; // j (循环变量)
        final String[] bad = new String[1];
        final int[] nFrames = new int[1];
        final int[] nFound = new int[1];
        final int[] maxLoc = new int[1];
        new ClassReader(out).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String mname, String mdesc,
                                             String sig, String[] ex) {
                // After the rename only the shell still carries the original name and descriptor,
                // so exactly one match is required.
                if (!name.equals(mname) || !desc.equals(mdesc)) {
                    return null;
                }
                nFound[0]++;
                if ((access & Opcodes.ACC_STATIC) != 0) {
                    bad[0] = "薄壳不应是 static";
                }
                if ((access & Opcodes.ACC_PRIVATE) != 0) {
                    bad[0] = "薄壳不应变成 private";
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitFrame(int type, int nLocal, Object[] local,
                                           int nStack, Object[] stack) {
                        // The frame counter still advances after a failure is recorded, so the
                        // frame-count check sees every frame.
                        int idx = nFrames[0]++;
                        if (bad[0] != null) {
                            return;
                        }
                        if (nStack != 0) {
                            bad[0] = "第 " + idx + " 帧 stack 非空（" + nStack + "）";
                            return;
                        }
                        // EXPAND_FRAMES delivers each frame as a full list, so nLocal can be
                        // compared directly with the expected length.
                        if (nLocal != expect.length) {
                            bad[0] = "第 " + idx + " 帧 locals 槽数 " + nLocal
                                    + " != 期望 " + expect.length;
                            return;
                        }
                        for (int i = 0; i < expect.length; i++) {
                            Object want = expect[i];
                            Object act = local[i];
                            int a = (act instanceof Integer) ? (Integer) act : -1;
                            // A top entry would mean that slot is unset at this point; it is
                            // reported separately from a wrong type.
                            if (Opcodes.TOP.intValue() == a) {
                                bad[0] = "第 " + idx + " 帧 locals[" + i + "] 是 top";
                                return;
                            }
                            if (!want.equals(act)) {
                                bad[0] = "第 " + idx + " 帧 locals[" + i + "] 类型 " + act
                                        + " != 期望 " + want;
                                return;
                            }
                        }
                    }
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        maxLoc[0] = maxLocals;
                    }
                };
            }
        }, ClassReader.EXPAND_FRAMES);
        if (nFound[0] != 1) {
            return "薄壳出现 " + nFound[0] + " 次（期望 1）";
        }
        if (bad[0] != null) {
            return bad[0];
        }
        // emitShell writes exactly two frames, one at the loop head and one at the exit label.
        if (nFrames[0] < 2) {
            return "薄壳只有 " + nFrames[0] + " 个帧点（回边 + 分支目标至少 2 个）";
        }
        // COMPUTE_MAXS derives maxLocals from the highest slot used, so it should reach jSlot
        // plus one.
        if (maxLoc[0] < expect.length) {
            return "薄壳 maxLocals " + maxLoc[0] + " < 期望 " + expect.length;
        }
        return null;
    }

    /**
     * 生成薄壳 advance:
     * <pre>
     * int K = StepMergeProbe.substepCount(fleet);   // 无 CampaignFleet 参数时用 substepCount()
     * float sub = dt / K;
     * int j = 0;
     * while (j &lt; K) { advance$raw(..., sub); j++; }
     * </pre>
     * 局部槽: 0..dtSlot = 原参数, 之后依次为 K / sub / j。
     */
    private static void emitShell(ClassWriter cw, String owner, String name, String desc,
                                  int access, int dtSlot, String[] slots) {
        // The new locals follow dt directly; with dtSlot 2 they are 3, 4 and 5.
        final int kSlot = dtSlot + 1;
        final int subSlot = dtSlot + 2;
        final int jSlot = dtSlot + 3;
        MethodVisitor mv = cw.visitMethod(access, name, desc, null, null);
        mv.visitCode();
        Label loopStart = new Label();
        Label loopEnd = new Label();
        // 循环头与出口两处的完整帧: 槽 0..jSlot
        Object[] frameLocals = new Object[jSlot + 1];
        // A null slot type marks a float, matching the FLOAD choice in emitRawCall.
        for (int i = 0; i < slots.length; i++) {
            frameLocals[i] = (slots[i] == null) ? Opcodes.FLOAT : slots[i];
        }
        frameLocals[kSlot] = Opcodes.INTEGER;
        frameLocals[subSlot] = Opcodes.FLOAT;
        frameLocals[jSlot] = Opcodes.INTEGER;

        // K = StepMergeProbe.substepCount(fleet) 或 substepCount()
        if (slots.length > 1 && FLEET.equals(slots[1])) {
            // Only SmoothMovement has the fleet in slot 1, and it is passed as Object to match the
            // helper's descriptor; SmoothFacing uses the no-argument form.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "substepCount",
                    "(Ljava/lang/Object;)I", false);
        } else {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "substepCount", "()I", false);
        }
        mv.visitVarInsn(Opcodes.ISTORE, kSlot);

        // sub = dt / K;
        mv.visitVarInsn(Opcodes.FLOAD, dtSlot);
        // Float division: dt 0.1 with K 4 stores sub 0.025. With K 0 the quotient is infinite or
        // NaN, but it is never used because the loop exits at once.
        mv.visitVarInsn(Opcodes.ILOAD, kSlot);
        mv.visitInsn(Opcodes.I2F);
        mv.visitInsn(Opcodes.FDIV);
        mv.visitVarInsn(Opcodes.FSTORE, subSlot);

        // int j = 0;
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, jSlot);

        // while guard: if (j >= K) goto loopEnd;
        mv.visitLabel(loopStart);
        // This is a full frame with an empty stack, as a jump target needs. All three new locals
        // are assigned before the first entry, so the listed types hold both when the loop is
        // entered and on the back edge.
        mv.visitFrame(Opcodes.F_FULL, frameLocals.length, frameLocals, 0, new Object[0]);
        mv.visitVarInsn(Opcodes.ILOAD, jSlot);
        mv.visitVarInsn(Opcodes.ILOAD, kSlot);
        // The compare is signed, so any K of zero or below skips the body and advance$raw is never
        // called.
        mv.visitJumpInsn(Opcodes.IF_ICMPGE, loopEnd);

        // advance$raw(槽 0..dtSlot-1, sub)
        emitRawCall(mv, owner, name, desc, dtSlot, slots, subSlot);

        // j++; goto while guard;
        mv.visitIincInsn(jSlot, 1);
        mv.visitJumpInsn(Opcodes.GOTO, loopStart);

        // loopEnd: return;
        mv.visitLabel(loopEnd);
        // The exit is reached only from the guard, so it repeats the same slot types.
        mv.visitFrame(Opcodes.F_FULL, frameLocals.length, frameLocals, 0, new Object[0]);
        mv.visitInsn(Opcodes.RETURN);
        // The zeros are placeholders that COMPUTE_MAXS on the writer replaces.
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * 发出 {@code advance$raw(槽0..dtSlot-1, sub)} 调用: 原参数原样载入, dt 槽换成 sub。
     */
    private static void emitRawCall(MethodVisitor mv, String owner, String name, String desc,
                                    int dtSlot, String[] slots, int subSlot) {
        // Slot s holds parameter s only because each parameter takes one slot; a long or double
        // parameter would shift the numbering.
        for (int s = 0; s <= dtSlot; s++) {
            if (s == dtSlot) {
                mv.visitVarInsn(Opcodes.FLOAD, subSlot);
            } else {
                mv.visitVarInsn(slots[s] == null ? Opcodes.FLOAD : Opcodes.ALOAD, s);
            }
        }
        // INVOKESPECIAL on the private advance$raw binds directly to this class's copy, so the
        // call is not dispatched virtually.
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name + "$raw", desc, false);
    }

    private static String simple(String internalName) {
        // Keeps the text after the last slash, e.g. SmoothFacingModule.
        int i = internalName.lastIndexOf('/');
        return (i < 0) ? internalName : internalName.substring(i + 1);
    }

    /**
     * 通过反射调 ActiveStats.log 输出一行; 取不到就静默忽略。
     */
    private static void report(String msg) {
        try {
            // The class is resolved by name through this class's loader and its log method is
            // called reflectively. If either is unavailable, the message is dropped.
            Class<?> ac = Class.forName("astats.ActiveStats", true, SubstepRewrite.class.getClassLoader());
            ac.getMethod("log", String.class).invoke(null, msg);
        } catch (Throwable t) {
            // 日志不可用时忽略
        }
    }
}
