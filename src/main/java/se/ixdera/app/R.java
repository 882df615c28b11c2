package se.ixdera.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_min_rytm = 0x7f040006;
    }

    public static final class style {
        private style() {}
        public static int Theme_IxdeRa = 0x7f090008;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int notification_channel_name = 0x7f08004b;
        public static int notification_channel_description = 0x7f08004a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0b0001;
        public static int backup_rules = 0x7f0b0000;
    }
}
