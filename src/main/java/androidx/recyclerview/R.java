package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f0401ea;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0401eb;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0401ec;
        public static int fastScrollVerticalThumbDrawable = 0x7f0401ed;
        public static int fastScrollVerticalTrackDrawable = 0x7f0401ee;
        public static int layoutManager = 0x7f040287;
        public static int recyclerViewStyle = 0x7f0403b0;
        public static int reverseLayout = 0x7f0403b6;
        public static int spanCount = 0x7f0403f0;
        public static int stackFromEnd = 0x7f0403fb;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f070090;
        public static int fastscroll_margin = 0x7f070091;
        public static int fastscroll_minimum_range = 0x7f070092;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07009a;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07009b;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07009c;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f090119;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969223, 2130969526, 2130969584, 2130969595};

        private styleable() {
        }
    }
}
