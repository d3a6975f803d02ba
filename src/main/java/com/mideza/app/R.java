package com.mideza.app;

public final class R {
    private R() {}

    public static final class bool {
        public static int allow_landscape = 2131034114;

        private bool() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131099733;
        public static int purple_500 = 2131099734;
        public static int purple_700 = 2131099735;
        public static int teal_200 = 2131099748;
        public static int teal_700 = 2131099749;
        public static int white = 2131099754;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230893;
        public static int ic_launcher_foreground = 2131230894;
        public static int mideza = 2131230895;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755041;
        public static int login_username_label = 2131755145;
        public static int login_password_label = 2131755144;
        public static int login_error_failed = 2131755143;
        public static int login_button = 2131755142;
        public static int nav_search = 2131755220;
        public static int nav_library = 2131755219;
        public static int nav_settings = 2131755221;
        public static int nav_home = 2131755218;
        public static int player_play = 2131755257;
        public static int player_pause = 2131755256;
        public static int player_like = 2131755255;
        public static int player_unlike = 2131755259;
        public static int player_dislike = 2131755254;
        public static int player_blacklisted = 2131755253;
        public static int player_stream_error = 2131755258;
        public static int player_back = 2131755252;
        public static int search_placeholder = 2131755285;
        public static int search_extended_button = 2131755283;
        public static int search_button = 2131755282;
        public static int section_discoveries = 2131755288;
        public static int section_forgotten = 2131755289;
        public static int section_general_discovery = 2131755290;
        public static int section_hot = 2131755291;
        public static int section_chill = 2131755287;
        public static int section_workout = 2131755295;
        public static int section_pop = 2131755292;
        public static int section_rock = 2131755294;
        public static int home_context_filter_applied = 2131755126;
        public static int home_context_recommend = 2131755127;
        public static int home_music_channels = 2131755129;
        public static int home_recommend_for_you = 2131755131;
        public static int home_realtime_recommend = 2131755130;
        public static int home_curated_for_you = 2131755128;
        public static int section_recent_favorites = 2131755293;
        public static int section_world_recent_favorites = 2131755296;
        public static int section_cafe = 2131755286;
        public static int lib_tab_favorites = 2131755140;
        public static int lib_tab_history = 2131755141;
        public static int context_mode_normal = 2131755061;
        public static int context_driving = 2131755059;
        public static int context_work = 2131755063;
        public static int context_fitness = 2131755060;
        public static int context_desc_active = 2131755056;
        public static int context_desc_inactive = 2131755057;
        public static int context_desc_world_radio = 2131755058;
        public static int settings_account_type = 2131755300;
        public static int settings_server_url = 2131755311;
        public static int settings_edit_server_url = 2131755306;
        public static int settings_preferences_title = 2131755310;
        public static int settings_preferences_desc = 2131755309;
        public static int settings_version_format = 2131755313;
        public static int settings_about_desc = 2131755299;
        public static int settings_about = 2131755298;
        public static int settings_logout = 2131755308;
        public static int coldstart_title = 2131755055;
        public static int coldstart_subtitle = 2131755054;
        public static int coldstart_button = 2131755052;
        public static int coldstart_missing_warning = 2131755053;
        public static int handoff_title = 2131755125;
        public static int handoff_song_label = 2131755124;
        public static int handoff_position_label = 2131755122;
        public static int handoff_continue = 2131755121;
        public static int handoff_restart = 2131755123;
        public static int settings_theme = 2131755312;
        public static int settings_language = 2131755307;
        public static int context_switch = 2131755062;
        public static int settings_add_button = 2131755301;
        public static int settings_add_context_placeholder = 2131755302;
        public static int settings_context_mgmt = 2131755305;
        public static int settings_check_update = 2131755304;
        public static int settings_already_latest = 2131755303;
        public static int theme_system = 2131755343;
        public static int theme_light = 2131755342;
        public static int theme_dark = 2131755341;
        public static int lang_auto = 2131755134;
        public static int lang_zh_cn = 2131755136;
        public static int lang_zh_tw = 2131755137;
        public static int lang_en = 2131755135;
        public static int world_radio_title = 2131755348;
        public static int world_radio_subtitle = 2131755347;
        public static int world_radio_recommend = 2131755346;
        public static int action_cancel = 2131755035;
        public static int action_save = 2131755036;
        public static int action_share = 2131755037;
        public static int lib_empty_favorites = 2131755138;
        public static int lib_empty_history = 2131755139;
        public static int recognize_search_by_name = 2131755279;
        public static int recognize_title = 2131755281;
        public static int recognize_hint = 2131755264;
        public static int recognize_listening = 2131755266;
        public static int recognize_tap_to_start = 2131755280;
        public static int recognize_matching = 2131755268;
        public static int recognize_no_match = 2131755270;
        public static int recognize_retry = 2131755278;
        public static int recognize_cancel = 2131755263;
        public static int recognize_permission_denied = 2131755273;
        public static int recognize_record_failed = 2131755277;
        public static int recognize_not_playable = 2131755271;
        public static int recognize_added_next = 2131755262;
        public static int recognize_like = 2131755265;
        public static int recognize_play_next = 2131755275;
        public static int recognize_play = 2131755274;
        public static int recognize_network_error = 2131755269;
        public static int recognize_recent = 2131755276;
        public static int recognize_other_versions = 2131755272;
        public static int recognize_local_badge = 2131755267;
        public static int survey_q_language = 2131755337;
        public static int survey_q_era = 2131755335;
        public static int survey_q_genre = 2131755336;
        public static int survey_opt_zh = 2131755334;
        public static int survey_opt_en = 2131755322;
        public static int survey_opt_ja = 2131755325;
        public static int survey_opt_ko = 2131755327;
        public static int survey_opt_other = 2131755329;
        public static int survey_opt_latest = 2131755328;
        public static int survey_opt_current = 2131755320;
        public static int survey_opt_retro = 2131755331;
        public static int survey_opt_classical = 2131755319;
        public static int survey_opt_pop = 2131755330;
        public static int survey_opt_rock = 2131755333;
        public static int survey_opt_hiphop = 2131755324;
        public static int survey_opt_jazz = 2131755326;
        public static int survey_opt_electronic = 2131755321;
        public static int survey_opt_folk = 2131755323;
        public static int survey_opt_rnb = 2131755332;
        public static int onboarding_header_title = 2131755225;
        public static int onboarding_skip = 2131755251;
        public static int onboarding_next = 2131755226;
        public static int onboarding_finish = 2131755224;
        public static int onboarding_s1_tag = 2131755231;
        public static int onboarding_s1_title = 2131755232;
        public static int onboarding_s1_desc = 2131755227;
        public static int onboarding_s1_f1 = 2131755228;
        public static int onboarding_s1_f2 = 2131755229;
        public static int onboarding_s1_f3 = 2131755230;
        public static int onboarding_s2_tag = 2131755237;
        public static int onboarding_s2_title = 2131755238;
        public static int onboarding_s2_desc = 2131755233;
        public static int onboarding_s2_f1 = 2131755234;
        public static int onboarding_s2_f2 = 2131755235;
        public static int onboarding_s2_f3 = 2131755236;
        public static int onboarding_s3_tag = 2131755243;
        public static int onboarding_s3_title = 2131755244;
        public static int onboarding_s3_desc = 2131755239;
        public static int onboarding_s3_f1 = 2131755240;
        public static int onboarding_s3_f2 = 2131755241;
        public static int onboarding_s3_f3 = 2131755242;
        public static int onboarding_s4_tag = 2131755249;
        public static int onboarding_s4_title = 2131755250;
        public static int onboarding_s4_desc = 2131755245;
        public static int onboarding_s4_f1 = 2131755246;
        public static int onboarding_s4_f2 = 2131755247;
        public static int onboarding_s4_f3 = 2131755248;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131951617;
        public static int backup_rules = 2131951616;
        public static int file_paths = 2131951618;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Mideza = 2131820851;

        private style() {}
    }
}
