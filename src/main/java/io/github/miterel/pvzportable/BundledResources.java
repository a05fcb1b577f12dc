/*
 * Unpacks a bundled resource archive into a directory named by its SHA-256 and reports whether
 * that directory is complete. prepare hashes the whole stream from Source first, then opens it a
 * second time to extract, so Source must yield the same bytes on each open. Extraction goes into a
 * <sha>.staging sibling, which is checked with GameResources.isReady, marked with a .complete file
 * and then renamed into place.
 */
package io.github.miterel.pvzportable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundledResources {
    private static final long MAX_BYTES = 512L * 1024L * 1024L;

    static File directory(File parent, String sha256) {
        // Only 64 lowercase hex digits pass, which keeps the hash usable as a folder name; an
        // uppercase digest is rejected.
        if (!sha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("资源校验值无效");
        return new File(new File(parent, "bundled-resources"), sha256);
    }

    static boolean ready(File directory) {
        // Requires the marker that prepare writes last, so a partly extracted directory does not
        // count as ready.
        return new File(directory, ".complete").isFile() && GameResources.isReady(directory);
    }

    static synchronized File prepare(File parent, String expected, Source source,
            Progress progress) throws IOException {
        File target = directory(parent, expected);
        if (ready(target)) return target;
        File temporary = new File(target.getParentFile(), expected + ".staging");
        deleteOwnedTree(temporary, target.getParentFile());
        if (!temporary.mkdirs()) throw new IOException("无法创建资源目录：" + temporary);

        MessageDigest archiveDigest;
        try {
            archiveDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = source.open()) {
            int read;
            while ((read = input.read(buffer)) != -1) archiveDigest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // Masking keeps each byte unsigned: byte -1 becomes 255 and prints as ff.
        for (byte value : archiveDigest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!expected.equals(actual.toString())) {
            throw new IOException("内置资源校验失败，请重新安装完整安装包");
        }

        HashSet<String> names = new HashSet<>();
        long totalBytes = 0;
        int count = 0;
        try (ZipInputStream archive = new ZipInputStream(new BufferedInputStream(source.open()))) {
            ZipEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                if (++count > 20000) throw new IOException("资源文件数量超出限制");
                String relative = entry.getName();
                // A name must already be in normalized form: main.pak passes, but game/main.pak
                // maps to main.pak and is rejected, as is any name resourcePath refuses or any
                // name seen before.
                if (!relative.equals(GameResources.resourcePath(relative)) || !names.add(relative)) {
                    throw new IOException("内置资源路径无效或重复：" + relative);
                }
                // The path check below appends a separator so that a sibling such as
                // <sha>.stagingX cannot pass as being inside.
                File output = new File(temporary, relative);
                // Reject entries that would land outside the staging directory
                if (!output.getCanonicalPath().startsWith(temporary.getCanonicalPath() + File.separator)) {
                    throw new IOException("资源路径越界：" + relative);
                }
                // Directory entries still count toward the 20000 limit and the progress numbering
                // but create nothing; parents of files are created on demand.
                if (entry.isDirectory()) {
                    archive.closeEntry();
                    continue;
                }
                File parentDirectory = output.getParentFile();
                if (!parentDirectory.isDirectory() && !parentDirectory.mkdirs()) {
                    throw new IOException("无法创建目录：" + parentDirectory);
                }
                long fileBytes = 0;
                try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(output))) {
                    int read;
                    while ((read = archive.read(buffer)) != -1) {
                        totalBytes += read;
                        fileBytes += read;
                        // Limits are checked on each read before writing: 512 MiB across the whole
                        // archive and 128 MiB for a single file.
                        if (totalBytes > MAX_BYTES
                                || fileBytes > 128L * 1024L * 1024L) {
                            throw new IOException("资源大小超出限制");
                        }
                        writer.write(buffer, 0, read);
                    }
                }
                archive.closeEntry();
                // Progress fires only when a file entry lands on a multiple of 32, and once more
                // with the final count.
                if (count % 32 == 0) progress.update(count);
            }
        }
        if (!GameResources.isReady(temporary)) throw new IOException("内置资源不完整，缺少主资源或中文文本");
        // The marker is written and synced only after all checks pass, and it moves with the
        // rename, so ready never sees it on a partial tree.
        try (FileOutputStream marker = new FileOutputStream(new File(temporary, ".complete"))) {
            marker.write(expected.getBytes(StandardCharsets.US_ASCII));
            marker.getFD().sync();
        }
        deleteOwnedTree(target, target.getParentFile());
        if (!temporary.renameTo(target)) {
            throw new IOException("无法完成资源安装，请检查剩余空间后重试");
        }
        progress.update(count);
        return target;
    }

    /**
     * Deletes target recursively and refuses any canonical path not strictly below parent; because
     * links are resolved, a child that leads outside makes the cleanup throw.
     */
    private static void deleteOwnedTree(File target, File parent) throws IOException {
        if (!target.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
            throw new IOException("拒绝清理资源目录之外的文件");
        }
        if (!target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("无法读取资源临时目录：" + target);
            for (File child : children) deleteOwnedTree(child, parent);
        }
        if (!target.delete()) throw new IOException("无法清理资源临时文件：" + target);
    }

    interface Progress {
        void update(int entries);
    }

    interface Source {
        InputStream open() throws IOException;
    }
}
