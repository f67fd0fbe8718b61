package com.baidu.liantian.x0;

public final class R {

    public final static class string {

        public final static int start = com.baidu.secsdk.merge.R.string.start;
        public final static int app_name = com.baidu.secsdk.merge.R.string.app_name;
        public final static int action_settings = com.baidu.secsdk.merge.R.string.action_settings;
        public final static int init1 = com.baidu.secsdk.merge.R.string.init1;
        public final static int init2 = com.baidu.secsdk.merge.R.string.init2;
        public final static int init3 = com.baidu.secsdk.merge.R.string.init3;
        public final static int init4 = com.baidu.secsdk.merge.R.string.init4;

    }

    public final static class drawable {
        public final static int ic_launcher = com.baidu.secsdk.merge.R.drawable.ic_launcher;
    }

}
