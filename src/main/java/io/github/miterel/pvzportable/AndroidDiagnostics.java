/*
 * Copies the system's record of this app's recent process exits into app-specific external
 * storage. captureHistoricalExitInfo fetches up to eight records and passes each one to
 * writeExitRecord. writeExitRecord writes a key=value text file and, when the record has one, a
 * trace that copyLimited caps at 2 MiB. File names come from timestamp, pid and reason, so
 * repeated calls skip records already saved, and failures are logged rather than thrown.
 */
package io.github.miterel.pvzportable;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class AndroidDiagnostics {
    private static final String TAG = "PvZDiagnostics";
    private static final int MAX_EXIT_RECORDS = 8;
    private static final long MAX_TRACE_BYTES = 2L * 1024L * 1024L;
    private static final int BUFFER_SIZE = 8192;

    private AndroidDiagnostics() {}

    static synchronized void captureHistoricalExitInfo(Context context) {
        // ApplicationExitInfo exists only from API 30, so older devices do nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        File outerDirectory = context.getExternalFilesDir(null);
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // getExternalFilesDir returns null when shared storage is unavailable, and either null
        // ends the capture silently.
        if (outerDirectory == null || activityManager == null) return;
        File directory = new File(outerDirectory, "diagnostics/android-exit-history");
        if (!directory.exists() && !directory.mkdirs()) return;
        try {
            // A pid of 0 selects every process of this package rather than a single pid.
            List<ApplicationExitInfo> records = activityManager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, MAX_EXIT_RECORDS);
            for (ApplicationExitInfo record : records) {
                writeExitRecord(directory, record);
            }
        } catch (RuntimeException | IOException ex) {
            Log.e(TAG, "Unable to capture Android process exit history", ex);
        }
    }

    private static void writeExitRecord(File directory, ApplicationExitInfo record) throws IOException {
        // Timestamp 5000, pid 42 and reason 4 give exit-5000-pid42-reason4, which names both the
        // .txt and the .trace file.
        String baseName = "exit-" + record.getTimestamp() + "-pid" + record.getPid()
                + "-reason" + record.getReason();
        File metadata = new File(directory, baseName + ".txt");
        // Only the .txt is checked, so a record whose text was saved earlier is skipped along with
        // its trace.
        if (metadata.exists()) return;
        StringBuilder builder = new StringBuilder();
        builder.append("PvZ-Portable Android exit record\n");
        builder.append("captured_at=").append(formatTimestamp(System.currentTimeMillis())).append('\n');
        builder.append("exit_at=").append(formatTimestamp(record.getTimestamp())).append('\n');
        builder.append("reason=").append(record.getReason()).append('\n');
        builder.append("reason_name=").append(reasonName(record.getReason())).append('\n');
        builder.append("description=").append(nullToEmpty(record.getDescription())).append('\n');
        builder.append("status=").append(record.getStatus()).append('\n');
        builder.append("importance=").append(record.getImportance()).append('\n');
        builder.append("pss_kb=").append(record.getPss()).append('\n');
        builder.append("rss_kb=").append(record.getRss()).append('\n');
        builder.append("process=").append(nullToEmpty(record.getProcessName())).append('\n');
        // The metadata is written before the trace is read, so the .txt remains even if reading
        // the trace then fails.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(metadata))) {
            output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        }

        // A null stream means the record has no trace; try-with-resources skips closing a null
        // resource.
        try (InputStream traceStream = record.getTraceInputStream()) {
            if (traceStream != null) {
                copyLimited(traceStream, new File(directory, baseName + ".trace"));
            }
        }
    }

    private static void copyLimited(InputStream input, File destination) throws IOException {
        try (InputStream source = new BufferedInputStream(input);
             OutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long remaining = MAX_TRACE_BYTES;
            while (remaining > 0L) {
                // Each read asks for at most what is left: with 100 bytes remaining only 100 are
                // requested, so output stops at exactly 2,097,152 bytes and the rest stays unread.
                int maximum = (int) Math.min(buffer.length, remaining);
                int read = source.read(buffer, 0, maximum);
                if (read < 0) break;
                output.write(buffer, 0, read);
                remaining -= read;
            }
        }
    }

    private static String formatTimestamp(long timestamp) {
        // Uses the device's default time zone with a numeric offset for Z; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(timestamp));
    }

    /**
     * Besides mapping null to empty, this replaces CR and LF with spaces so a value cannot split
     * its key=value line.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Codes not listed here give UNKNOWN, while the numeric reason= line still records them.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            default:
                return "UNKNOWN";
        }
    }
}
