/*
 * Tests BundledResources.prepare, which takes a base folder, an expected SHA-256 hex string and a
 * supplier of archive streams, and returns a directory derived from that hash. The prepare helper
 * counts supplier calls. This lets the first test show that a second call with the same hash
 * reuses the extracted directory without reading the archive again. The second test shows that a
 * hash mismatch or a bad entry name throws and leaves the hash directory not ready.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundledResourcesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 becomes ff rather than ffffffff.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    private File prepare(byte[] archive, String hash, AtomicInteger opens) throws IOException {
        return BundledResources.prepare(folder.getRoot(), hash, () -> {
            opens.incrementAndGet();
            return new ByteArrayInputStream(archive);
        }, count -> {});
    }

    @Test
    public void extractsOnceIntoReadyDirectory() throws Exception {
        byte[] archive = Screens.zip("properties/resources.xml", "<x/>", "main.pak", "pak",
                "images/a.png", "png");
        AtomicInteger opens = new AtomicInteger();
        File target = prepare(archive, sha256(archive), opens);
        assertEquals(BundledResources.directory(folder.getRoot(), sha256(archive)), target);
        assertTrue(BundledResources.ready(target));
        assertTrue(new File(target, "images/a.png").isFile());
        // The first call reads the archive twice; the repeat call below leaves the count at 2.
        assertEquals(2, opens.get());
        assertEquals(target, prepare(archive, sha256(archive), opens));
        assertEquals(2, opens.get());
    }

    @Test
    public void refusesWrongHashAndBadNames() throws Exception {
        byte[] archive = Screens.zip("properties/resources.xml", "<x/>", "main.pak", "pak");
        String wrong = sha256(new byte[] { 1 });
        assertRefused(archive, wrong, "校验失败");
        assertFalse(BundledResources.ready(BundledResources.directory(folder.getRoot(), wrong)));
        // Unlike GameResources.resourcePath, this path refuses a leading folder, as well as a ..
        // segment.
        for (String name : new String[] { "pack/main.pak", "images/../main.pak" }) {
            byte[] bad = Screens.zip("properties/resources.xml", "<x/>", name, "pak");
            assertRefused(bad, sha256(bad), "路径无效");
            assertFalse(BundledResources.ready(BundledResources.directory(folder.getRoot(), sha256(bad))));
        }
    }

    private void assertRefused(byte[] archive, String hash, String message) throws Exception {
        try {
            prepare(archive, hash, new AtomicInteger());
            // fail throws an AssertionError, which the IOException catch does not swallow.
            fail("accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }
}
