package io.github.miterel.pvzportable;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.miterel.pvzportable.shenren";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2026102801;
    public static final String VERSION_NAME = "2026.10.28-play-notice";
    public static final String BUNDLED_RESOURCE_SHA256 = "a8b4568a96ad99dec268a93c1c68635abe8961be9cb6e870375c7ce5de0f3214";
}
