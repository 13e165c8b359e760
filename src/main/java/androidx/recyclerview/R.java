package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static int fastScrollEnabled = 0x7f0401f5;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0401f6;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0401f7;
        public static int fastScrollVerticalThumbDrawable = 0x7f0401f8;
        public static int fastScrollVerticalTrackDrawable = 0x7f0401f9;
        public static int layoutManager = 0x7f040292;
        public static int recyclerViewStyle = 0x7f0403ba;
        public static int reverseLayout = 0x7f0403c5;
        public static int spanCount = 0x7f04040e;
        public static int stackFromEnd = 0x7f040414;
    }

    public static final class dimen {

        private dimen() {
        }

        public static int fastscroll_default_thickness = 0x7f0700d7;
        public static int fastscroll_margin = 0x7f0700d8;
        public static int fastscroll_minimum_range = 0x7f0700d9;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700e1;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700e2;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f0700e3;
    }

    public static final class id {

        private id() {
        }

        public static int item_touch_helper_previous_elevation = 0x7f0a0136;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] RecyclerView = {
                0x010100c4, // android:orientation
                0x010100eb, // android:clipToPadding
                0x010100f1, // android:descendantFocusability
                0x7f0401f5, // fastScrollEnabled
                0x7f0401f6, // fastScrollHorizontalThumbDrawable
                0x7f0401f7, // fastScrollHorizontalTrackDrawable
                0x7f0401f8, // fastScrollVerticalThumbDrawable
                0x7f0401f9, // fastScrollVerticalTrackDrawable
                0x7f040292, // layoutManager
                0x7f0403c5, // reverseLayout
                0x7f04040e, // spanCount
                0x7f040414  // stackFromEnd
        };

        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }
}
