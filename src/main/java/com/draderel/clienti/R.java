package com.draderel.clienti;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2130968576;
        public static int notice_icon = 2130968598;
    }
}
