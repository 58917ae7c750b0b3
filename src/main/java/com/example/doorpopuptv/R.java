package com.example.doorpopuptv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f0800c9;
        public static int intro_first_frame = 0x7f0800b6;

        // Overlay UI resources
        public static int overlay_card_background = 0x7f0800c5;
        public static int launch_background = 0x7f0800b7;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06003b;
        private color() {}
    }

    public static final class layout {
        // Overlay layout
        public static int overlay_doorbell = 0x7f0d003a;

        private layout() {}
    }

    public static final class id {
        // Overlay view ids
        public static int overlay_root = 0x7f0a00ba;
        public static int overlay_title = 0x7f0a00bb;
        public static int overlay_message = 0x7f0a00b9;

        private id() {}
    }

    public static final class style {
        public static int NormalTheme = 0x7f1100c3;

        public static int LaunchTheme = 0x7f1100c2;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;

        private xml() {}
    }
}
