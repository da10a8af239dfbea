package androidx.core.telecom;

public final class R {

    private R() {
    }

    public static final class string {
        public static int callendpoint_name_earpiece = 2131820597;
        public static int callendpoint_name_speaker = 2131820598;
        public static int callendpoint_name_wiredheadset = 2131820599;

        private string() {
        }
    }
}
