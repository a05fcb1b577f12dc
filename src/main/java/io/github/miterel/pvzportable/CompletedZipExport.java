/*
 * Wraps a caller's stream in a zip archive for a Writer callback to fill, then closes the archive
 * before the stream even if the callback throws; a null stream fails before anything is written.
 */
package io.github.miterel.pvzportable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

final class CompletedZipExport {
    private CompletedZipExport() {}

    static void write(OutputStream destination, Writer writer) throws IOException {
        if (destination == null) {
            throw new IOException("无法打开导出文件，请重新选择保存位置。");
        }
        try (OutputStream output = destination;
             ZipOutputStream archive = new ZipOutputStream(output)) {
            writer.write(archive);
        }
    }

    interface Writer {
        void write(ZipOutputStream archive) throws IOException;
    }
}
