package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f0401ba;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0401bb;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0401bc;
        public static int fastScrollVerticalThumbDrawable = 0x7f0401bd;
        public static int fastScrollVerticalTrackDrawable = 0x7f0401be;
        public static int layoutManager = 0x7f040252;
        public static int recyclerViewStyle = 0x7f040365;
        public static int reverseLayout = 0x7f040370;
        public static int spanCount = 0x7f0403b7;
        public static int stackFromEnd = 0x7f0403bd;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f0700b3;
        public static int fastscroll_margin = 0x7f0700b4;
        public static int fastscroll_minimum_range = 0x7f0700b5;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700bd;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700be;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f0700bf;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a00fd;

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
                android.R.attr.orientation,
                android.R.attr.clipToPadding,
                android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled,
                R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable,
                R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable,
                R.attr.layoutManager,
                R.attr.reverseLayout,
                R.attr.spanCount,
                R.attr.stackFromEnd
        };

        private styleable() {
        }
    }
}
