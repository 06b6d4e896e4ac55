package jp.dorravel.novel.otome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public final static boolean COCOS2D_DEBUG = false;
    public static final String PACKAGE_NAME = "jp.dorravel.novel.otome";
    public static final String BUILD_TYPE = "product";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "";
}
