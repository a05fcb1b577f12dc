/*
 * Shows the resource and save directories next to an export button, and on a worker thread records
 * the history of past process exits. The button opens a create-document picker, and its result
 * comes back through onActivityResult. That method writes a zip of the diagnostics folder on a
 * second worker thread and posts the outcome to status on the UI thread. Both threads carry the
 * pvzp- prefix that the tests' Screens.settle waits on.
 */
package io.github.miterel.pvzportable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game activity. The native game engine it hosts is not part of these sources
 * and is not rebuilt here, so where the engine would start, the screen shows the resource and save
 * directories the engine would be given. Capturing the exit history and exporting the diagnostics
 * are real.
 */
public class PvZPortableActivity extends Activity {
    /**
     * Request code matched in onActivityResult; a result with any other code is ignored there.
     */
    private static final int EXPORT_DIAGNOSTICS = 1;
    private TextView status;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Button export = new Button(this);
        export.setText("导出诊断信息");
        export.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip").putExtra(Intent.EXTRA_TITLE, "diagnostics.zip"),
                EXPORT_DIAGNOSTICS));
        status = ResourceBootstrapActivity.showScreen(this, export);
        status.setText("资源目录：" + ResourceBootstrapActivity.resolveResources(this)
                + "\n存档目录：" + new File(getExternalFilesDir(null), "userdata"));
        new Thread(() -> AndroidDiagnostics.captureHistoricalExitInfo(this),
                "pvzp-exit-history").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker changes nothing.
        if (request != EXPORT_DIAGNOSTICS || result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        new Thread(() -> {
            String message;
            try {
                File root = getExternalFilesDir(null);
                CompletedZipExport.write(getContentResolver().openOutputStream(uri),
                        archive -> addFiles(archive, root, new File(root, "diagnostics")));
                message = "诊断信息已导出。";
            } catch (IOException error) {
                message = error.getMessage();
            }
            // A copy is needed because message is assigned on two paths and so cannot be captured
            // by the lambda.
            String shown = message;
            runOnUiThread(() -> status.setText(shown));
        }, "pvzp-export-diagnostics").start();
    }

    // Each file below directory becomes one entry, named by its path under root.
    private static void addFiles(ZipOutputStream archive, File root, File directory)
            throws IOException {
        // listFiles gives null for a missing or unreadable directory, so an absent diagnostics
        // folder yields an archive with no entries.
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(archive, root, child);
                continue;
            }
            // Names are relative to root, not to directory: with root /ext/ and child
            // /ext/diagnostics/a.txt the entry is diagnostics/a.txt.
            archive.putNextEntry(new ZipEntry(
                    root.toURI().relativize(child.toURI()).getPath()));
            // Only the entry is closed here; the archive stays open for the next file.
            Files.copy(child.toPath(), archive);
            archive.closeEntry();
        }
    }
}
