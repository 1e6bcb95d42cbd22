package com.teltetro.dml;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2131165282;
        public static int app_icon_bg = 2131165283;
        public static int app_icon_fg = 2131165284;
        public static int notify = 2131165475;

        private drawable() {}
    }

    public static final class raw {
        public static int notify = 2131623942;

        private raw() {}
    }

    public static final class xml {
        public static int full_backup_content_rules = 2131886081;

        private xml() {}
    }
}
