/*
 * Test helper: starts the stand-in game (stubs/target/starfarer_obf.jar, copied into a fresh working
 * directory) in a child JVM, with or without the packed agent jar, and keeps its summary and the log.
 */
package astats;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

final class GameRun {
    static final File AGENT = new File("target/active-stats-agent.jar").getAbsoluteFile();
    static final File GAME = new File("stubs/target/starfarer_obf.jar").getAbsoluteFile();
    private static final Map<String, GameRun> CACHE = new HashMap<String, GameRun>();

    final File dir;
    final String out;
    final String log;

    private GameRun(File dir, String out, String log) {
        this.dir = dir;
        this.out = out;
        this.log = log;
    }

    /** The game without the agent. */
    static GameRun plain() throws Exception {
        return cached(null);
    }

    /** The game with the agent and these settings ("key=value", each passed as -Dastats.key=value). */
    static GameRun agent(String... settings) throws Exception {
        return cached(settings);
    }

    private static synchronized GameRun cached(String[] settings) throws Exception {
        String key = settings == null ? "-" : Arrays.toString(settings);
        GameRun r = CACHE.get(key);
        if (r == null) {
            File dir = Files.createTempDirectory("astats-run").toFile();
            Files.copy(GAME.toPath(), new File(dir, GAME.getName()).toPath());
            r = run(dir, GAME.getName(), settings);
            CACHE.put(key, r);
        }
        return r;
    }

    /** Runs in dir with jar as the class path; the agent's log is standard error. */
    static GameRun run(File dir, String jar, String[] settings) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        if (settings != null) {
            cmd.add("-javaagent:" + AGENT.getPath());
            for (String s : settings) {
                cmd.add("-Dastats." + s);
            }
        }
        cmd.addAll(Arrays.asList("-cp", jar, "com.fs.starfarer.StarfarerLauncher"));
        File out = new File(dir, "out.txt");
        File err = new File(dir, "err.txt");
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
        assertEquals("exit of " + cmd, 0, p.waitFor());
        return new GameRun(dir, read(out), read(err));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The summary lines that start with prefix, in order. */
    List<String> lines(String prefix) {
        List<String> l = new ArrayList<String>();
        for (String s : out.split("\n")) {
            if (s.trim().startsWith(prefix)) {
                l.add(s.trim());
            }
        }
        return l;
    }

    /** The log lines that contain tag. */
    List<String> logLines(String tag) {
        List<String> l = new ArrayList<String>();
        for (String s : log.split("\n")) {
            if (s.contains(tag)) {
                l.add(s);
            }
        }
        return l;
    }
}
