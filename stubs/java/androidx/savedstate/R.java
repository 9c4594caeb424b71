// Stand-in for the R class the androidx.savedstate AAR gets generated at an app build (AARs ship no R): its view-tag ids.
package androidx.savedstate;

public final class R {
    public static final class id {
        public static final int view_tree_saved_state_registry_owner = 0x7f080002;
    }
}
