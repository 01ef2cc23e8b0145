package com.zentevan.qbaoddz;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int APPID=0x7f030003;
        public static final int MERCHANTID=0x7f030004;
        public static final int SYSTEMID=0x7f030005;
        public static final int app_key=0x7f030002;
        public static final int app_name=0x7f030000;
        public static final int get_product_failed=0x7f03000e;
        public static final int get_product_message=0x7f03000d;
        public static final int get_product_title=0x7f03000c;
        public static final int login_message=0x7f030007;
        public static final int login_title=0x7f030006;
        public static final int place_order_canceled=0x7f03000b;
        public static final int place_order_failed=0x7f03000a;
        public static final int place_order_message=0x7f030009;
        public static final int place_order_title=0x7f030008;
        public static final int rlt_name_login=0x7f030010;
        public static final int rlt_name_pay=0x7f030011;
        public static final int sdk=0x7f030001;
        public static final int web_quit_login=0x7f030012;
        public static final int web_quit_pay=0x7f030013;
        public static final int web_result_page=0x7f03000f;
    }
}
