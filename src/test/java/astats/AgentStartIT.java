/*
 * The agent's start on the stand-in game: settings and baseline lines, the log's destination, the MST
 * dump and trace, and the input check against the jar on disk.
 */
package astats;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the game in a child JVM through GameRun and checks what the agent writes to its log or
 * files.
 */
public class AgentStartIT {
    /**
     * These entry bytes feed the baseline hash and the altered copy of the jar.
     */
    private static final String CS = "com/fs/starfarer/campaign/CampaignState.class";
    private static final String MST = "com/fs/starfarer/api/combat/MutableStatWithTempMods.class";

    /**
     * Reads one entry of the jar on disk fully into memory, so the tests compare against the real
     * bytes rather than values written into the test.
     */
    private static byte[] entry(String name) throws Exception {
        try (JarFile jf = new JarFile(GameRun.GAME); InputStream in = jf.getInputStream(jf.getJarEntry(name))) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                bo.write(b, 0, n);
            }
            return bo.toByteArray();
        }
    }

    /**
     * Hex of the first four bytes of SHA-256, which is 8 characters. %02x on a byte prints its
     * unsigned form, so -1 gives ff and the width stays 2.
     */
    private static String sha8(byte[] b) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
        return String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
    }

    /**
     * Each run that writes files gets its own temp directory with its own jar copy, so logs and
     * dumps from other runs can't be counted.
     */
    private static File freshDir() throws Exception {
        File dir = Files.createTempDirectory("astats-start").toFile();
        Files.copy(GameRun.GAME.toPath(), new File(dir, GameRun.GAME.getName()).toPath());
        return dir;
    }

    @Test
    public void job1StartLogsSettingsBaselineAndTransforms() throws Exception {
        // With no settings the run is shared through GameRun's cache. Its log must show that no
        // settings source was found and that the defaults are in use.
        GameRun r = GameRun.agent();
        assertTrue(r.log.contains("[astats][config] source=none"));
        assertTrue(r.log.contains("[astats][config] enabled=true(default)  mode=apply(default)"));
        byte[] cs = entry(CS);
        // The baseline line must carry the length and hash of the unchanged CampaignState as read
        // from the jar.
        assertTrue(r.log, r.log.contains("[astats][baseline] CampaignState len=" + cs.length + " sha=" + sha8(cs)));
        for (String c : new String[] {"api/combat/MutableStatWithTempMods", "campaign/econ/Market",
                "campaign/econ/CommodityOnMarket", "campaign/econ/Economy", "campaign/save/CampaignGameManager",
                "api/combat/MutableStat"}) {
            assertTrue(c, r.log.contains("[astats][transform] com/fs/starfarer/" + c + " -> OK"));
        }
    }

    @Test
    public void job2LogGoesToTheFileAppendedOrAfresh() throws Exception {
        File dir = freshDir();
        String jar = GameRun.GAME.getName();
        // Once log=agent.log is set, stderr has no agent lines and the file has exactly one
        // baseline line.
        GameRun first = GameRun.run(dir, jar, new String[] {"log=agent.log"});
        assertFalse(first.log.contains("[astats]"));
        File log = new File(dir, "agent.log");
        assertEquals(1, GameRun.read(log).split("\\[baseline\\]").length - 1);
        // With log.append=true the second run adds to the file (2 baselines). Without it the third
        // run starts the file afresh (back to 1).
        GameRun.run(dir, jar, new String[] {"log=agent.log", "log.append=true"});
        assertEquals(2, GameRun.read(log).split("\\[baseline\\]").length - 1);
        GameRun.run(dir, jar, new String[] {"log=agent.log"});
        assertEquals(1, GameRun.read(log).split("\\[baseline\\]").length - 1);
    }

    @Test
    public void job16MstDumpOnceAndTrace() throws Exception {
        File dir = freshDir();
        byte[] mst = entry(MST);
        String[] dump = {"diag.mstdump=true", "diag.msttrace=true"};
        GameRun r = GameRun.run(dir, GameRun.GAME.getName(), dump);
        // The dump name is built from the length and hash of the MST class, and its bytes must
        // equal the entry exactly.
        File f = new File(dir, "active-stats-mst-" + mst.length + "-" + sha8(mst) + ".class");
        assertArrayEquals(Files.readAllBytes(f.toPath()), mst);
        assertFalse(r.logLines("[mst-trace]").isEmpty());
        // A second run in the same directory does not rewrite the dump. Its log says that file
        // already exists.
        GameRun again = GameRun.run(dir, GameRun.GAME.getName(), dump);
        assertTrue(again.log.contains(f.getName() + " 已存在"));
        // The default run has no trace lines, so tracing is off unless diag.msttrace is set.
        assertTrue(GameRun.agent().logLines("[mst-trace]").isEmpty());
    }

    /** A copy of the game jar whose CampaignState.toString has an extra instruction, or another string. */
    private static File alteredGame(File dir, final boolean code) throws Exception {
        ClassReader cr = new ClassReader(entry(CS));
        // Flag 0 asks for no recomputation of frames or max stack. Neither change below touches
        // the stack.
        ClassWriter cw = new ClassWriter(cr, 0);
        cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, ex);
                // Only toString is wrapped; every other method passes through unchanged.
                if (!"toString".equals(name)) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (code) {
                            // The NOP goes in as the first instruction, one byte more of code. The
                            // refusal test expects the dumped class to be exactly one byte longer.
                            super.visitInsn(Opcodes.NOP);
                        }
                    }

                    @Override
                    public void visitLdcInsn(Object value) {
                        // The swapped constant has the same length, so the class keeps its length
                        // but its hash changes.
                        super.visitLdcInsn(!code && "state frames=".equals(value) ? "state frames:" : value);
                    }
                };
            }
        }, 0);
        File jar = new File(dir, "altered.jar");
        try (JarFile in = new JarFile(GameRun.GAME); JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Enumeration<JarEntry> en = in.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                // A new entry built from the name alone lets the stream work out size and checksum
                // for the rewritten bytes.
                out.putNextEntry(new JarEntry(e.getName()));
                if (CS.equals(e.getName())) {
                    out.write(cw.toByteArray());
                } else {
                    InputStream is = in.getInputStream(e);
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = is.read(b)) > 0) {
                        out.write(b, 0, n);
                    }
                    is.close();
                }
            }
        }
        return jar;
    }

    @Test
    public void job17AlteredCampaignStateIsRefusedAndDumped() throws Exception {
        File dir = freshDir();
        File jar = alteredGame(dir, true);
        // stepmerge=true makes the agent try to patch CampaignState. The added instruction must
        // make it refuse.
        GameRun r = GameRun.run(dir, jar.getName(), new String[] {"stepmerge=true"});
        assertTrue(r.log, r.log.contains("[refuse] com/fs/starfarer/campaign/CampaignState"));
        assertFalse(r.log.contains("patched CampaignState"));
        // The dump name is the class path with underscores plus the input length, which is the
        // original length plus the NOP's 1.
        File dump = new File(dir, "astats-dumpin/com_fs_starfarer_campaign_CampaignState_" + (entry(CS).length + 1) + ".class");
        assertTrue(dump.isFile());
        // After the refusal, the game's output matches a run without the agent.
        assertEquals(GameRun.plain().out, r.out);

        File dir2 = freshDir();
        // The changed string is accepted: CampaignState is patched and its only dump ends in _ok.
        GameRun ok = GameRun.run(dir2, alteredGame(dir2, false).getName(), new String[] {"stepmerge=true"});
        assertTrue(ok.log.contains("patched CampaignState"));
        String[] dumped = new File(dir2, "astats-dumpin").list();
        assertTrue(dumped[0], dumped.length == 1 && dumped[0].endsWith("_ok.class"));
    }
}
