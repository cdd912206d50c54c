package app.zalritia;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash_clap = 0x7f04001b;
        public static int crew_atlas = 0x7f040001;
        public static int crew_byte = 0x7f040002;
        public static int crew_hue = 0x7f040003;
        public static int crew_juno = 0x7f040004;
        public static int crew_skye = 0x7f040005;
        public static int crew_vera = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f04000d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class color {
        public static int ground = 0x7f020005;
        public static int brand_ink = 0x7f020002;

        private color() {}
    }

    public static final class font {
        public static int funnel_display = 0x7f050000;
        public static int funnel_sans = 0x7f050001;

        private font() {}
    }

    public static final class style {
        public static int Theme_Zalritia = 0x7f0b0009;

        private style() {}
    }

    public static final class xml {
        public static int network = 0x7f0d0000;

        private xml() {}
    }
}
