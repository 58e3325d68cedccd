/*
 * Rewrites a class's addPoint(Object, Vector2f, Vector2f, float) so that it first passes this and
 * all four arguments to a static interpolate method, then runs its original body. The class is
 * read twice. A read-only pass collects whether the marker field exists, how many methods match
 * and which instruction comes first. Only if every gate passes does a second pass produce modified
 * bytes. Every failure path, including any throwable, returns null so the caller keeps the class
 * as it was.
 */
package astats.transformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * addPoint(Object, Vector2f, Vector2f, float) 的 ASM 改写: 在方法开头插入
 * {@code ContrailHelper.interpolate(this, 参数1..4)} 调用, 并加 MARKER 字段防止重复改写。
 *
 * 任一检查不过 (已有 MARKER / 命中数不是 1 / 首条指令不是 ALOAD 0 / 出错) → 返回 null, 保留原类。
 */
public final class ContrailRewrite implements Opcodes {

    /**
     * Matches exactly one overload; addPoint methods with other signatures are neither counted nor
     * changed.
     */
    private static final String TARGET_DESC =
            "(Ljava/lang/Object;Lorg/lwjgl/util/vector/Vector2f;"
            + "Lorg/lwjgl/util/vector/Vector2f;F)V";

    private static final String HELPER = "astats/ContrailHelper";
    private static final String HELPER_NAME = "interpolate";
    /**
     * Takes the receiver as Object followed by the four original arguments in order, matching the
     * five values pushed in visitCode.
     */
    private static final String HELPER_DESC =
            "(Ljava/lang/Object;Ljava/lang/Object;"
            + "Lorg/lwjgl/util/vector/Vector2f;Lorg/lwjgl/util/vector/Vector2f;F)V";

    /**
     * Finding this field in an incoming class means it was already rewritten, so repeated
     * transforms do not insert the call twice.
     */
    private static final String MARKER = "astats$contrailInterpolated";

    private static final int ASM_API = Opcodes.ASM9;

    private ContrailRewrite() {
        // 不实例化
    }

    public static byte[] rewrite(byte[] orig) {
        if (orig == null) {
            return null;
        }
        try {
            // pass1：只统计命中数、MARKER 是否已存在、首条指令
            ClassReader r1 = new ClassReader(orig);
            // One-element arrays let the anonymous visitors hand their results back to this
            // method.
            final int[] hits = new int[1];
            final boolean[] markerPresent = new boolean[1];
            final boolean[] firstIsAload0 = new boolean[1];
            // This ClassWriter only receives the events not overridden below, and its output is
            // never used.
            r1.accept(new ClassVisitor(ASM_API, new ClassWriter(0)) {
                @Override
                public FieldVisitor visitField(int access, String name, String d,
                                               String sig, Object value) {
                    if (MARKER.equals(name)) {
                        markerPresent[0] = true;
                    }
                    return null;
                }
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc,
                                                 String sig, String[] ex) {
                    // Counting every match lets the gate below refuse classes where this overload
                    // appears zero or several times.
                    if ("addPoint".equals(name) && TARGET_DESC.equals(desc)) {
                        hits[0]++;
                        // 首指令守卫：首条指令须为 ALOAD 0 才放行
                        return new MethodVisitor(ASM_API) {
                            private boolean first = true;
                            @Override public void visitInsn(int opcode) {
                                if (first) { firstIsAload0[0] = opcode == ALOAD; first = false; }
                            }
                            @Override public void visitVarInsn(int opcode, int var) {
                                if (first) { firstIsAload0[0] = opcode == ALOAD && var == 0; first = false; }
                            }
                            @Override public void visitFieldInsn(int opcode, String owner,
                                                                 String n, String d2) {
                                if (first) { firstIsAload0[0] = false; first = false; }
                            }
                            @Override public void visitMethodInsn(int opcode, String owner,
                                                                  String n, String d2, boolean itf) {
                                if (first) { firstIsAload0[0] = false; first = false; }
                            }
                        };
                    }
                    return null;
                }
            }, ClassReader.SKIP_DEBUG);

            if (markerPresent[0]) {
                return null; // 已改写过
            }
            // Zero or several matching methods leave the class untouched.
            if (hits[0] != 1) {
                return null;
            }
            if (!firstIsAload0[0]) {
                return null;
            }

            // pass2：加 MARKER 字段 + 在 addPoint 开头插入调用
            ClassReader r2 = new ClassReader(orig);
            // Passing r2 lets the writer reuse the original constant pool. COMPUTE_MAXS raises max
            // stack to fit the five inserted values, while existing frames are kept as read.
            ClassWriter w = new ClassWriter(r2, ClassWriter.COMPUTE_MAXS);
            final boolean[] done = new boolean[1];
            r2.accept(new ClassVisitor(ASM_API, w) {
                @Override
                public void visitEnd() {
                    // The marker is added once, at the end of the class, as a static final
                    // synthetic boolean with no initial value.
                    FieldVisitor fv = super.visitField(
                            ACC_STATIC | ACC_FINAL | ACC_SYNTHETIC, MARKER, "Z", null, null);
                    if (fv != null) {
                        fv.visitEnd();
                    }
                    super.visitEnd();
                }
                @Override
                public MethodVisitor visitMethod(int access, String name, String desc,
                                                 String sig, String[] ex) {
                    MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                    if ("addPoint".equals(name) && TARGET_DESC.equals(desc)) {
                        return new MethodVisitor(ASM_API, mv) {
                            @Override public void visitCode() {
                                super.visitCode();
                                // done also guards against a second matching method in this pass,
                                // so at most one call is ever inserted.
                                if (done[0]) {
                                    return;
                                }
                                done[0] = true;
                                // ContrailHelper.interpolate(this, arg1, arg2, arg3, arg4)
                                super.visitVarInsn(ALOAD, 0);
                                super.visitVarInsn(ALOAD, 1);
                                super.visitVarInsn(ALOAD, 2);
                                super.visitVarInsn(ALOAD, 3);
                                super.visitVarInsn(FLOAD, 4);
                                super.visitMethodInsn(INVOKESTATIC, HELPER, HELPER_NAME,
                                        HELPER_DESC, false);
                            }
                        };
                    }
                    return mv;
                }
            }, ClassReader.EXPAND_FRAMES);

            // Reaching this point without an insertion means the method was not met in pass two,
            // so no bytes are produced.
            if (!done[0]) {
                return null;
            }
            return w.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }
}
