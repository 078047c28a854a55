package net.dalberix.phone;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_phone = 0x7f010000;
        public static int tab_phone = 0x7f010003;
        public static int tab_contacts = 0x7f010001;
        public static int tab_history = 0x7f010002;
        public static int tab_settings = 0x7f010004;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
}
