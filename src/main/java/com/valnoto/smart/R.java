package com.valnoto.smart;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        public static int petrol = 0x7f010001;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_round = 0x7f020002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int no_voice = 0x7f030001;
        public static int press_again = 0x7f030002;
        private string() {}
    }

    public static final class style {
        public static int Theme_UFUKSmart = 0x7f040000;
        private style() {}
    }
}
