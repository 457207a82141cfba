package com.example.ugolive_wall;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050056;
        public static int ic_launcher_foreground = 0x7f050057;
        public static int ugo_logo = 0x7f050065;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_clear_cache = 0x7f070033;
        public static int btn_close = 0x7f070034;
        public static int btn_force_sync = 0x7f070035;
        public static int btn_reboot = 0x7f070036;
        public static int connectivity_dot = 0x7f07003c;
        public static int player_view = 0x7f070095;
        public static int tv_active_slot = 0x7f0700be;
        public static int tv_app_version = 0x7f0700bf;
        public static int tv_billing_status = 0x7f0700c0;
        public static int tv_connectivity = 0x7f0700c1;
        public static int tv_device_id = 0x7f0700c2;
        public static int tv_fingerprint = 0x7f0700c3;
        public static int tv_last_heartbeat = 0x7f0700c4;
        public static int tv_media_count = 0x7f0700c5;
        public static int tv_media_list = 0x7f0700c6;
        public static int tv_media_size = 0x7f0700c7;
        public static int tv_playlist_hash = 0x7f0700c8;
        public static int tv_playlist_items = 0x7f0700c9;
        public static int tv_playlist_sync = 0x7f0700ca;
        public static int tv_schedule_sync = 0x7f0700cb;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_offline_manager = 0x7f090000;
        public static int player_view = 0x7f09001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_UGOLiveWall = 0x7f0d002e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int device_admin_receiver = 0x7f0f0002;

        private xml() {
        }
    }
}
