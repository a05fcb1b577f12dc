/*
 * Decides which archive paths count as game resources and whether a directory holds a usable
 * resource set, either main.pak or the unpacked files.
 */
package io.github.miterel.pvzportable;

import java.io.File;

final class GameResources {
    private GameResources() {}

    // Accepts a resource path at the root or nested one folder deep
    static String resourcePath(String rawName) {
        // Backslashes become slashes before any check, so Windows-style names are judged the same
        // way.
        String name = rawName.replace('\\', '/');
        // Absolute paths, any colon, and any . or .. segment give null.
        if (name.startsWith("/") || name.indexOf(':') >= 0) return null;
        for (String part : name.split("/")) {
            if (part.equals("..") || part.equals(".")) return null;
        }
        if (isResourcePath(name)) return name;
        int slash = name.indexOf('/');
        if (slash <= 0) return null;
        String nested = name.substring(slash + 1);
        // Only the first folder is dropped: PvZ/images/a.png gives images/a.png, while
        // a/b/images/c.png tests b/images/c.png and gives null.
        return isResourcePath(nested) ? nested : null;
    }

    static boolean isResourcePath(String path) {
        return path.equals("main.pak")
                || path.startsWith("properties/")
                || path.startsWith("Properties/")
                || path.startsWith("data/")
                || path.startsWith("images/")
                || path.startsWith("particles/")
                || path.startsWith("reanim/")
                || path.startsWith("sounds/")
                || path.startsWith("compiled/")
                || path.startsWith("mods/")
                || path.startsWith("font/")
                || path.startsWith("fonts/");
    }

    static boolean isReady(File directory) {
        if (directory == null || !directory.isDirectory()) return false;
        if (!new File(directory, "properties/resources.xml").isFile()) return false;
        // main.pak together with resources.xml is enough; otherwise the strings file and all three
        // folders must exist.
        if (new File(directory, "main.pak").isFile()) return true;
        return new File(directory, "properties/LawnStrings.txt").isFile()
                && new File(directory, "images").isDirectory()
                && new File(directory, "reanim").isDirectory()
                && new File(directory, "sounds").isDirectory();
    }
}
