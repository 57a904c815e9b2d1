package com.wang.ssts;

/**
 * 自动生成的资源索引。
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        public static int ic_widget_forward = 2130968586;
        public static int ic_widget_next = 2130968587;
        public static int ic_widget_pause = 2130968588;
        public static int ic_widget_play = 2130968589;
        public static int ic_widget_prev = 2130968590;
        public static int ic_widget_rewind = 2130968591;
        public static int widget_bg = 2130968681;
        public static int widget_cover_bg = 2130968683;
        public static int widget_button_bg = 2130968682;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int widget_label = 2131296377;
        public static int widget_description = 2131296376;
        public static int widget_label_large = 2131296378;
        public static int widget_label_square = 2131296379;
        public static int widget_label_wide = 2131296380;
    }

    public static final class layout {
        private layout() {}
        public static int widget_player = 2131165210;
        public static int widget_player_large = 2131165211;
        public static int widget_player_square = 2131165212;
        public static int widget_player_wide = 2131165213;
    }

    public static final class id {
        private id() {}
        public static int widget_cover = 2131034206;
        public static int widget_title = 2131034217;
        public static int widget_subtitle = 2131034214;
        public static int widget_progress = 2131034211;
        public static int widget_time = 2131034216;
        public static int widget_text = 2131034215;
        public static int widget_prev = 2131034210;
        public static int widget_rewind = 2131034212;
        public static int widget_toggle = 2131034218;
        public static int widget_forward = 2131034208;
        public static int widget_next = 2131034209;
        public static int widget_extra = 2131034207;
        public static int widget_root = 2131034213;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int player_widget_info = 2131492866;
        public static int player_widget_large_info = 2131492867;
        public static int player_widget_square_info = 2131492868;
        public static int player_widget_wide_info = 2131492869;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ssts = 2131361807;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class color {
        private color() {}
        public static int window_background = 2130837521;
        public static int widget_background = 2130837516;
        public static int widget_accent = 2130837515;
        public static int widget_text = 2130837519;
        public static int widget_text_secondary = 2130837520;
        public static int widget_cover_placeholder = 2130837517;
        public static int widget_progress_track = 2130837518;
    }
}
