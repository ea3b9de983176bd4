package com.allalix.app;

public final class R {
    private R() {}

    public static final class xml {
        public static int update_paths = 0x7f0e0000;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f050057;
        public static int ic_launcher_foreground = 0x7f050058;
        private drawable() {}
    }

    public static final class color {
        public static int launcher_background = 0x7f03000c;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
