package com.elsalor.crane;

public final class R {
    private R() {}

    public static final class drawable {
        public static int crane_note_foreground = 2130968595;
        public static int crane_note_lockup = 2130968596;
        public static int crane_note_symbol = 2130968597;
        public static int ic_crane = 2130968606;
        public static int launch_background = 2130968607;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131361793;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131427328;
        public static int SplashTheme = 2131427329;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131558401;

        private xml() {}
    }
}
