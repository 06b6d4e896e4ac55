/*
 * Static string helper that splits a path into its directory prefix.
 */
package jp.dorravel.framework.maidengine.util;

/**
 * File path helpers.
 */
public class FilePath {

    private FilePath() {
    }

    /**
     * The directory part of a path, up to and including its last "/". "a/b/c.json" gives "a/b/",
     * and a path without "/" gives "".
     */
    public static String getDirectory(String filePath) {
        // lastIndexOf gives -1 when there is no slash, and adding 1 turns that into substring(0,
        // 0).
        return filePath.substring(0, filePath.lastIndexOf('/') + 1);
    }
}
