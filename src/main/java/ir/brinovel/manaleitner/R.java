package ir.brinovel.manaleitner;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int fatal_error_msg = 2131034112;
        public static final int ministro_needed_msg = 2131034113;
        public static final int ministro_not_found_msg = 2131034114;
        public static final int unsupported_android_version = 2131034115;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
    }

    public static final class layout {
        public static final int splash = 2130903040;
    }

    public static final class array {
        public static final int bundled_in_assets = 2130968576;
        public static final int bundled_in_lib = 2130968577;
        public static final int bundled_libs = 2130968578;
        public static final int qt_libs = 2130968579;
        public static final int qt_sources = 2130968580;
    }
}
