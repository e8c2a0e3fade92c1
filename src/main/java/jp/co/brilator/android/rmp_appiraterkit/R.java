package jp.co.brilator.android.rmp_appiraterkit;

public final class R {

    public static final class layout {

        public static final int rmp_appiraterkit_dialog = 0x7f0b007b;
        public static final int rmp_appiraterkit_dialog_button = 0x7f0b007c;
    }

    public static final class id {

        public static final int button = 0x7f09002e;
        public static final int message = 0x7f0900e7;
        public static final int title = 0x7f09015b;
    }
}
