/*
 * Puts the game's resources and a starting save onto the app's external storage, then opens the
 * game or, if no resources can be found, the import screen. onCreate builds the screen and calls
 * prepare. prepare does extraction and save installation on a worker thread and posts each result
 * back to the UI thread. The launch needs both the prepared flag, set after the work succeeds, and
 * the resumed flag, kept by onResume and onPause, so whichever comes last triggers it. A failure
 * shows a retry button that runs prepare again, and every outcome is written to a diagnostics
 * file.
 */
package io.github.miterel.pvzportable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ResourceBootstrapActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button retry;
    /**
     * Both flags are read and written only on the UI thread, and launchIfReady needs both to be
     * true.
     */
    private boolean resumed;
    private boolean prepared;

    /**
     * Returns the external files directory if GameResources accepts it. Otherwise it returns the
     * hash-named bundled directory if that is ready, or null when neither is usable or no bundled
     * hash is configured.
     */
    static File resolveResources(Context context) {
        File external = context.getExternalFilesDir(null);
        if (GameResources.isReady(external))
            return external;
        if (external != null && !BuildConfig.BUNDLED_RESOURCE_SHA256.isEmpty()) {
            File bundled = BundledResources.directory(external,
                    BuildConfig.BUNDLED_RESOURCE_SHA256);
            if (BundledResources.ready(bundled))
                return bundled;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        progress = new ProgressBar(this);
        retry = new Button(this);
        retry.setText("重新准备资源");
        // prepare hides this button first, so it cannot start a second worker until a failure
        // shows it again.
        retry.setOnClickListener(v -> prepare());
        status = showScreen(this, progress, retry);
        prepare();
    }

    /**
     * Sets the screen that every activity here shows: a vertical, centred layout holding a status
     * text and then the given views. Returns the status text.
     */
    static TextView showScreen(Activity activity, View... views) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 24dp to pixels; at density 2.0 this gives a padding of 48 px.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity);
        status.setTextSize(20f);
        status.setGravity(Gravity.CENTER);
        layout.addView(status);
        for (View view : views) layout.addView(view);
        activity.setContentView(layout);
        return status;
    }

    private void prepare() {
        retry.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在准备内置中文资源，首次启动需要片刻…\n无需另外下载或导入，请稍候。");
        new Thread(() -> {
            try {
                if (getExternalFilesDir(null) == null)
                    throw new IOException("手机存储暂不可用，请稍后重试");
                // Extraction is skipped when resources already resolve, and also when no archive
                // hash is configured; in that second case the launch falls through to the import
                // screen.
                if (resolveResources(this) == null
                        && !BuildConfig.BUNDLED_RESOURCE_SHA256.isEmpty()) {
                    long started = SystemClock.elapsedRealtime();
                    BundledResources.prepare(getExternalFilesDir(null),
                            BuildConfig.BUNDLED_RESOURCE_SHA256,
                            () -> getAssets().open("game-resources.zip"),
                            count -> runOnUiThread(() -> {
                                // Progress callbacks can arrive after the activity is destroyed,
                                // so updates are dropped then.
                                if (!isDestroyed())
                                    status.setText("正在准备内置中文资源：已处理 " + count + " 个文件…");
                            }));
                    recordPreparation("bundled_resources_prepared_ms="
                            + (SystemClock.elapsedRealtime() - started), null);
                } else {
                    recordPreparation("resources_ready_no_extraction", null);
                }
                // Runs in both branches, so a missing save is installed even when the resources
                // already existed.
                prepareInitialSave();
                runOnUiThread(() -> {
                    // If the activity is paused at this point, nothing launches now and the next
                    // onResume performs the launch.
                    prepared = true;
                    launchIfReady();
                });
            } catch (Exception error) {
                Log.e("PvZBootstrap", "资源准备失败", error);
                recordPreparation("resource_preparation_failed", error);
                runOnUiThread(() -> {
                    // A failure reported after the user has left is not shown.
                    if (isDestroyed() || isFinishing())
                        return;
                    status.setText("资源准备失败：" + error.getMessage() + "\n请确认剩余空间充足。存档不会被删除。");
                    progress.setVisibility(View.GONE);
                    retry.setVisibility(View.VISIBLE);
                });
            }
        }, "pvzp-bundled-resources").start();
    }

    /**
     * Copies the two userdata files into a temporary directory under root, then renames it to
     * userdata. This way userdata appears only once both copies have succeeded. The registry is
     * copied straight into root.
     */
    private void prepareInitialSave() throws IOException {
        File root = getExternalFilesDir(null);
        if (root == null)
            throw new IOException("手机存储暂不可用");
        File destination = new File(root, "userdata");
        if (destination.exists()) {
            // Never overwrite existing user data.
            return;
        }
        Path staging = Files.createTempDirectory(
                root.toPath(), "initial-save-");
        try {
            for (String name : new String[] { "user1.dat", "users.dat" }) {
                try (InputStream input = getAssets().open("initial-save/userdata/" + name)) {
                    Files.copy(input, staging.resolve(name));
                }
            }
            try (InputStream input = getAssets().open("initial-save/registry.regemu")) {
                Files.copy(input, new File(root, "registry.regemu").toPath());
            } catch (FileAlreadyExistsException ignored) {
                // If a registry already exists, preserve it and only
                // add the missing full-game save.
            }
            // A false result means the directory was not moved, for example if userdata appeared
            // in the meantime.
            if (!staging.toFile().renameTo(destination))
                throw new IOException("无法安装初始全存档");
        } catch (Throwable error) {
            // Only the two known files and the staging directory are removed; a registry already
            // copied into root stays.
            Files.deleteIfExists(staging.resolve("user1.dat"));
            Files.deleteIfExists(staging.resolve("users.dat"));
            Files.deleteIfExists(staging);
            throw error;
        }
        Log.i("PvZBootstrap", "initial_full_save_prepared");
    }

    /**
     * Replaces resource-bootstrap.txt with the version, the archive hash, the result, the
     * currently resolved directory and any stack trace. A failure while writing diagnostics is
     * only logged, so it never changes the outcome of preparation.
     */
    private void recordPreparation(String result, Exception error) {
        Log.i("PvZBootstrap", result);
        File root = getExternalFilesDir(null);
        if (root == null)
            return;
        File diagnostics = new File(root, "diagnostics");
        try {
            if (!diagnostics.isDirectory() && !diagnostics.mkdirs())
                throw new IOException("无法创建诊断目录");
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                    new File(diagnostics, "resource-bootstrap.txt")), StandardCharsets.UTF_8))) {
                writer.println("version=" + BuildConfig.VERSION_NAME);
                writer.println("archive_sha256=" + BuildConfig.BUNDLED_RESOURCE_SHA256);
                writer.println("result=" + result);
                writer.println("resource_dir=" + resolveResources(this));
                if (error != null)
                    error.printStackTrace(writer);
                // PrintWriter hides write errors, so checkError is the only way to see them.
                if (writer.checkError())
                    throw new IOException("诊断写入失败");
            }
        } catch (Exception diagnosticError) {
            Log.w("PvZBootstrap", "无法保存资源准备诊断", diagnosticError);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        launchIfReady();
    }

    @Override
    protected void onPause() {
        // Clearing the flag stops a preparation that finishes while the activity is paused from
        // launching.
        resumed = false;
        super.onPause();
    }

    private void launchIfReady() {
        if (!resumed || !prepared || isFinishing() || isDestroyed())
            return;
        Log.i("PvZBootstrap", "launch_resource_dir=" + resolveResources(this));
        // A null result after successful preparation, such as when no bundled archive exists,
        // sends the user to the import screen.
        Intent next = new Intent(this, resolveResources(this) == null
                ? ResourceImportActivity.class : PvZPortableActivity.class);
        // The launch extras are passed on so that the next activity receives them.
        if (getIntent().getExtras() != null)
            next.putExtras(getIntent().getExtras());
        startActivity(next);
        // Finishing removes this screen from the back stack.
        finish();
    }
}
