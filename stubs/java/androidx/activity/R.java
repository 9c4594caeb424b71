// Stand-in for the R class the androidx.activity AAR gets generated at an app build (AARs ship no R): its view-tag ids.
package androidx.activity;

public final class R {
    public static final class id {
        public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f080003;
        public static final int report_drawn = 0x7f080004;
    }
}
