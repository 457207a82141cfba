package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f020016;
        public static int fastScrollHorizontalThumbDrawable = 0x7f020017;
        public static int fastScrollHorizontalTrackDrawable = 0x7f020018;
        public static int fastScrollVerticalThumbDrawable = 0x7f020019;
        public static int fastScrollVerticalTrackDrawable = 0x7f02001a;
        public static int layoutManager = 0x7f02002f;
        public static int recyclerViewStyle = 0x7f020037;
        public static int reverseLayout = 0x7f02003a;
        public static int spanCount = 0x7f02004d;
        public static int stackFromEnd = 0x7f020058;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f04002a;
        public static int fastscroll_margin = 0x7f04002b;
        public static int fastscroll_minimum_range = 0x7f04002c;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f04002d;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f04002e;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f04002f;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f070084;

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
        public static int[] RecyclerView = {
            0x010100c4,
            0x010100eb,
            0x010100f1,
            0x7f020016,
            0x7f020017,
            0x7f020018,
            0x7f020019,
            0x7f02001a,
            0x7f02002f,
            0x7f02003a,
            0x7f02004d,
            0x7f020058
        };

        private styleable() {
        }
    }
}
