/*
 * Test helpers over Robolectric. settle drives the main looper until the app's pvzp- threads are
 * gone, and texts and shown read the visible text of the view tree. button and pick drive the UI,
 * while write, read and zip handle fixture files. pick relies on settle so that results posted
 * back by worker threads are applied before the caller asserts.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by Launch and the tests: waits for the app's worker threads and reads its screens. */
final class Screens {
    private Screens() {}

    /** Runs the main looper until no "pvzp-" worker thread is left. */
    static void settle() throws InterruptedException {
        // At most 1000 rounds of about 10 ms, so roughly ten seconds before giving up.
        for (int i = 0; i < 1000; i++) {
            // Each round runs what the workers have posted with runOnUiThread so far; a worker may
            // post again later, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().startsWith("pvzp-"))) {
                // One more pass runs anything a worker posted just before it ended.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("worker threads did not finish");
    }

    /** The visible texts of the activity's views, buttons included. */
    static List<TextView> texts(Activity activity) {
        // Button extends TextView, so buttons are collected too.
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : texts(activity)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    static Button button(Activity activity, String label) {
        for (TextView view : texts(activity)) {
            // Gives null when no visible button matches, so pick would then fail with a
            // NullPointerException.
            if (view instanceof Button && label.contentEquals(view.getText())) return (Button) view;
        }
        return null;
    }

    /** Clicks the button, checks the picker it opens, and answers it with uri. */
    static void pick(Activity activity, String label, String action, Uri uri) throws Exception {
        button(activity, label).performClick();
        // Reading the started intent also removes it from the shadow's queue.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, request.getAction());
        // The result goes to onActivityResult with the request code the activity used.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A zip of name and text pairs. */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream archive = new ZipOutputStream(bytes)) {
            // Names sit at even indices and texts at odd ones; putNextEntry closes the previous
            // entry, and close finishes the archive.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                archive.putNextEntry(new ZipEntry(namesAndTexts[i]));
                archive.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    private static void collect(View view, List<TextView> found) {
        // Hidden views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }
}
