package com.weltera.bankon;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.popinmobile.PopIn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pop";
    public static final int VERSION_CODE = 448;
    public static final String VERSION_NAME = "1.1.383";

    public static final String COMPANY_CODE = "POP";
    public static final String PSPDF_LICENSE_KEY = "";
    public static final boolean WEBVIEW_FOOTER = false;
    public static final boolean HANGINGUP_PAGE = false;
    public static final boolean PRE_VIDEO_LOGIN = false;
}
