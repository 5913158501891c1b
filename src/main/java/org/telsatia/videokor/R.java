package org.telsatia.videokor;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 0x7f07004f;
        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0d0005;
        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;
        private xml() {
        }
    }
}
