/*
 * Tests the launch screen through Robolectric with a level 5 extra that must reach the started
 * game. With resources already in the external directory, it starts the game without extracting,
 * creates the first save files and the registry file, and logs the result. A later launch leaves
 * existing saves untouched. Without those resources, the bundled archive fails its hash check, and
 * the retry button reaches the game once ready files have been written.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceBootstrapActivityTest {
    private final File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    private Activity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(ResourceBootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("level", 5)).setup().get();
        Screens.settle();
        return activity;
    }

    @Test
    public void readyResourcesInstallFirstSaveAndStartGame() throws Exception {
        Screens.write(new File(external, "properties/resources.xml"), "<x/>");
        Screens.write(new File(external, "main.pak"), "pak");
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(PvZPortableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("level", 0));
        assertTrue(new File(external, "userdata/user1.dat").isFile());
        assertTrue(new File(external, "userdata/users.dat").isFile());
        assertTrue(new File(external, "registry.regemu").isFile());
        assertTrue(Screens.read(new File(external, "diagnostics/resource-bootstrap.txt"))
                .contains("result=resources_ready_no_extraction"));

        // The test's own contents are written before the second launch, so equal reads show the
        // files were not recreated.
        Screens.write(new File(external, "userdata/user1.dat"), "mine");
        Screens.write(new File(external, "registry.regemu"), "registry");
        assertEquals(PvZPortableActivity.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("mine", Screens.read(new File(external, "userdata/user1.dat")));
        assertEquals("registry", Screens.read(new File(external, "registry.regemu")));
    }

    @Test
    public void placeholderArchiveIsRefusedAndRetryReachesGame() throws Exception {
        Activity activity = launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Screens.shown(activity).contains("内置资源校验失败"));
        // Writing the packed layout lets the retry find ready resources without the bundled
        // archive.
        Screens.write(new File(external, "properties/resources.xml"), "<x/>");
        Screens.write(new File(external, "main.pak"), "pak");
        Screens.button(activity, "重新准备资源").performClick();
        // settle runs the looper and waits for worker threads before the started intent is read.
        Screens.settle();
        assertEquals(PvZPortableActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
