package com.example.routeshell.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
        public static int shell_splash = 0x7f040014;
    }

    public static final class color {
        private color() {}
        public static int shell_background = 0x7f020006;
        public static int shell_primary = 0x7f020007;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }
}
