package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130771974;
        public static int font = 2130771995;
        public static int fontProviderAuthority = 2130771996;
        public static int fontProviderCerts = 2130771997;
        public static int fontProviderFetchStrategy = 2130771999;
        public static int fontProviderFetchTimeout = 2130772000;
        public static int fontProviderPackage = 2130772001;
        public static int fontProviderQuery = 2130772002;
        public static int fontStyle = 2130772004;
        public static int fontVariationSettings = 2130772005;
        public static int fontWeight = 2130772006;
        public static int ttcIndex = 2130772048;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2130903064;
        public static int notification_icon_bg_color = 2130903065;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2130968578;
        public static int compat_button_inset_vertical_material = 2130968579;
        public static int compat_button_padding_horizontal_material = 2130968580;
        public static int compat_button_padding_vertical_material = 2130968581;
        public static int compat_control_corner_material = 2130968582;
        public static int compat_notification_large_icon_max_height = 2130968583;
        public static int compat_notification_large_icon_max_width = 2130968584;
        public static int notification_action_icon_size = 2130968585;
        public static int notification_action_text_size = 2130968586;
        public static int notification_big_circle_margin = 2130968587;
        public static int notification_content_margin_start = 2130968588;
        public static int notification_large_icon_height = 2130968589;
        public static int notification_large_icon_width = 2130968590;
        public static int notification_main_column_padding_top = 2130968591;
        public static int notification_media_narrow_margin = 2130968592;
        public static int notification_right_icon_size = 2130968593;
        public static int notification_right_side_padding_top = 2130968594;
        public static int notification_small_icon_background_padding = 2130968595;
        public static int notification_small_icon_size_as_large = 2130968596;
        public static int notification_subtext_size = 2130968597;
        public static int notification_top_pad = 2130968598;
        public static int notification_top_pad_large_text = 2130968599;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131034190;
        public static int notification_bg = 2131034191;
        public static int notification_bg_low = 2131034192;
        public static int notification_bg_low_normal = 2131034193;
        public static int notification_bg_low_pressed = 2131034194;
        public static int notification_bg_normal = 2131034195;
        public static int notification_bg_normal_pressed = 2131034196;
        public static int notification_icon_background = 2131034197;
        public static int notification_template_icon_bg = 2131034199;
        public static int notification_template_icon_low_bg = 2131034200;
        public static int notification_tile_bg = 2131034201;
        public static int notify_panel_notification_icon_bg = 2131034202;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131099681;
        public static int action_divider = 2131099682;
        public static int action_image = 2131099683;
        public static int action_text = 2131099684;
        public static int actions = 2131099685;
        public static int async = 2131099695;
        public static int blocking = 2131099698;
        public static int chronometer = 2131099705;
        public static int forever = 2131099715;
        public static int icon = 2131099723;
        public static int icon_group = 2131099724;
        public static int info = 2131099726;
        public static int italic = 2131099729;
        public static int line1 = 2131099733;
        public static int line3 = 2131099734;
        public static int normal = 2131099740;
        public static int notification_background = 2131099741;
        public static int notification_main_column = 2131099742;
        public static int notification_main_column_container = 2131099743;
        public static int right_icon = 2131099752;
        public static int right_side = 2131099753;
        public static int tag_transition_group = 2131099773;
        public static int tag_unhandled_key_event_manager = 2131099774;
        public static int tag_unhandled_key_listeners = 2131099775;
        public static int text = 2131099777;
        public static int text2 = 2131099778;
        public static int time = 2131099779;
        public static int title = 2131099780;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131165187;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131230728;
        public static int notification_action_tombstone = 2131230729;
        public static int notification_template_custom_big = 2131230730;
        public static int notification_template_icon_group = 2131230731;
        public static int notification_template_part_chronometer = 2131230732;
        public static int notification_template_part_time = 2131230733;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131361930;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131427339;
        public static int TextAppearance_Compat_Notification_Info = 2131427340;
        public static int TextAppearance_Compat_Notification_Line2 = 2131427341;
        public static int TextAppearance_Compat_Notification_Time = 2131427342;
        public static int TextAppearance_Compat_Notification_Title = 2131427343;
        public static int Widget_Compat_NotificationActionContainer = 2131427350;
        public static int Widget_Compat_NotificationActionText = 2131427351;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130771974, 2130772012};
        public static int[] FontFamily = {2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130771995, 2130772004, 2130772005, 2130772006, 2130772048};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
