package com.jalrorel.game.dragonslore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030001;
        public static final int archive_directory=0x7f030005;
        public static final int archive_metadata=0x7f030006;
        public static final int archive_name=0x7f030007;
        public static final int archive_url_2d=0x7f030008;
        public static final int cancel_request=0x7f030009;
        public static final int connection_failed=0x7f03000a;
        public static final int download_request=0x7f03000b;
        public static final int download_request_header=0x7f03000c;
        public static final int hello=0x7f030000;
        public static final int no=0x7f030004;
        public static final int ok=0x7f030002;
        public static final int resource_loading=0x7f03000d;
        public static final int sd_no_free_space=0x7f03000e;
        public static final int unsupported_device=0x7f030010;
        public static final int wait_request=0x7f03000f;
        public static final int yes=0x7f030003;
    }
}
