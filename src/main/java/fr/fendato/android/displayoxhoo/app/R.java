package fr.fendato.android.displayoxhoo.app;

public final class R {
    public static final class array {
        public static final int baudrates_name=0x7f050000;
        public static final int baudrates_value=0x7f050001;
    }
    public static final class attr {
    }
    public static final class id {
        public static final int LinearLayoutOutgoing=0x7f070003;
        public static final int LinearLayoutReceived=0x7f070006;
        public static final int TextViewIncoming=0x7f070007;
        public static final int TextViewIncomingValue=0x7f070008;
        public static final int TextViewOutgoing=0x7f070004;
        public static final int TextViewOutgoingValue=0x7f070005;
        public static final int VFD=0x7f070001;
        public static final int VFD_TEST=0x7f070002;
        public static final int relativeLayout2=0x7f070000;
    }
    public static final class layout {
        public static final int home=0x7f030000;
        public static final int vfd=0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class raw {
        public static final int canon=0x7f040000;
        public static final int test=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int error_configuration=0x7f060001;
        public static final int error_security=0x7f060002;
        public static final int error_unknown=0x7f060003;
        public static final int msg_runing=0x7f060004;
    }
}
