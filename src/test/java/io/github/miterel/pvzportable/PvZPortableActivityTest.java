/*
 * Robolectric tests of the game screen. They check that the exit history is written on launch and
 * kept on a second capture, that the export button produces a zip holding the diagnostics files,
 * and that an unopenable export target yields a message. start builds the activity through setup
 * and then waits for its pvzp- threads, so the files they write exist before the assertions run.
 * export registers an output stream for the picked uri and answers the create-document picker
 * through Screens.pick.
 */
package io.github.miterel.pvzportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PvZPortableActivityTest {
    /**
     * Same application as the activity under test, so this is the directory it writes to.
     */
    private final File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    private Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(PvZPortableActivity.class).setup().get();
        Screens.settle();
        return activity;
    }

    /** A document provider that gives no file for the picked document. */
    public static class NoFileProvider extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        /**
         * missingExportStreamShowsMessage registers this provider under the picker authority, so
         * the export uri reaches it.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            return null;
        }
    }

    private Activity export(OutputStream destination) throws Exception {
        Activity activity = start();
        Uri uri = Uri.parse("content://picker/diagnostics.zip");
        // With no destination, the uri stays unregistered and opening it falls through to whatever
        // provider holds the picker authority.
        if (destination != null)
            shadowOf(activity.getContentResolver()).registerOutputStream(uri, destination);
        Screens.pick(activity, "导出诊断信息", Intent.ACTION_CREATE_DOCUMENT, uri);
        return activity;
    }

    @Test
    public void capturesExitRecordOnce() throws Exception {
        ActivityManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setTimestamp(1000L).setPid(1234).setReason(ApplicationExitInfo.REASON_CRASH)
                .setProcessName("game").build());
        Activity activity = start();
        // The name is built from timestamp 1000, pid 1234 and reason 4, the value of REASON_CRASH.
        File record = new File(external,
                "diagnostics/android-exit-history/exit-1000-pid1234-reason4.txt");
        String first = Screens.read(record);
        assertTrue(first.contains("reason_name=CRASH"));
        Thread.sleep(5);
        // The second capture runs on the test thread; unchanged contents show the existing record
        // was not rewritten.
        AndroidDiagnostics.captureHistoricalExitInfo(activity);
        assertEquals(first, Screens.read(record));
    }

    @Test
    public void exportsDiagnosticsAsZip() throws Exception {
        Screens.write(new File(external, "diagnostics/resource-bootstrap.txt"), "result=ok");
        Screens.write(new File(external, "diagnostics/android-exit-history/exit-1.txt"), "x");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Activity activity = export(bytes);
        assertTrue(Screens.shown(activity).contains("诊断信息已导出"));
        Set<String> names = new HashSet<>();
        try (ZipInputStream archive = new ZipInputStream(
                new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry; (entry = archive.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // Exactly these two names: directories get no entries of their own, and names keep the
        // diagnostics/ prefix.
        assertEquals(Set.of("diagnostics/resource-bootstrap.txt",
                "diagnostics/android-exit-history/exit-1.txt"), names);
    }

    @Test
    public void missingExportStreamShowsMessage() throws Exception {
        Robolectric.setupContentProvider(NoFileProvider.class, "picker");
        Activity activity = export(null);
        assertTrue(Screens.shown(activity).contains("无法打开导出文件，请重新选择保存位置。"));
    }
}
