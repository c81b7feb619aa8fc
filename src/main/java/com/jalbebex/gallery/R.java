package com.jalbebex.gallery;

public final class R {
    private R() {}

    public static final class anim {
        public static int pulse_animation = 2130772011;

        private anim() {}
    }

    public static final class attr {
        public static int leftThumbDrawable = 2130968771;
        public static int leftThumbIndex = 2130968772;
        public static int lineColor = 2130968773;
        public static int lineHeight = 2130968774;
        public static int maskColor = 2130968793;
        public static int rightThumbDrawable = 2130968847;
        public static int rightThumbIndex = 2130968848;
        public static int thumbWidth = 2130968929;
        public static int tickCount = 2130968930;

        private attr() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int category_count_text = 2131099691;
        public static int category_normal_text = 2131099692;
        public static int category_selected_text = 2131099693;
        public static int gray = 2131099711;
        public static int light_gray = 2131099729;
        public static int white = 2131099782;

        private color() {}
    }

    public static final class drawable {
        public static int bg_album_category_item = 2131230802;
        public static int bg_album_cover_placeholder = 2131230803;
        public static int bg_btn_add = 2131230804;
        public static int bg_circle_button = 2131230805;
        public static int bg_crop_btn = 2131230806;
        public static int bg_default_album = 2131230807;
        public static int bg_month_bubble = 2131230808;
        public static int bg_month_bubble_clean = 2131230809;
        public static int bg_month_bubble_modern = 2131230810;
        public static int bg_month_bubble_with_arrow = 2131230811;
        public static int bg_selected_image = 2131230812;
        public static int bg_selected_video = 2131230813;
        public static int bg_selection_label = 2131230814;
        public static int bg_tab_selected = 2131230815;
        public static int bg_unselected_circle = 2131230816;
        public static int btn_back_selector = 2131230817;
        public static int btn_confirm_background = 2131230822;
        public static int btn_confirm_selector = 2131230823;
        public static int circular_progress_animated = 2131230828;
        public static int circular_progress_background = 2131230829;
        public static int circular_progress_glow = 2131230830;
        public static int circular_progress_modern = 2131230831;
        public static int circular_progress_progress = 2131230832;
        public static int gallery_placeholder = 2131230924;
        public static int gradient_bottom = 2131230925;
        public static int grid_divider = 2131230926;
        public static int ic_arrow_down = 2131230927;
        public static int ic_arrow_right = 2131230928;
        public static int ic_back = 2131230929;
        public static int ic_camera = 2131230930;
        public static int ic_check = 2131230931;
        public static int ic_close = 2131230932;
        public static int ic_empty_material = 2131230933;
        public static int ic_folder = 2131230934;
        public static int ic_pause = 2131230935;
        public static int ic_play = 2131230936;
        public static int ic_zoom = 2131230937;
        public static int progress_bar_background = 2131230964;
        public static int progress_bar_progress = 2131230965;
        public static int progress_container_adaptive = 2131230966;
        public static int progress_container_background = 2131230967;
        public static int progress_container_glass = 2131230968;
        public static int progress_container_gradient = 2131230969;
        public static int progress_container_modern = 2131230970;
        public static int progress_container_shadow = 2131230971;
        public static int scale = 2131230973;
        public static int scroll_bar = 2131230974;
        public static int thumb_drawable = 2131231079;
        public static int timeline_background = 2131231080;

        private drawable() {}
    }

