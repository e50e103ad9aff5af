package app.aldario.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 0x7f06001d;
        public static int brand_accent = 0x7f060022;
        public static int cyan = 0x7f060031;
        public static int danger = 0x7f060032;
        public static int icon_background = 0x7f06006a;
        public static int line = 0x7f06006b;
        public static int success = 0x7f0602eb;
        public static int surface = 0x7f0602ec;
        public static int surface_high = 0x7f0602ed;
        public static int surface_soft = 0x7f0602ee;
        public static int text_primary = 0x7f0602f5;
        public static int text_secondary = 0x7f0602f6;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_banner = 0x7f080077;
        public static int app_icon = 0x7f080078;
        public static int app_icon_foreground = 0x7f080079;
        public static int brand_isotype = 0x7f08007c;
        public static int brand_logo = 0x7f08007d;
        public static int ic_add = 0x7f0800dc;
        public static int ic_all = 0x7f0800dd;
        public static int ic_audio = 0x7f0800df;
        public static int ic_back = 0x7f0800e0;
        public static int ic_chevron_left = 0x7f0800e7;
        public static int ic_chevron_right = 0x7f0800e8;
        public static int ic_close = 0x7f0800eb;
        public static int ic_edit = 0x7f0800ec;
        public static int ic_fullscreen = 0x7f0800ed;
        public static int ic_heart = 0x7f0800ee;
        public static int ic_home = 0x7f0800ef;
        public static int ic_identifier = 0x7f0800f0;
        public static int ic_key = 0x7f0800f1;
        public static int ic_library = 0x7f0800f3;
        public static int ic_link = 0x7f0800f4;
        public static int ic_logout = 0x7f0800f5;
        public static int ic_movie = 0x7f0800f9;
        public static int ic_pause = 0x7f0800fe;
        public static int ic_person = 0x7f0800ff;
        public static int ic_pip = 0x7f080100;
        public static int ic_play = 0x7f080101;
        public static int ic_quality = 0x7f080102;
        public static int ic_refresh = 0x7f080103;
        public static int ic_search = 0x7f080104;
        public static int ic_series = 0x7f080106;
        public static int ic_settings = 0x7f080107;
        public static int ic_shuffle = 0x7f080108;
        public static int ic_skip_next = 0x7f080109;
        public static int ic_skip_previous = 0x7f08010a;
        public static int ic_subtitles = 0x7f08010b;
        public static int ic_tv = 0x7f08010c;
        public static int ic_user = 0x7f08010d;
        public static int ic_visibility = 0x7f08010e;
        public static int ic_visibility_off = 0x7f08010f;
        public static int titan_avatar_android = 0x7f080158;
        public static int titan_avatar_astronaut = 0x7f080159;
        public static int titan_avatar_explorer = 0x7f08015a;
        public static int titan_avatar_inventor = 0x7f08015b;
        public static int titan_avatar_lion = 0x7f08015c;
        public static int titan_avatar_navigator = 0x7f08015d;
        public static int titan_avatar_pilot = 0x7f08015e;
        public static int titan_avatar_robot = 0x7f08015f;
        public static int titan_avatar_scientist = 0x7f080160;
        public static int titan_avatar_tiger = 0x7f080161;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0f0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accept = 0x7f11001b;
        public static int access = 0x7f11001c;
        public static int access_code_body = 0x7f11001d;
        public static int access_code_hint = 0x7f11001e;
        public static int access_code_title = 0x7f11001f;
        public static int access_dialog_label = 0x7f110020;
        public static int access_error = 0x7f110021;
        public static int access_hint = 0x7f110022;
        public static int active_profile = 0x7f110023;
        public static int add_favorite = 0x7f110024;
        public static int add_profile = 0x7f110025;
        public static int all = 0x7f110026;
        public static int all_categories = 0x7f110027;
        public static int another_selection = 0x7f110029;
        public static int app_name = 0x7f11002a;
        public static int audio = 0x7f11002c;
        public static int back = 0x7f11002d;
        public static int cancel = 0x7f11003b;
        public static int catalog_ready = 0x7f11003c;
        public static int categories = 0x7f11003d;
        public static int categories_to_explore = 0x7f11003e;
        public static int category_with_count = 0x7f11003f;
        public static int center = 0x7f110040;
        public static int change_profile = 0x7f110041;
        public static int change_source = 0x7f110042;
        public static int checking_access = 0x7f110046;
        public static int choose_avatar = 0x7f110047;
        public static int close = 0x7f110049;
        public static int confirm_pin = 0x7f11004a;
        public static int content_available = 0x7f11004b;
        public static int content_matrix = 0x7f11004c;
        public static int content_unavailable = 0x7f11004d;
        public static int content_update_failed_title = 0x7f11004e;
        public static int content_updated = 0x7f11004f;
        public static int content_updated_detail = 0x7f110050;
        public static int content_updated_title = 0x7f110051;
        public static int continue_label = 0x7f110052;
        public static int continue_section = 0x7f110053;
        public static int continue_watching = 0x7f110054;
        public static int create_profile = 0x7f110055;
        public static int current_pin = 0x7f110056;
        public static int delete = 0x7f110057;
        public static int delete_profile = 0x7f110058;
        public static int delete_profile_confirm = 0x7f110059;
        public static int disable_protection = 0x7f11005a;
        public static int disconnect_detail = 0x7f11005b;
        public static int disconnect_source = 0x7f11005c;
        public static int discover_something_different = 0x7f11005d;
        public static int download = 0x7f11005e;
        public static int edit_profile = 0x7f11005f;
        public static int empty_section = 0x7f110060;
        public static int enable_protection = 0x7f110061;
        public static int entry_points = 0x7f110062;
        public static int episode_number_title = 0x7f110063;
        public static int episodes_count = 0x7f110064;
        public static int episodes_unavailable = 0x7f110065;
        public static int explore = 0x7f11009c;
        public static int favorites = 0x7f1100a0;
        public static int featured = 0x7f1100a1;
        public static int finish = 0x7f1100a2;
        public static int for_explore = 0x7f1100a3;
        public static int forward_ten = 0x7f1100a4;
        public static int four_digit_pin = 0x7f1100a5;
        public static int full_screen = 0x7f1100a6;
        public static int global_radar = 0x7f1100a7;
        public static int hide_secret = 0x7f1100a9;
        public static int home = 0x7f1100aa;
        public static int in_favorites = 0x7f1100ac;
        public static int invalid_fields = 0x7f1100ad;
        public static int invalid_pin = 0x7f1100ae;
        public static int items_count = 0x7f1100b0;
        public static int language = 0x7f1100b1;
        public static int latency = 0x7f1100b2;
        public static int latest_content = 0x7f1100b3;
        public static int library = 0x7f1100b4;
        public static int link_signal = 0x7f1100b5;
        public static int link_signal_body = 0x7f1100b6;
        public static int live_tv = 0x7f1100b7;
        public static int loading_episodes = 0x7f1100b8;
        public static int m3u_playlist = 0x7f1100c8;
        public static int manage_profiles = 0x7f1100c9;
        public static int measuring_connection = 0x7f1100e0;
        public static int more_categories = 0x7f1100e1;
        public static int movies = 0x7f1100e2;
        public static int movies_to_discover = 0x7f1100e3;
        public static int network_error = 0x7f110122;
        public static int network_not_measured = 0x7f110123;
        public static int network_result = 0x7f110124;
        public static int network_status = 0x7f110125;
        public static int new_movies = 0x7f110126;
        public static int new_series = 0x7f110127;
        public static int next = 0x7f110128;
        public static int next_episode = 0x7f110129;
        public static int no_categories = 0x7f11012a;
        public static int no_matches = 0x7f11012b;
        public static int one_search_whole_source = 0x7f11012c;
        public static int online = 0x7f11012d;
        public static int open = 0x7f11012e;
        public static int parental_active = 0x7f11012f;
        public static int parental_body = 0x7f110130;
        public static int parental_control = 0x7f110131;
        public static int parental_dialog_label = 0x7f110132;
        public static int parental_summary = 0x7f110133;
        public static int password = 0x7f110134;
        public static int pause_carousel = 0x7f11013a;
        public static int pause_playback = 0x7f11013b;
        public static int picture_in_picture = 0x7f11013c;
        public static int play = 0x7f11013d;
        public static int play_first_episode = 0x7f11013e;
        public static int playlist_url = 0x7f11013f;
        public static int preparing_search = 0x7f110140;
        public static int previous = 0x7f110141;
        public static int previous_episode = 0x7f110142;
        public static int privacy = 0x7f110143;
        public static int profile_default = 0x7f110144;
        public static int profile_name = 0x7f110145;
        public static int profile_name_required = 0x7f110146;
        public static int profiles_local = 0x7f110147;
        public static int quality = 0x7f110148;
        public static int remove_favorite = 0x7f110149;
        public static int resume_carousel = 0x7f11014a;
        public static int resume_playback = 0x7f11014b;
        public static int retrying = 0x7f11014c;
        public static int rewind_ten = 0x7f11014d;
        public static int save = 0x7f11014e;
        public static int save_and_continue = 0x7f11014f;
        public static int search_all = 0x7f110150;
        public static int search_intro = 0x7f110151;
        public static int searching = 0x7f110154;
        public static int season_number = 0x7f110157;
        public static int series = 0x7f110158;
        public static int series_to_start = 0x7f110159;
        public static int settings = 0x7f11015a;
        public static int show_secret = 0x7f11015b;
        public static int source_disclaimer = 0x7f11015e;
        public static int source_information = 0x7f11015f;
        public static int spanish_default = 0x7f110160;
        public static int start_diagnostic = 0x7f110161;
        public static int subtitles = 0x7f110163;
        public static int support = 0x7f110164;
        public static int system = 0x7f110165;
        public static int system_legal = 0x7f110166;
        public static int tv = 0x7f110167;
        public static int tv_to_explore = 0x7f110168;
        public static int update_content = 0x7f110169;
        public static int update_dialog_label = 0x7f11016a;
        public static int updating_content = 0x7f11016b;
        public static int upload = 0x7f11016c;
        public static int username = 0x7f11016d;
        public static int validate = 0x7f11016e;
        public static int view_all = 0x7f11016f;
        public static int view_catalog = 0x7f110170;
        public static int view_more = 0x7f110171;
        public static int who_is_watching = 0x7f110172;
        public static int xtream_codes = 0x7f110173;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Ydt = 0x7f120288;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f140000;

        private xml() {
        }
    }
}
