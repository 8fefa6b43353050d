package com.lorlalia.app;

/** Identifiants des ressources de l'application. */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int lorlalia_player_view = 0x7f0d002b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int title_activity_main = 0x7f11007c;
        public static int custom_url_scheme = 0x7f110039;
        public static int app_name = 0x7f11001e;
        public static int default_web_client_id = 0x7f11003a;
        public static int gcm_defaultSenderId = 0x7f110072;
        public static int google_api_key = 0x7f110073;
        public static int google_app_id = 0x7f110074;
        public static int google_crash_reporting_api_key = 0x7f110075;
        public static int google_storage_bucket = 0x7f110076;
        public static int package_name = 0x7f110078;
        public static int project_id = 0x7f110079;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBarLaunch = 0x7f120007;
        public static int AppTheme = 0x7f120005;
        public static int AppTheme_NoActionBar = 0x7f120006;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f0800d7;
        public static int banner = 0x7f08004f;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f140000;
        public static int file_paths = 0x7f140001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06004e;
    }
}
