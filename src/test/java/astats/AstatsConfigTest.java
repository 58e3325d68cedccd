/* AstatsConfig's rules: where each value comes from, a wrong -Dastats.config, the typed getters' fallbacks. */
package astats;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AstatsConfigTest {
    /**
     * Kept so restore can undo the user.dir changes that point the file lookup at temp
     * directories.
     */
    private final String userDir = System.getProperty("user.dir");

    @After
    public void restore() {
        System.setProperty("user.dir", userDir);
        for (String k : new String[] {"astats.config", "astats.mode", "astats.dtsmooth.window", "astats.dtsmooth.lag",
                "astats.stepmerge"}) {
            System.clearProperty(k);
        }
        // Reloads after clearing, so the next test starts with no file and no system properties.
        AstatsConfig.__testReload();
    }

    private static File dirWithFile(String text) throws Exception {
        File dir = Files.createTempDirectory("astats-cfg").toFile();
        Files.write(new File(dir, AstatsConfig.FILE_NAME).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return dir;
    }

    @Test
    public void systemPropertyBeatsFileBeatsDefault() throws Exception {
        File dir = dirWithFile("mode = verify\nstepmerge=true  \n");
        // user.dir names a child directory that doesn't exist. The file in its parent is still
        // found, so lookup goes up the directory tree.
        System.setProperty("user.dir", new File(dir, "child").getPath());
        System.setProperty("astats.stepmerge", "false");
        AstatsConfig.__testReload();
        assertEquals(new File(dir, AstatsConfig.FILE_NAME).getAbsolutePath(), AstatsConfig.loadedFrom());
        // Spaces around = and after the value are trimmed, giving verify and true. The system
        // property's false still beats the file's true.
        assertEquals("verify", AstatsConfig.get("mode", "?"));
        assertEquals("file", AstatsConfig.sourceOf("mode"));
        assertFalse(AstatsConfig.getBoolean("stepmerge", true));
        assertEquals("sysprop", AstatsConfig.sourceOf("stepmerge"));
        assertEquals("default", AstatsConfig.sourceOf("dtsub"));
    }

    @Test
    public void missingConfigFileWarnsAndDoesNotFallBack() throws Exception {
        File dir = dirWithFile("mode=verify\n");
        System.setProperty("user.dir", dir.getPath());
        // A wrong astats.config loads nothing and doesn't fall back to the file in user.dir, so
        // mode stays at its default and the startup line warns.
        System.setProperty("astats.config", new File(dir, "nope.properties").getPath());
        AstatsConfig.__testReload();
        assertNull(AstatsConfig.loadedFrom());
        assertEquals("apply", AstatsConfig.get("mode", "?"));
        assertTrue(AstatsConfig.startupLine().contains("WARN:"));
    }

    @Test
    public void typedGettersFallBackOnEmptyOrBadValues() {
        System.setProperty("astats.dtsmooth.window", "1.0");
        System.setProperty("astats.dtsmooth.lag", "x");
        System.setProperty("astats.mode", "");
        System.setProperty("astats.stepmerge", "yes");
        AstatsConfig.__testReload();
        // 1.0 is not an int and x is not a float, so both getters fall back. An empty mode gives
        // the default true.
        assertEquals(7, AstatsConfig.getInt("dtsmooth.window", 7));
        assertEquals(2f, AstatsConfig.getFloat("dtsmooth.lag", 2f), 0f);
        assertTrue(AstatsConfig.getBoolean("mode", true));
        // yes gives false rather than the default, so a non-empty value that isn't true reads as
        // false.
        assertFalse(AstatsConfig.getBoolean("stepmerge", true));
        assertEquals("fb", AstatsConfig.get("no.such.key", "fb"));
    }
}
