package ch.renvilia.usb2seriallib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02000e;
    }
    public static final class id {
        public static final int btnTest=0x7f0d0053;
        public static final int btnTest2=0x7f0d0055;
        public static final int textView1=0x7f0d0054;
    }
    public static final class layout {
        public static final int testactivity=0x7f03000d;
    }
    public static final class string {
        public static final int app_name=0x7f0a0000;
        public static final int message_nodevicefound=0x7f0a0061;
        public static final int string_test=0x7f0a0075;
        public static final int string_test2=0x7f0a0076;
    }
}
