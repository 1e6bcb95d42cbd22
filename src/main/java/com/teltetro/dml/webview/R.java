package com.teltetro.dml.webview;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_action_back = 2131165432;

        private drawable() {}
    }
}