    public static final class id {
        public static int btn_back = 2131296344;
        public static int btn_camera = 2131296345;
        public static int btn_cancel = 2131296346;
        public static int btn_close = 2131296348;
        public static int btn_confirm = 2131296349;
        public static int btn_crop = 2131296350;
        public static int btn_play_pause = 2131296354;
        public static int camera_icon = 2131296360;
        public static int category_container = 2131296363;
        public static int category_list = 2131296364;
        public static int cropbar_recycler = 2131296387;
        public static int duration = 2131296435;
        public static int duration_text = 2131296438;
        public static int empty_state_container = 2131296440;
        public static int empty_state_icon = 2131296441;
        public static int empty_state_text = 2131296442;
        public static int fragment_container = 2131296459;
        public static int image = 2131296480;
        public static int indicator_all = 2131296486;
        public static int indicator_live = 2131296487;
        public static int indicator_photo = 2131296488;
        public static int indicator_video = 2131296489;
        public static int instruction_text = 2131296491;
        public static int iv_album_cover = 2131296497;
        public static int iv_category_arrow = 2131296499;
        public static int iv_category_cover = 2131296500;
        public static int iv_selected_indicator = 2131296508;
        public static int loading_progress = 2131296527;
        public static int media_duration = 2131296531;
        public static int media_image = 2131296532;
        public static int order = 2131296551;
        public static int photo_view = 2131296558;
        public static int player_container = 2131296561;
        public static int player_view = 2131296563;
        public static int preview_icon = 2131296566;
        public static int progress_bar = 2131296570;
        public static int progress_container = 2131296572;
        public static int progress_text = 2131296574;
        public static int recycler_view = 2131296580;
        public static int select_dot = 2131296606;
        public static int selected_indicator = 2131296609;
        public static int selected_overlay = 2131296610;
        public static int selection_label = 2131296611;
        public static int surface_container = 2131296652;
        public static int tab_all = 2131296662;
        public static int tab_live = 2131296663;
        public static int tab_photo = 2131296664;
        public static int tab_video = 2131296665;
        public static int thumbnail_image = 2131296688;
        public static int timeline_container = 2131296690;
        public static int timeline_recycler = 2131296691;
        public static int timeline_section = 2131296692;
        public static int title_text = 2131296696;
        public static int toolbar = 2131296697;
        public static int top_bar = 2131296700;
        public static int tv_album_name = 2131296708;
        public static int tv_category_count = 2131296711;
        public static int tv_category_name = 2131296712;
        public static int tv_category_title = 2131296713;
        public static int tv_media_count = 2131296723;
        public static int tv_selected_duration = 2131296731;
        public static int video_control_bottom = 2131296738;
        public static int video_crop_view = 2131296739;
        public static int video_name = 2131296741;
        public static int video_preview_container = 2131296742;
        public static int video_progress = 2131296743;
        public static int video_time_display = 2131296744;
        public static int video_timeline_layout = 2131296745;
        public static int view_pager = 2131296747;

        private id() {}
    }

    public static final class layout {
        public static int activity_fragment_container = 2131492892;
        public static int activity_multi_preview = 2131492893;
        public static int activity_template_gallery = 2131492894;
        public static int activity_template_video_crop = 2131492895;
        public static int activity_video_crop = 2131492896;
        public static int activity_video_crop_normal = 2131492897;
        public static int crop_bar_view = 2131492901;
        public static int empty_control_video = 2131492939;
        public static int fragment_image_preview = 2131492940;
        public static int fragment_video_preview = 2131492941;
        public static int item_album_category = 2131492952;
        public static int item_album_category_tab = 2131492953;
        public static int item_camera = 2131492954;
        public static int item_category = 2131492955;
        public static int item_media_grid = 2131492956;
        public static int item_template_media = 2131492957;
        public static int item_thumbnail = 2131492958;
        public static int normal_video_timeline_view = 2131492960;

        private layout() {}
    }

    public static final class string {
        public static int gallery_btn_add = 2131755330;
        public static int gallery_btn_back = 2131755331;
        public static int gallery_btn_crop = 2131755332;
        public static int gallery_camera_not_implemented = 2131755333;
        public static int gallery_permission_denied = 2131755334;
        public static int gallery_select_max = 2131755335;
        public static int gallery_tab_all = 2131755336;
        public static int gallery_tab_photo = 2131755337;
        public static int gallery_tab_video = 2131755338;
        public static int gallery_toast_crop_developing = 2131755339;
        public static int video_crop_btn_cancel = 2131755538;
        public static int video_crop_btn_confirm = 2131755539;
        public static int video_crop_btn_crop = 2131755540;
        public static int video_crop_duration = 2131755541;
        public static int video_crop_error_no_video = 2131755542;
        public static int video_crop_error_too_short = 2131755543;
        public static int video_crop_failed = 2131755544;
        public static int video_crop_instruction = 2131755545;
        public static int video_crop_output_file_error = 2131755546;
        public static int video_crop_processing = 2131755547;
        public static int video_crop_success = 2131755548;

        private string() {}
    }

    public static final class styleable {
        public static int RangeSlider_leftThumbDrawable;
        public static int RangeSlider_leftThumbIndex = 1;
        public static int RangeSlider_lineColor = 2;
        public static int RangeSlider_lineHeight = 3;
        public static int RangeSlider_maskColor = 4;
        public static int RangeSlider_rightThumbDrawable = 5;
        public static int RangeSlider_rightThumbIndex = 6;
        public static int RangeSlider_thumbWidth = 7;
        public static int RangeSlider_tickCount = 8;
        public static int[] RangeSlider = {2130968771, 2130968772, 2130968773, 2130968774, 2130968793, 2130968847, 2130968848, 2130968929, 2130968930};

        private styleable() {}
    }
}
