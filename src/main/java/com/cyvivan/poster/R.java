package com.cyvivan.poster;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_teal = 2131034145;
        public static int metro_red = 2131034189;
        public static int metro_red_accent = 2131034190;
        public static int white = 2131034217;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165298;
        public static int ic_logo_mark = 2131165299;
        public static int logo = 2131165303;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
    }

    public static final class style {
        private style() {}

        public static int Theme_MetroPoster = 2131624208;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
    }
}
