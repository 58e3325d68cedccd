/*
 * Rules of the stat index, seen through its "[index] <id> stats=<count>" log lines:
 * unmodifying one kind keeps the others, unmodify() drops every id, and ids outside index.keys
 * are not indexed. The stand-in MutableStat here is not rewritten, so each test calls the hooks
 * where the rewrite would. The log is captured by pointing ActiveStats' stream at a buffer.
 */
package astats;

import com.fs.starfarer.api.combat.MutableStat;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatIndexTest {

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    @BeforeClass
    public static void settings() {
        System.setProperty("astats.index.enabled", "true");
        System.setProperty("astats.index.keys", "a, b");
        AstatsConfig.__testReload();
    }

    @AfterClass
    public static void restore() throws Exception {
        System.clearProperty("astats.index.enabled");
        System.clearProperty("astats.index.keys");
        AstatsConfig.__testReload();
        logStream().set(null, null);
    }

    @Before
    public void fresh() throws Exception {
        StatIndex.reset();
        logStream().set(null, new PrintStream(LOG, true, "UTF-8"));
        LOG.reset();
    }

    @Test
    public void unmodifyingOneKindKeepsTheOthers() throws Exception {
        MutableStat s = new MutableStat(1f);
        s.modifyFlat("a", 1f);
        StatIndex.touch(s, "a", 1);
        s.modifyMult("a", 2f);
        StatIndex.touch(s, "a", 4);
        assertEquals("[astats][index] a stats=1", take());

        s.unmodifyFlat("a");
        StatIndex.untouch(s, "a", 1);
        assertEquals("", take());
        s.unmodifyMult("a");
        StatIndex.untouch(s, "a", 4);
        assertEquals("[astats][index] a stats=0", take());
    }

    @Test
    public void unmodifyAllDropsEveryId() throws Exception {
        MutableStat s1 = new MutableStat(1f);
        MutableStat s2 = new MutableStat(1f);
        s1.modifyFlat("a", 1f);
        StatIndex.touch(s1, "a", 1);
        s1.modifyPercent("b", 5f);
        StatIndex.touch(s1, "b", 2);
        s2.modifyFlat("a", 1f);
        StatIndex.touch(s2, "a", 1);
        take();

        s1.unmodify();
        StatIndex.untouchAll(s1);
        String out = take();
        assertEquals(2, out.split("\n").length);
        assertTrue(out, out.contains("[index] a stats=1"));
        assertTrue(out, out.contains("[index] b stats=0"));
    }

    @Test
    public void idsOutsideKeysAreNotIndexed() throws Exception {
        MutableStat s = new MutableStat(1f);
        s.modifyFlat("c", 1f);
        StatIndex.touch(s, "c", 1);
        assertEquals("", take());

        // reindex rebuilds from the stat's own maps, still only for a and b
        s.modifyPercent("a", 5f);
        s.modifyMult("b", 2f);
        StatIndex.reindex(s);
        String out = take();
        assertEquals(2, out.split("\n").length);
        assertTrue(out, out.contains("[index] a stats=1"));
        assertTrue(out, out.contains("[index] b stats=1"));
    }

    private static Field logStream() throws Exception {
        Field f = ActiveStats.class.getDeclaredField("out");
        f.setAccessible(true);
        return f;
    }

    private static String take() throws Exception {
        String s = LOG.toString("UTF-8").replace("\r\n", "\n").trim();
        LOG.reset();
        return s;
    }
}
