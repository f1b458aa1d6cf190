package com.galvotor.common.tough;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ArcColor = 2130968576;
        public static final int ArcLevel = 2130968577;
        public static final int TBRippleBackground = 2130968578;
        public static final int TBRippleColor = 2130968579;
        public static final int TBRippleCornerRadius = 2130968580;
        public static final int angle = 2130968623;
        public static final int auto_start = 2130968634;
        public static final int base_alpha = 2130968652;
        public static final int dropoff = 2130968825;
        public static final int duration = 2130968826;
        public static final int fixed_height = 2130968873;
        public static final int fixed_width = 2130968874;
        public static final int intensity = 2130968919;
        public static final int relative_height = 2130969145;
        public static final int relative_width = 2130969146;
        public static final int repeat_count = 2130969147;
        public static final int repeat_delay = 2130969148;
        public static final int repeat_mode = 2130969149;
        public static final int shape = 2130969161;
        public static final int tilt = 2130969276;

        private attr() {
        }
    }

    public static final class color {
        public static final int big_hb_process_bg_color = 2131099689;
        public static final int dl_is_bg_color = 2131099757;
        public static final int dl_vd_btn_color = 2131099758;
        public static final int dl_vd_title_color = 2131099759;
        public static final int exit_text_color_white = 2131099766;
        public static final int exit_translucent_bg = 2131099767;
        public static final int fi_offer_wall2_bg_color = 2131099768;
        public static final int fi_pool_loading_des_text_color = 2131099769;
        public static final int fi_pool_loading_mask_color = 2131099770;
        public static final int hb_bg_color = 2131099774;
        public static final int interstitial_content_translucent_bg = 2131099777;
        public static final int interstitial_port_screen_bg = 2131099778;
        public static final int interstitial_text_color_black = 2131099779;
        public static final int interstitial_text_color_grey = 2131099780;
        public static final int interstitial_text_color_white = 2131099781;
        public static final int interstitial_translucent_bg = 2131099782;
        public static final int translucent = 2131099916;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cash_item_margin = 2131165269;
        public static final int dl_is_bg_padding_left_right = 2131165334;
        public static final int dl_is_bg_padding_top_bottom = 2131165335;
        public static final int dl_is_btn_close_margin_right = 2131165336;
        public static final int dl_is_btn_close_width = 2131165337;
        public static final int dl_is_btn_height = 2131165338;
        public static final int dl_is_btn_margin_bottom = 2131165339;
        public static final int dl_is_btn_width = 2131165340;
        public static final int dl_vd_btn_padding_bottom = 2131165341;
        public static final int dl_vd_btn_padding_left = 2131165342;
        public static final int dl_vd_btn_padding_right = 2131165343;
        public static final int dl_vd_btn_padding_top = 2131165344;
        public static final int dl_vd_btn_size = 2131165345;
        public static final int dl_vd_linear_padding_left = 2131165346;
        public static final int dl_vd_linear_padding_right = 2131165347;
        public static final int dl_vd_parent_height = 2131165348;
        public static final int dl_vd_parent_padding_top = 2131165349;
        public static final int dl_vd_parent_width = 2131165350;
        public static final int dl_vd_sf_margin_left = 2131165351;
        public static final int dl_vd_title_size = 2131165352;
        public static final int dl_vd_width = 2131165353;
        public static final int exit_btn_height = 2131165354;
        public static final int exit_btn_width = 2131165355;
        public static final int exit_close_size = 2131165356;
        public static final int exit_image_width = 2131165357;
        public static final int exit_layout_margin = 2131165358;
        public static final int exit_more_game_btn_width = 2131165359;
        public static final int exit_text_size_btn = 2131165360;
        public static final int exit_title_text_size = 2131165361;
        public static final int fi_zc_loading_des_text_size = 2131165365;
        public static final int hb_bg_height = 2131165366;
        public static final int hb_bg_margin = 2131165367;
        public static final int hb_bg_margin_top = 2131165368;
        public static final int hb_bg_width = 2131165369;
        public static final int hb_close_margin_top = 2131165370;
        public static final int hb_close_size = 2131165371;
        public static final int hb_native_height = 2131165372;
        public static final int hb_open_margin_top = 2131165373;
        public static final int hb_open_size = 2131165374;
        public static final int interstitial_action_height_big = 2131165382;
        public static final int interstitial_action_height_normal = 2131165383;
        public static final int interstitial_close_size = 2131165384;
        public static final int interstitial_land_media_content_height = 2131165385;
        public static final int interstitial_normal_card_x_line_length = 2131165386;
        public static final int interstitial_normal_land_card_btn_margin = 2131165387;
        public static final int interstitial_normal_land_card_btn_max_width = 2131165388;
        public static final int interstitial_normal_land_card_content_height = 2131165389;
        public static final int interstitial_normal_land_card_land_margin = 2131165390;
        public static final int interstitial_normal_land_card_land_margin_negative = 2131165391;
        public static final int interstitial_normal_land_card_min_width = 2131165392;
        public static final int interstitial_normal_land_card_port_margin = 2131165393;
        public static final int interstitial_normal_land_card_x_line_margin_top = 2131165394;
        public static final int interstitial_normal_land_card_x_margin_top = 2131165395;
        public static final int interstitial_normal_port_card_content_margin = 2131165396;
        public static final int interstitial_normal_port_card_icon_size = 2131165397;
        public static final int interstitial_normal_port_card_margin = 2131165398;
        public static final int interstitial_normal_port_card_padding = 2131165399;
        public static final int interstitial_normal_port_card_x_line_margin_end = 2131165400;
        public static final int interstitial_normal_port_card_x_margin_end = 2131165401;
        public static final int interstitial_screen_land_btn_max_width = 2131165402;
        public static final int interstitial_screen_land_btn_padding = 2131165403;
        public static final int interstitial_screen_land_close_margin = 2131165404;
        public static final int interstitial_screen_land_content_height = 2131165405;
        public static final int interstitial_screen_land_content_padding = 2131165406;
        public static final int interstitial_screen_land_icon_margin = 2131165407;
        public static final int interstitial_screen_land_icon_size = 2131165408;
        public static final int interstitial_screen_port_content_margin = 2131165409;
        public static final int interstitial_screen_port_icon_size = 2131165410;
        public static final int interstitial_screen_port_star_margin = 2131165411;
        public static final int interstitial_screen_port_star_size = 2131165412;
        public static final int interstitial_text_size_btn = 2131165413;
        public static final int interstitial_text_size_desc = 2131165414;
        public static final int interstitial_text_size_title = 2131165415;
        public static final int level_native_continue_margin_bottom = 2131165452;
        public static final int level_native_continue_margin_top = 2131165453;
        public static final int tx_btn_margin_bottom = 2131165632;
        public static final int tx_tips_textsize = 2131165633;
        public static final int tx_total_margin = 2131165634;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int apprater_board = 2131230822;
        public static final int apprater_button_yellow = 2131230823;
        public static final int bg_big_hb = 2131230830;
        public static final int bg_big_hb_process = 2131230831;
        public static final int bg_big_hb_users = 2131230832;
        public static final int bg_chosen = 2131230833;
        public static final int bg_left = 2131230834;
        public static final int bg_normal = 2131230835;
        public static final int big_hb_close = 2131230837;
        public static final int bool_dots_1 = 2131230838;
        public static final int bool_dots_10 = 2131230839;
        public static final int bool_dots_2 = 2131230840;
        public static final int bool_dots_3 = 2131230841;
        public static final int bool_dots_4 = 2131230842;
        public static final int bool_dots_5 = 2131230843;
        public static final int bool_dots_6 = 2131230844;
        public static final int bool_dots_7 = 2131230845;
        public static final int bool_dots_8 = 2131230846;
        public static final int bool_dots_9 = 2131230847;
        public static final int bottom = 2131230848;
        public static final int btn_bg = 2131230849;
        public static final int btn_big_hb_recieve = 2131230854;
        public static final int btn_cash_im = 2131230855;
        public static final int btn_continue = 2131230863;
        public static final int btn_continue_zhengzhou = 2131230864;
        public static final int btn_dl_close = 2131230865;
        public static final int btn_record = 2131230871;
        public static final int btn_tx_back = 2131230872;
        public static final int button_wx = 2131230873;
        public static final int cash_back = 2131230874;
        public static final int cash_bg = 2131230875;
        public static final int cash_fail = 2131230876;
        public static final int cash_money_bg = 2131230877;
        public static final int cash_total_bg = 2131230878;
        public static final int close_dark = 2131230879;
        public static final int close_light = 2131230880;
        public static final int crown = 2131230949;
        public static final int defualt_notification_icon = 2131230952;
        public static final int exit_btn_bg = 2131230959;
        public static final int exit_btn_more_games_bg = 2131230960;
        public static final int exit_close_n = 2131230961;
        public static final int exit_close_p = 2131230962;
        public static final int exit_close_selector = 2131230963;
        public static final int fi_icon_bg = 2131230964;
        public static final int fi_image_bg = 2131230965;
        public static final int got_bg = 2131230990;
        public static final int grade_button = 2131230991;
        public static final int grade_close = 2131230992;
        public static final int grade_hand = 2131230993;
        public static final int grade_ratingstars = 2131230994;
        public static final int grade_shape_corner = 2131230995;
        public static final int grade_star_empty = 2131230996;
        public static final int grade_star_full = 2131230997;
        public static final int hongbao_bg = 2131230998;
        public static final int hongbao_close = 2131230999;
        public static final int hongbao_open = 2131231000;
        public static final int ic_fullscreen_close = 2131231004;
        public static final int icon_carry_sf = 2131231016;
        public static final int interstitial_callaction_bg = 2131231017;
        public static final int interstitial_callaction_normal_bg = 2131231018;
        public static final int interstitial_callaction_pressed_bg = 2131231019;
        public static final int interstitial_callaction_rect_bg = 2131231020;
        public static final int interstitial_callaction_rect_normal_bg = 2131231021;
        public static final int interstitial_callaction_rect_pressed_bg = 2131231022;
        public static final int interstitial_container_bg = 2131231023;
        public static final int level_up_close = 2131231265;
        public static final int level_up_hb = 2131231266;
        public static final int main_interstitial_image_border_bg = 2131231267;
        public static final int native_ad_close = 2131231277;
        public static final int native_ad_label = 2131231278;
        public static final int native_bg = 2131231279;
        public static final int native_bg_bottom = 2131231280;
        public static final int native_bg_new = 2131231281;
        public static final int native_bg_top = 2131231282;
        public static final int native_btn_receive = 2131231283;
        public static final int native_recieve = 2131231284;
        public static final int pkx_layer_list_progress_drawable = 2131231298;
        public static final int pkx_shape_progressbar_bg = 2131231299;
        public static final int pkx_shape_progressbar_progress = 2131231300;
        public static final int pool_dots = 2131231301;
        public static final int promo_video_bg = 2131231303;
        public static final int promo_video_button_bg = 2131231304;
        public static final int red_point = 2131231306;
        public static final int sf = 2131231307;
        public static final int star_empty = 2131231308;
        public static final int star_full = 2131231309;
        public static final int star_half = 2131231310;
        public static final int to_btn_download = 2131231312;
        public static final int toast_bg = 2131231313;
        public static final int tx_content_bg = 2131231446;
        public static final int tx_tips_bg = 2131231447;
        public static final int user_item_decoration_drawable = 2131231453;

        private drawable() {
        }
    }

    public static final class id {
        public static final int ad_container = 2131296321;
        public static final int ad_corner_image = 2131296323;
        public static final int ad_desc = 2131296325;
        public static final int ad_icon = 2131296329;
        public static final int ad_title = 2131296337;
        public static final int big_hb_close = 2131296364;
        public static final int big_hb_recieve = 2131296365;
        public static final int bg_hongbao = 2131296363;
        public static final int blur_bg = 2131296367;
        public static final int btn__record = 2131296369;
        public static final int btn_cash_close = 2131296371;
        public static final int btn_continue = 2131296372;
        public static final int btn_hongbao_close = 2131296373;
        public static final int btn_open = 2131296374;
        public static final int btn_send = 2131296375;
        public static final int btn_tx = 2131296376;
        public static final int button = 2131296377;
        public static final int cancel = 2131296379;
        public static final int cash = 2131296382;
        public static final int cash_back = 2131296383;
        public static final int cash_content = 2131296384;
        public static final int cash_continue = 2131296385;
        public static final int cash_got = 2131296386;
        public static final int cash_im = 2131296387;
        public static final int cash_item_content = 2131296388;
        public static final int cash_left = 2131296389;
        public static final int cash_left_title = 2131296390;
        public static final int cash_text = 2131296391;
        public static final int cash_total = 2131296392;
        public static final int cash_total_content = 2131296393;
        public static final int close = 2131296406;
        public static final int container = 2131296498;
        public static final int content_layout = 2131296501;
        public static final int cw_0 = 2131296509;
        public static final int cw_180 = 2131296510;
        public static final int cw_270 = 2131296511;
        public static final int cw_90 = 2131296512;
        public static final int date = 2131296513;
        public static final int desc = 2131296517;
        public static final int dl_relative_layout = 2131296529;
        public static final int edit_content = 2131296531;
        public static final int edit_email = 2131296532;
        public static final int edit_name = 2131296533;
        public static final int encourage_button = 2131296535;
        public static final int exit = 2131296539;
        public static final int exit_close = 2131296541;
        public static final int express_container = 2131296544;
        public static final int frame_container = 2131296554;
        public static final int fun_fullscreen_close = 2131296557;
        public static final int got_money = 2131296563;
        public static final int hand_image = 2131296568;
        public static final int has_top_flag = 2131296569;
        public static final int hb_native_adview_container = 2131296570;
        public static final int hongbao = 2131296574;
        public static final int icon = 2131296575;
        public static final int image = 2131296579;
        public static final int image_left_bg = 2131296580;
        public static final int img_close = 2131296581;
        public static final int item1 = 2131296592;
        public static final int item2 = 2131296593;
        public static final int item3 = 2131296594;
        public static final int item4 = 2131296595;
        public static final int iv_ad = 2131296597;
        public static final int iv_close = 2131296599;
        public static final int iv_is_action = 2131296600;
        public static final int iv_is_bg = 2131296601;
        public static final int level_up_hb = 2131297096;
        public static final int level_up_native_container = 2131297097;
        public static final int level_up_text = 2131297098;
        public static final int level_up_ui = 2131297099;
        public static final int linear = 2131297103;
        public static final int main_container = 2131297107;
        public static final int media_layout = 2131297109;
        public static final int media_view = 2131297110;
        public static final int money_content = 2131297119;
        public static final int more_games = 2131297126;
        public static final int my_recycler_view = 2131297149;
        public static final int native_ad_container = 2131297150;
        public static final int native_bg = 2131297151;
        public static final int native_bg_bottom = 2131297152;
        public static final int native_container = 2131297153;
        public static final int no_top_flag = 2131297157;
        public static final int pkx_progressbar = 2131297180;
        public static final int pool_loading_des = 2131297181;
        public static final int pool_loading_dots = 2131297182;
        public static final int process_text = 2131297183;
        public static final int pxk_fullscreen_splash = 2131297188;
        public static final int radial = 2131297189;
        public static final int ratingBar = 2131297191;
        public static final int ratingBar_animation_yellow = 2131297192;
        public static final int ratingbar_content = 2131297193;
        public static final int recieve = 2131297194;
        public static final int restart = 2131297195;
        public static final int reverse = 2131297196;
        public static final int rl_btn_line = 2131297200;
        public static final int rl_parent = 2131297201;
        public static final int splash_container = 2131297238;
        public static final int star1 = 2131297250;
        public static final int star2 = 2131297251;
        public static final int star3 = 2131297252;
        public static final int star4 = 2131297253;
        public static final int star5 = 2131297254;
        public static final int star_layout = 2131297255;
        public static final int textview1 = 2131297284;
        public static final int textview2 = 2131297285;
        public static final int title = 2131297287;
        public static final int toast_message = 2131297290;
        public static final int top_tag = 2131297293;
        public static final int tv_action = 2131297488;
        public static final int tv_des = 2131297491;
        public static final int tv_title = 2131297492;
        public static final int tx_account = 2131297493;
        public static final int tx_amount = 2131297494;
        public static final int tx_back = 2131297495;
        public static final int tx_content = 2131297496;
        public static final int tx_email = 2131297497;
        public static final int tx_fragment = 2131297498;
        public static final int tx_im = 2131297499;
        public static final int tx_items = 2131297500;
        public static final int tx_name = 2131297501;
        public static final int tx_tips = 2131297502;
        public static final int tx_total = 2131297503;
        public static final int u_id = 2131297505;
        public static final int user_id = 2131297517;
        public static final int user_name = 2131297518;
        public static final int x_line = 2131297525;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_splash = 2131492893;
        public static final int big_hb = 2131492898;
        public static final int bool_loadingdialog = 2131492899;
        public static final int cash = 2131492900;
        public static final int exit_scene_ad = 2131492947;
        public static final int feed_dialog = 2131492948;
        public static final int fullscreen_native = 2131492949;
        public static final int grade_dialog = 2131492954;
        public static final int grade_dialog_new = 2131492955;
        public static final int interstitial_normal_l = 2131492956;
        public static final int interstitial_normal_l_native = 2131492957;
        public static final int interstitial_normal_p = 2131492958;
        public static final int interstitial_normal_p_native = 2131492959;
        public static final int interstitial_screen_l = 2131492960;
        public static final int interstitial_screen_l_native = 2131492961;
        public static final int interstitial_screen_p = 2131492962;
        public static final int interstitial_screen_p_native = 2131492963;
        public static final int level_native_ad_container = 2131493126;
        public static final int money = 2131493128;
        public static final int promo_interstitial_activity = 2131493163;
        public static final int promo_video_layout = 2131493164;
        public static final int sf_notification = 2131493168;
        public static final int sf_notification_image = 2131493169;
        public static final int toast_layout = 2131493183;
        public static final int tx = 2131493251;
        public static final int user_item = 2131493256;

        private layout() {
        }
    }

    public static final class string {
        public static final int apprater_button_text = 2131755102;
        public static final int apprater_rate_us = 2131755103;
        public static final int apprater_textview1_after = 2131755104;
        public static final int apprater_textview1_before = 2131755105;
        public static final int apprater_textview2 = 2131755106;
        public static final int exit_cancel = 2131755163;
        public static final int exit_more_games = 2131755164;
        public static final int exit_title = 2131755165;
        public static final int exit_yes = 2131755166;
        public static final int fi_no_browser_play = 2131755170;

        private string() {
        }
    }

    public static final class style {
        public static final int Dialog = 2131820765;
        public static final int Dialog_Fullscreen = 2131820767;
        public static final int fulltranspatent = 2131821236;
        public static final int myRatingBar = 2131821245;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] Arc = {2130968576, 2130968577};
        public static final int Arc_ArcColor = 0;
        public static final int Arc_ArcLevel = 1;
        public static final int[] ShimmerLJYFrameLayout = {2130968623, 2130968634, 2130968652, 2130968825, 2130968826, 2130968873, 2130968874, 2130968919, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969161, 2130969276};
        public static final int ShimmerLJYFrameLayout_angle = 0;
        public static final int ShimmerLJYFrameLayout_auto_start = 1;
        public static final int ShimmerLJYFrameLayout_base_alpha = 2;
        public static final int ShimmerLJYFrameLayout_dropoff = 3;
        public static final int ShimmerLJYFrameLayout_duration = 4;
        public static final int ShimmerLJYFrameLayout_fixed_height = 5;
        public static final int ShimmerLJYFrameLayout_fixed_width = 6;
        public static final int ShimmerLJYFrameLayout_intensity = 7;
        public static final int ShimmerLJYFrameLayout_relative_height = 8;
        public static final int ShimmerLJYFrameLayout_relative_width = 9;
        public static final int ShimmerLJYFrameLayout_repeat_count = 10;
        public static final int ShimmerLJYFrameLayout_repeat_delay = 11;
        public static final int ShimmerLJYFrameLayout_repeat_mode = 12;
        public static final int ShimmerLJYFrameLayout_shape = 13;
        public static final int ShimmerLJYFrameLayout_tilt = 14;
        public static final int[] TBRipple = {2130968578, 2130968579, 2130968580};
        public static final int TBRipple_TBRippleBackground = 0;
        public static final int TBRipple_TBRippleColor = 1;
        public static final int TBRipple_TBRippleCornerRadius = 2;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131951618;
        public static final int gdt_file_path = 2131951619;
        public static final int mtg_provider_paths = 2131951621;
        public static final int network_security_config = 2131951622;
        public static final int share_provider_paths = 2131951623;

        private xml() {
        }
    }
}
