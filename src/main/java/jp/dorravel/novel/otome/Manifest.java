/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.dorravel.novel.otome;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.dorravel.novel.otome.permission.C2D_MESSAGE";
    }
}
