package com.cydenia.utils;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int banner = 2131165270;
        public static final int corona_statusbar_icon_default = 2131165298;
        public static final int ic_maps_indicator_current_position = 2131165333;
        public static final int ic_maps_indicator_current_position_anim1 = 2131165334;
        public static final int ic_maps_indicator_current_position_anim2 = 2131165335;
        public static final int ic_maps_indicator_current_position_anim3 = 2131165336;
        public static final int ic_menu_camera = 2131165337;
        public static final int ic_menu_refresh = 2131165338;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int corona_asset_widget_theme_android = 2131558402;
        public static final int corona_asset_widget_theme_android_2x = 2131558403;
        public static final int corona_asset_widget_theme_android_holo_dark = 2131558404;
        public static final int corona_asset_widget_theme_android_holo_dark_2x = 2131558405;
        public static final int corona_asset_widget_theme_android_holo_dark_4x = 2131558406;
        public static final int corona_asset_widget_theme_android_holo_light = 2131558407;
        public static final int corona_asset_widget_theme_android_holo_light_2x = 2131558408;
        public static final int corona_asset_widget_theme_android_holo_light_4x = 2131558409;
        public static final int corona_asset_widget_theme_ios = 2131558410;
        public static final int corona_asset_widget_theme_ios7 = 2131558411;
        public static final int corona_asset_widget_theme_ios7_2x = 2131558412;
        public static final int corona_asset_widget_theme_ios7_4x = 2131558413;
        public static final int corona_asset_widget_theme_ios_2x = 2131558414;
        public static final int corona_asset_widget_theme_onoff_mask = 2131558415;
        public static final int corona_asset_widget_theme_onoff_mask_android_holo = 2131558416;
        public static final int corona_asset_widget_theme_pickerwheel_mask = 2131558417;
        public static final int corona_map_view2 = 2131558418;

        private raw() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131820546;
        public static final int network_security_config = 2131820548;

        private xml() {
        }
    }
}
