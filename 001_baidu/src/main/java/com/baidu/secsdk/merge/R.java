package com.baidu.secsdk.merge;

public final class R {
    private R() {
    }

    public final static class string {
        private string() {
        }
        public static int app_name;
        public static int action_settings;
        public static int init1;
        public static int init2;
        public static int init3;
        public static int init4;
        public static int start;
    }

    public final static class drawable {
        private drawable() {
        }

        public static int ic_launcher;
    }
}
