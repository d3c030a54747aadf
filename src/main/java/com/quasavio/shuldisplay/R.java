package com.quasavio.shuldisplay;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int router_title = 0x7f04000a;
        public static int router_eyebrow = 0x7f040008;
        public static int router_explanation = 0x7f040007;
        public static int mode_automatic = 0x7f040002;
        public static int mode_device = 0x7f040003;
        public static int mode_mirror = 0x7f040004;
        public static int no_secondary_display = 0x7f040005;
        public static int open_move_board = 0x7f040006;
        public static int router_hint = 0x7f040009;
        public static int target_this_device = 0x7f04000b;
        public static int display_fallback_error = 0x7f040001;
        private string() {}
    }

    public static final class plurals {
        public static int secondary_displays_detected = 0x7f030000;
        private plurals() {}
    }

    public static final class color {
        public static int shul_display_green = 0x7f010000;
        public static int shul_display_saffron = 0x7f010001;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        private drawable() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_ShulDisplay = 0x7f050000;
        private style() {}
    }
}
