/*
 * Runs the launcher path once and prints each screen's text instead of asserting. After the
 * optional copy, it builds ResourceBootstrapActivity, waits for its worker threads and prints what
 * it shows. If that activity started another, the recorded intent is used to build and print the
 * next one, so the extras it carries are passed on.
 */
package io.github.miterel.pvzportable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, as the launcher icon would, and prints what
 * each screen shows: mvn -q test -Dtest=Launch [-Dresources=DIR]. DIR is first copied into the
 * app's external files directory, as a user who copied their game files onto the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String resources = System.getProperty("resources");
        // An empty property is treated like an absent one.
        if (resources != null && !resources.isEmpty())
            copy(Paths.get(resources), RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        Activity screen = Robolectric.buildActivity(ResourceBootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Screens.settle();
        System.out.println("== ResourceBootstrapActivity\n" + Screens.shown(screen));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Null means the bootstrap screen started nothing and is the only one printed.
        if (next == null) return;
        System.out.println("-> " + next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        Screens.settle();
        System.out.println("== " + started.getClass().getSimpleName() + "\n" + Screens.shown(started));
    }

    private static void copy(Path from, File to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // The cast to Iterable allows a plain loop, so the IOException from copying propagates
            // without wrapping.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk visits from first, giving an empty relative path, so the first target
                // is to itself; directories also come before their contents.
                Path target = to.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
    }
}
