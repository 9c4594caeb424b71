// Stand-in for the R class the androidx.lifecycle.runtime AAR gets generated at an app build (AARs ship no R): its view-tag ids.
package androidx.lifecycle.runtime;

public final class R {
    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f080000;
    }
}
