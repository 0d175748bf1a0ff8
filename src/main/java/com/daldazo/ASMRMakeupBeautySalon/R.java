package com.daldazo.ASMRMakeupBeautySalon;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int splash = 2131165548;
        public static int splash_icon_transparent = 2131165549;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ug_app_icon = 2131558401;
        public static int ug_app_icon_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689503;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689526;
        public static int gcm_defaultSenderId = 2131689568;
        public static int google_api_key = 2131689570;
        public static int google_app_id = 2131689571;
        public static int google_crash_reporting_api_key = 2131689572;
        public static int google_storage_bucket = 2131689573;
        public static int project_id = 2131689637;
        public static int ug_app_name = 2131689769;
    }

    public static final class style {
        private style() {}

        public static int SplashTheme = 2131755200;
    }
}
