/*
 * Tests the import screen end to end. pick builds the activity with a level 5 extra, serves the
 * given zip bytes at a content uri and answers the open-document picker, and by the time it
 * returns the extraction thread has finished.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceImportActivityTest {
    private Activity pick(byte[] archive) throws Exception {
        Activity activity = Robolectric.buildActivity(ResourceImportActivity.class,
                new Intent().putExtra("level", 5)).setup().get();
        Uri uri = Uri.parse("content://picker/resources.zip");
        shadowOf(activity.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(archive));
        Screens.pick(activity, "选择资源压缩包", Intent.ACTION_OPEN_DOCUMENT, uri);
        return activity;
    }

    @Test
    public void importsNestedArchiveAndStartsGame() throws Exception {
        // Everything sits under pack/, which is stripped; readme.txt is not a resource name and is
        // skipped.
        Activity activity = pick(Screens.zip("pack/properties/resources.xml", "<x/>",
                "pack/main.pak", "pak", "pack/images/a.png", "png", "pack/readme.txt", "skip"));
        File root = activity.getExternalFilesDir(null);
        assertTrue(new File(root, "images/a.png").isFile());
        // No pack folder shows that the leading folder was removed rather than copied.
        assertFalse(new File(root, "pack").exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PvZPortableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("level", 0));
    }

    @Test
    public void archiveWithoutResourcesXmlSaysWhatIsMissing() throws Exception {
        // main.pak alone is not ready, so the game does not start and the message names what is
        // missing.
        Activity activity = pick(Screens.zip("main.pak", "pak"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Screens.shown(activity).contains("缺少必需的文件：properties/resources.xml"));
    }
}
