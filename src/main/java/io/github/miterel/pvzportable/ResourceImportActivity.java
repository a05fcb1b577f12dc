/*
 * Lets the user pick a zip through an open-document picker and unpacks it into the external files
 * directory on a worker thread. Each entry name goes through GameResources.resourcePath, so
 * accepted names land at the root with at most one leading folder removed, and all others are
 * dropped. Back on the UI thread, GameResources.isReady decides between a message naming the
 * required files and starting PvZPortableActivity with the same extras. Any IOException, including
 * a missing storage directory, ends as an import-failed message and leaves the screen open for
 * another pick.
 */
package io.github.miterel.pvzportable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shown when no game resources resolve. The user picks a resource zip, whose accepted entries are
 * written under the external files directory with one leading folder stripped, and the game
 * starts once that directory is ready.
 */
public class ResourceImportActivity extends Activity {
    private static final int PICK_ARCHIVE = 1;
    private TextView status;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Button choose = new Button(this);
        choose.setText("选择资源压缩包");
        choose.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"),
                PICK_ARCHIVE));
        status = ResourceBootstrapActivity.showScreen(this, choose);
        status.setText("未找到游戏资源。\n请选择包含游戏资源的压缩包。");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled picker changes nothing.
        if (request != PICK_ARCHIVE || result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // Set before the thread starts so the wait message shows while extraction runs.
        status.setText("正在导入资源，请稍候…");
        new Thread(() -> {
            try {
                File root = getExternalFilesDir(null);
                // getExternalFilesDir returns null while shared storage is unavailable.
                if (root == null)
                    throw new IOException("手机存储暂不可用，请稍后重试");
                extract(getContentResolver().openInputStream(uri), root);
                runOnUiThread(() -> {
                    // Readiness is judged on the whole directory, so files left by an earlier
                    // import count too.
                    if (!GameResources.isReady(root)) {
                        status.setText("压缩包缺少必需的文件：properties/resources.xml，以及 main.pak"
                                + " 或 properties/LawnStrings.txt 与 images/、reanim/、sounds/ 目录。");
                        return;
                    }
                    Intent next = new Intent(this, PvZPortableActivity.class);
                    // Launch extras are passed on, as the launcher does.
                    if (getIntent().getExtras() != null)
                        next.putExtras(getIntent().getExtras());
                    startActivity(next);
                    // Finishing keeps Back from returning to the import screen.
                    finish();
                });
            } catch (IOException error) {
                runOnUiThread(() -> status.setText("导入失败：" + error.getMessage()));
            }
        }, "pvzp-import-resources").start();
    }

    // Names that GameResources.resourcePath rejects are skipped.
    private static void extract(InputStream input, File root) throws IOException {
        try (ZipInputStream archive = new ZipInputStream(new BufferedInputStream(input))) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                String relative = GameResources.resourcePath(entry.getName());
                // Directory entries are not needed because the parents are created for each file
                // below.
                if (entry.isDirectory() || relative == null) continue;
                File output = new File(root, relative);
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("无法创建目录：" + parent);
                // Copies only the current entry's bytes; REPLACE_EXISTING lets a second import
                // overwrite files from the first instead of failing.
                Files.copy(archive, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
