package kr.velvevia.mobileagent;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f020004;
        public static int tori_aurora_blue = 0x7f020007;
        public static int tori_aurora_cyan = 0x7f020008;
        public static int tori_aurora_mint = 0x7f020009;
        public static int tori_aurora_pink = 0x7f02000a;
        public static int tori_aurora_purple = 0x7f02000b;
        public static int tori_background = 0x7f02000c;
        public static int tori_dim = 0x7f02000d;
        public static int tori_error = 0x7f02000e;
        public static int tori_error_container = 0x7f02000f;
        public static int tori_on_error_container = 0x7f020010;
        public static int tori_on_primary = 0x7f020011;
        public static int tori_outline = 0x7f020012;
        public static int tori_outline_variant = 0x7f020013;
        public static int tori_overlay_background = 0x7f020014;
        public static int tori_overlay_text = 0x7f020015;
        public static int tori_primary = 0x7f020016;
        public static int tori_primary_container = 0x7f020017;
        public static int tori_secondary = 0x7f020018;
        public static int tori_secondary_container = 0x7f020019;
        public static int tori_sheet_scrim = 0x7f02001a;
        public static int tori_surface = 0x7f02001b;
        public static int tori_tertiary = 0x7f02001c;
        public static int tori_tertiary_container = 0x7f02001d;
        public static int tori_text = 0x7f02001e;
        public static int tori_text_muted = 0x7f02001f;
        public static int tori_touch_clear = 0x7f020020;
        public static int tori_touch_core = 0x7f020021;
        public static int tori_touch_inner = 0x7f020022;
        public static int tori_touch_mid = 0x7f020023;
        public static int tori_touch_outer = 0x7f020024;

        private color() {}
    }

    public static final class drawable {
        public static int acorn = 0x7f040000;
        public static int acorn_icon = 0x7f040001;
        public static int acorn_icon_monochrome = 0x7f040002;
        public static int acorn_monochrome = 0x7f040003;
        public static int acorn_pixel = 0x7f040004;
        public static int ic_acorn = 0x7f040005;
        public static int ic_back = 0x7f040006;
        public static int ic_chevron = 0x7f04000d;
        public static int ic_clear = 0x7f04000e;
        public static int ic_close = 0x7f04000f;
        public static int ic_collapse = 0x7f040010;
        public static int ic_copy = 0x7f040011;
        public static int ic_edit = 0x7f040012;
        public static int ic_expand = 0x7f040013;
        public static int ic_expand_less = 0x7f040014;
        public static int ic_expand_more = 0x7f040015;
        public static int ic_history = 0x7f040016;
        public static int ic_mic = 0x7f040017;
        public static int ic_play = 0x7f040018;
        public static int ic_settings = 0x7f040019;
        public static int squirrel = 0x7f040027;
        public static int squirrel_frames = 0x7f040028;
        public static int squirrel_icon = 0x7f040029;
        public static int squirrel_pixel = 0x7f04002a;

        private drawable() {}
    }

    public static final class id {
        public static int goal = 0x7f05003d;
        public static int history = 0x7f050041;
        public static int run = 0x7f050057;
        public static int save_settings = 0x7f050058;
        public static int server = 0x7f050059;
        public static int settings = 0x7f05005a;
        public static int stop_slider = 0x7f05005b;
        public static int token = 0x7f050070;
        public static int voice = 0x7f050077;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int tori_animation = 0x7f090000;

        private raw() {}
    }

    public static final class string {
        public static int accessibility_description = 0x7f0a0000;

        private string() {}
    }

    public static final class style {
        public static int ToriRequestTheme = 0x7f0b0009;

        private style() {}
    }

    public static final class xml {
        public static int accessibility = 0x7f0d0000;

        private xml() {}
    }
}
