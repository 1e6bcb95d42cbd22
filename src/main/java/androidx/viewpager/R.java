package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130903086;
        public static int font = 2130903370;
        public static int fontProviderAuthority = 2130903372;
        public static int fontProviderCerts = 2130903373;
        public static int fontProviderFetchStrategy = 2130903375;
        public static int fontProviderFetchTimeout = 2130903376;
        public static int fontProviderPackage = 2130903377;
        public static int fontProviderQuery = 2130903378;
        public static int fontStyle = 2130903380;
        public static int fontVariationSettings = 2130903381;
        public static int fontWeight = 2130903382;
        public static int ttcIndex = 2130903813;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034316;
        public static int notification_icon_bg_color = 2131034317;
        public static int ripple_material_light = 2131034333;
        public static int secondary_text_default_material_light = 2131034335;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099758;
        public static int compat_button_inset_vertical_material = 2131099759;
        public static int compat_button_padding_horizontal_material = 2131099760;
        public static int compat_button_padding_vertical_material = 2131099761;
        public static int compat_control_corner_material = 2131099762;
        public static int compat_notification_large_icon_max_height = 2131099763;
        public static int compat_notification_large_icon_max_width = 2131099764;
        public static int notification_action_icon_size = 2131099933;
        public static int notification_action_text_size = 2131099934;
        public static int notification_big_circle_margin = 2131099935;
        public static int notification_content_margin_start = 2131099936;
        public static int notification_large_icon_height = 2131099937;
        public static int notification_large_icon_width = 2131099938;
        public static int notification_main_column_padding_top = 2131099939;
        public static int notification_media_narrow_margin = 2131099940;
        public static int notification_right_icon_size = 2131099941;
        public static int notification_right_side_padding_top = 2131099942;
        public static int notification_small_icon_background_padding = 2131099943;
        public static int notification_small_icon_size_as_large = 2131099944;
        public static int notification_subtext_size = 2131099945;
        public static int notification_top_pad = 2131099946;
        public static int notification_top_pad_large_text = 2131099947;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131165463;
        public static int notification_bg = 2131165464;
        public static int notification_bg_low = 2131165465;
        public static int notification_bg_low_normal = 2131165466;
        public static int notification_bg_low_pressed = 2131165467;
        public static int notification_bg_normal = 2131165468;
        public static int notification_bg_normal_pressed = 2131165469;
        public static int notification_icon_background = 2131165470;
        public static int notification_template_icon_bg = 2131165472;
        public static int notification_template_icon_low_bg = 2131165473;
        public static int notification_tile_bg = 2131165474;
        public static int notify_panel_notification_icon_bg = 2131165476;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131230776;
        public static int action_divider = 2131230778;
        public static int action_image = 2131230779;
        public static int action_text = 2131230786;
        public static int actions = 2131230787;
        public static int async = 2131230828;
        public static int blocking = 2131230843;
        public static int chronometer = 2131230877;
        public static int forever = 2131230965;
        public static int icon = 2131231026;
        public static int icon_group = 2131231027;
        public static int info = 2131231038;
        public static int italic = 2131231044;
        public static int line1 = 2131231055;
        public static int line3 = 2131231056;
        public static int normal = 2131231097;
        public static int notification_background = 2131231099;
        public static int notification_main_column = 2131231100;
        public static int notification_main_column_container = 2131231101;
        public static int right_icon = 2131231145;
        public static int right_side = 2131231146;
        public static int tag_transition_group = 2131231230;
        public static int tag_unhandled_key_event_manager = 2131231231;
        public static int tag_unhandled_key_listeners = 2131231232;
        public static int text = 2131231236;
        public static int text2 = 2131231237;
        public static int time = 2131231248;
        public static int title = 2131231249;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296276;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131427437;
        public static int notification_action_tombstone = 2131427438;
        public static int notification_template_custom_big = 2131427445;
        public static int notification_template_icon_group = 2131427446;
        public static int notification_template_part_chronometer = 2131427450;
        public static int notification_template_part_time = 2131427451;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131689704;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131755312;
        public static int TextAppearance_Compat_Notification_Info = 2131755313;
        public static int TextAppearance_Compat_Notification_Line2 = 2131755315;
        public static int TextAppearance_Compat_Notification_Time = 2131755318;
        public static int TextAppearance_Compat_Notification_Title = 2131755320;
        public static int Widget_Compat_NotificationActionContainer = 2131755499;
        public static int Widget_Compat_NotificationActionText = 2131755500;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903086, 2130903439 };
        public static int[] FontFamily =
                {
                        2130903372,
                        2130903373,
                        2130903374,
                        2130903375,
                        2130903376,
                        2130903377,
                        2130903378,
                        2130903379
                };
        public static int[] FontFamilyFont =
                {
                        16844082,
                        16844083,
                        16844095,
                        16844143,
                        16844144,
                        2130903370,
                        2130903380,
                        2130903381,
                        2130903382,
                        2130903813
                };
        public static int[] GradientColor =
                {
                        16843165,
                        16843166,
                        16843169,
                        16843170,
                        16843171,
                        16843172,
                        16843265,
                        16843275,
                        16844048,
                        16844049,
                        16844050,
                        16844051
                };
        public static int[] GradientColorItem = { 16843173, 16844052 };

        private styleable() {}
    }
}
