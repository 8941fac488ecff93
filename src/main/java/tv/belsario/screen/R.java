package tv.belsario.screen;

/**
 * Class to reference the resource IDs of the project
 */
public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968735;
        public static final int fontProviderAuthority = 2130968737;
        public static final int fontProviderCerts = 2130968738;
        public static final int fontProviderFetchStrategy = 2130968739;
        public static final int fontProviderFetchTimeout = 2130968740;
        public static final int fontProviderPackage = 2130968741;
        public static final int fontProviderQuery = 2130968742;
        public static final int fontStyle = 2130968744;
        public static final int fontWeight = 2130968746;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099734;
        public static final int notification_icon_bg_color = 2131099735;
        public static final int notification_material_background_media_default_color = 2131099736;
        public static final int primary_text_default_material_dark = 2131099742;
        public static final int ripple_material_light = 2131099747;
        public static final int secondary_text_default_material_dark = 2131099748;
        public static final int secondary_text_default_material_light = 2131099749;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165266;
        public static final int compat_button_inset_vertical_material = 2131165267;
        public static final int compat_button_padding_horizontal_material = 2131165268;
        public static final int compat_button_padding_vertical_material = 2131165269;
        public static final int compat_control_corner_material = 2131165270;
        public static final int notification_action_icon_size = 2131165323;
        public static final int notification_action_text_size = 2131165324;
        public static final int notification_big_circle_margin = 2131165325;
        public static final int notification_content_margin_start = 2131165326;
        public static final int notification_large_icon_height = 2131165327;
        public static final int notification_large_icon_width = 2131165328;
        public static final int notification_main_column_padding_top = 2131165329;
        public static final int notification_media_narrow_margin = 2131165330;
        public static final int notification_right_icon_size = 2131165331;
        public static final int notification_right_side_padding_top = 2131165332;
        public static final int notification_small_icon_background_padding = 2131165333;
        public static final int notification_small_icon_size_as_large = 2131165334;
        public static final int notification_subtext_size = 2131165335;
        public static final int notification_top_pad = 2131165336;
        public static final int notification_top_pad_large_text = 2131165337;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230908;
        public static final int notification_bg = 2131230909;
        public static final int notification_bg_low = 2131230910;
        public static final int notification_bg_low_normal = 2131230911;
        public static final int notification_bg_low_pressed = 2131230912;
        public static final int notification_bg_normal = 2131230913;
        public static final int notification_bg_normal_pressed = 2131230914;
        public static final int notification_icon_background = 2131230915;
        public static final int notification_template_icon_bg = 2131230916;
        public static final int notification_template_icon_low_bg = 2131230917;
        public static final int notification_tile_bg = 2131230918;
        public static final int notify_panel_notification_icon_bg = 2131230919;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 2131361840;
        public static final int action_container = 2131361848;
        public static final int action_divider = 2131361850;
        public static final int action_image = 2131361851;
        public static final int action_text = 2131361857;
        public static final int actions = 2131361858;
        public static final int async = 2131361866;
        public static final int blocking = 2131361873;
        public static final int cancel_action = 2131361876;
        public static final int chronometer = 2131361884;
        public static final int end_padder = 2131361897;
        public static final int forever = 2131361960;
        public static final int icon = 2131361966;
        public static final int icon_group = 2131361967;
        public static final int info = 2131361971;
        public static final int italic = 2131361972;
        public static final int line1 = 2131361980;
        public static final int line3 = 2131361981;
        public static final int media_actions = 2131361984;
        public static final int normal = 2131361991;
        public static final int notification_background = 2131361992;
        public static final int notification_main_column = 2131361993;
        public static final int notification_main_column_container = 2131361994;
        public static final int right_icon = 2131362009;
        public static final int right_side = 2131362010;
        public static final int status_bar_latest_event_content = 2131362047;
        public static final int tag_transition_group = 2131362061;
        public static final int text = 2131362065;
        public static final int text2 = 2131362066;
        public static final int time = 2131362070;
        public static final int title = 2131362071;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131427330;
        public static final int status_bar_notification_info_maxnum = 2131427337;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558443;
        public static final int notification_action_tombstone = 2131558444;
        public static final int notification_media_action = 2131558445;
        public static final int notification_media_cancel_action = 2131558446;
        public static final int notification_template_big_media = 2131558447;
        public static final int notification_template_big_media_custom = 2131558448;
        public static final int notification_template_big_media_narrow = 2131558449;
        public static final int notification_template_big_media_narrow_custom = 2131558450;
        public static final int notification_template_custom_big = 2131558451;
        public static final int notification_template_icon_group = 2131558452;
        public static final int notification_template_lines_media = 2131558453;
        public static final int notification_template_media = 2131558454;
        public static final int notification_template_media_custom = 2131558455;
        public static final int notification_template_part_chronometer = 2131558456;
        public static final int notification_template_part_time = 2131558457;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886261;
        public static final int vzb_app_name = 2131886267;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131951894;
        public static final int TextAppearance_Compat_Notification_Info = 2131951895;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131951896;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131951897;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131951898;
        public static final int TextAppearance_Compat_Notification_Media = 2131951899;
        public static final int TextAppearance_Compat_Notification_Time = 2131951900;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131951901;
        public static final int TextAppearance_Compat_Notification_Title = 2131951902;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131951903;
        public static final int Widget_Compat_NotificationActionContainer = 2131952027;
        public static final int Widget_Compat_NotificationActionText = 2131952028;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamily = {2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968735, 2130968744, 2130968745, 2130968746, 2130968941};

        private styleable() {
        }
    }
}
