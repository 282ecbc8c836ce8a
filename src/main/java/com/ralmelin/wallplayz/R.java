package com.ralmelin.wallplayz;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2130903044;
        public static int purple_200 = 2130903066;
        public static int purple_500 = 2130903067;
        public static int purple_700 = 2130903068;
        public static int teal_200 = 2130903069;
        public static int teal_700 = 2130903070;
        public static int white = 2130903073;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034185;
        public static int ic_launcher_foreground = 2131034186;
        public static int ic_launcher_monochrome = 2131034187;
        public static int thumb_clock = 2131034205;
        public static int thumb_dots = 2131034206;
        public static int thumb_fluid = 2131034207;
        public static int thumb_magic = 2131034208;
        public static int thumb_matrix = 2131034209;
        public static int thumb_neon = 2131034210;
        public static int thumb_silk = 2131034211;
        public static int thumb_star = 2131034212;
        public static int thumb_tictactoe = 2131034213;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_banner_id = 2131361792;
        public static int app_name = 2131361796;
        public static int wp_desc_clock = 2131361937;
        public static int wp_desc_dots = 2131361938;
        public static int wp_desc_fluid = 2131361939;
        public static int wp_desc_magic = 2131361940;
        public static int wp_desc_matrix = 2131361941;
        public static int wp_desc_neon = 2131361942;
        public static int wp_desc_silk = 2131361943;
        public static int wp_desc_star = 2131361944;
        public static int wp_desc_tictactoe = 2131361945;
        public static int wp_label_clock = 2131361946;
        public static int wp_label_dots = 2131361947;
        public static int wp_label_fluid = 2131361948;
        public static int wp_label_magic = 2131361949;
        public static int wp_label_matrix = 2131361950;
        public static int wp_label_neon = 2131361951;
        public static int wp_label_silk = 2131361952;
        public static int wp_label_star = 2131361953;
        public static int wp_label_tictactoe = 2131361954;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WallPlayz = 2131427349;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int wallpaper_clock = 2131558403;
        public static int wallpaper_dots = 2131558404;
        public static int wallpaper_fluid = 2131558405;
        public static int wallpaper_magic = 2131558406;
        public static int wallpaper_matrix = 2131558407;
        public static int wallpaper_neon = 2131558408;
        public static int wallpaper_silk = 2131558409;
        public static int wallpaper_star = 2131558410;
        public static int wallpaper_tictactoe = 2131558411;

        private xml() {
        }
    }
}
