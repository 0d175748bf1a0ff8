package com.ey.sdk.ad.admob;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ad_action_blue = 2131165280;
        public static int ad_close = 2131165281;
        public static int ad_logo_white = 2131165282;
        public static int corner_float_layout = 2131165362;
        public static int custom_ratingbar = 2131165363;
        public static int default_icon = 2131165364;
        public static int half_ad_bg = 2131165367;
        public static int ic_star_empty = 2131165377;
        public static int ic_star_full = 2131165378;
        public static int ic_star_half = 2131165379;
        public static int time_count_down = 2131165550;

        private drawable() {}
    }

    public static final class id {
        public static int ad_native_dis_time = 2131230790;
        public static int icon_body_con = 2131230923;
        public static int native_ad_action = 2131231149;
        public static int native_ad_body = 2131231150;
        public static int native_ad_close = 2131231151;
        public static int native_ad_close_left = 2131231152;
        public static int native_ad_container = 2131231153;
        public static int native_ad_icon = 2131231154;
        public static int native_ad_logo = 2131231155;
        public static int native_ad_media = 2131231156;
        public static int native_ad_rating = 2131231157;
        public static int native_ad_title = 2131231158;
        public static int native_ad_top_view = 2131231159;
        public static int native_ad_view = 2131231160;
        public static int native_body_con = 2131231163;
        public static int native_dis_time = 2131231166;
        public static int native_media_con = 2131231167;

        private id() {}
    }

    public static final class layout {
        public static int native_ad_inside = 2131427430;
        public static int native_ad_standard = 2131427431;
        public static int native_ad_standard_new = 2131427432;
        public static int native_ad_top = 2131427433;

        private layout() {}
    }
}
