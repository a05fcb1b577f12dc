/*
 * Pins the entry-name mapping used by resource import and the two layouts that count as ready
 * resources.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameResourcesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void resourcePathKeepsRootNamesAndStripsOneFolder() {
        assertEquals("images/a.png", GameResources.resourcePath("images/a.png"));
        assertEquals("main.pak", GameResources.resourcePath("main.pak"));
        // One leading folder is stripped and backslashes count as separators; a name two folders
        // deep, or an unknown name at the root, gives null.
        assertEquals("images/a.png", GameResources.resourcePath("pack/images/a.png"));
        assertEquals("images/a.png", GameResources.resourcePath("pack\\images\\a.png"));
        assertNull(GameResources.resourcePath("a/b/images/a.png"));
        assertNull(GameResources.resourcePath("readme.txt"));
    }

    @Test
    public void resourcePathRejectsEscapingNames() {
        // Absolute paths, drive letters, and . or .. segments are refused even where the rest
        // would map to a known folder.
        assertNull(GameResources.resourcePath("/images/a.png"));
        assertNull(GameResources.resourcePath("C:\\images\\a.png"));
        assertNull(GameResources.resourcePath("images/../../a.png"));
        assertNull(GameResources.resourcePath("..\\images\\a.png"));
        assertNull(GameResources.resourcePath("./images/a.png"));
    }

    @Test
    public void readyWithMainPakOrLooseFiles() throws Exception {
        File root = folder.getRoot();
        assertFalse(GameResources.isReady(root));
        Screens.write(new File(root, "properties/resources.xml"), "<x/>");
        Screens.write(new File(root, "properties/LawnStrings.txt"), "text");
        new File(root, "images").mkdirs();
        new File(root, "reanim").mkdirs();
        // The loose layout needs resources.xml, LawnStrings.txt and all three of images, reanim
        // and sounds; missing sounds alone keeps it not ready.
        assertFalse(GameResources.isReady(root));
        new File(root, "sounds").mkdirs();
        assertTrue(GameResources.isReady(root));

        File packed = folder.newFolder("packed");
        Screens.write(new File(packed, "main.pak"), "pak");
        // The packed layout needs main.pak and properties/resources.xml, with no loose folders or
        // string file.
        assertFalse(GameResources.isReady(packed));
        Screens.write(new File(packed, "properties/resources.xml"), "<x/>");
        assertTrue(GameResources.isReady(packed));
    }
}
