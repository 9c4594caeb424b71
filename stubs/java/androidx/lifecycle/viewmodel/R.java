// Stand-in for the R class the androidx.lifecycle.viewmodel AAR gets generated at an app build (AARs ship no R): its view-tag ids.
package androidx.lifecycle.viewmodel;

public final class R {
    public static final class id {
        public static final int view_tree_view_model_store_owner = 0x7f080001;
    }
}
