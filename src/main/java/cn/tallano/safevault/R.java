package cn.tallano.safevault;

/**
 * 编译时由 AGP/aapt2 自动生成的资源 id。
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
        public static int window_bg = 0x7f020009;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int contact_email = 0x7f0a000b;
    }

    public static final class style {
        private style() {}
        public static int Theme_SafeVault = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {}
        public static int privacy_policy = 0x7f090000;
    }
}
