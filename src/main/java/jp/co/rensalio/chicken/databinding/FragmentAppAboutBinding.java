/*
 * Binds the views of the fragment_app_about layout to typed public fields so callers can reach
 * them without id lookups; no data expressions are bound. A static table gives ten view ids the
 * slots 1 to 10. The constructor has mapBindings fill an eleven-slot array from the inflated tree
 * and casts each slot into its field, with slot 0 holding the root LinearLayout. Every static
 * inflate and bind entry point ends in the constructor, and bind first checks the root's layout
 * tag. One dirty flag is shared by invalidateAll, hasPendingBindings and executeBindings, each
 * guarded by a lock on the binding object.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentAppAboutBinding extends ViewDataBinding {

    /**
     * Null because the layout has no included layouts, so mapBindings creates no nested bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each slot number put here is the array index the constructor reads back. Adding a view
        // needs a new slot here, a matching cast in the constructor and a larger count passed to
        // mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.llQandA, 1);
        sViewsWithIds.put(R.id.llBreaking, 2);
        sViewsWithIds.put(R.id.llAttention, 3);
        sViewsWithIds.put(R.id.llOpinion, 4);
        sViewsWithIds.put(R.id.llTerms, 5);
        sViewsWithIds.put(R.id.textView12, 6);
        sViewsWithIds.put(R.id.llPrivacyPolicy, 7);
        sViewsWithIds.put(R.id.llCompany, 8);
        sViewsWithIds.put(R.id.llRegulatory, 9);
        sViewsWithIds.put(R.id.llAppInit, 10);
    }
    // views
    @NonNull
    public final LinearLayout llAppInit;
    @NonNull
    public final LinearLayout llAttention;
    @NonNull
    public final LinearLayout llBreaking;
    @NonNull
    public final LinearLayout llCompany;
    @NonNull
    public final LinearLayout llOpinion;
    @NonNull
    public final LinearLayout llPrivacyPolicy;
    @NonNull
    public final LinearLayout llQandA;
    @NonNull
    public final LinearLayout llRegulatory;
    @NonNull
    public final LinearLayout llTerms;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView textView12;
    /**
     * Starts at -1, which is nonzero, so hasPendingBindings already reports true before the
     * constructor's invalidateAll runs. After that only the value 0x1 or 0 is stored.
     */
    private long mDirtyFlags = -1L;

    public FragmentAppAboutBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 11 is one more than the highest slot in the table, which is 10 for llAppInit.
        // A smaller count would put that slot outside the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.llAppInit = (LinearLayout) bindings[10];
        this.llAttention = (LinearLayout) bindings[3];
        this.llBreaking = (LinearLayout) bindings[2];
        this.llCompany = (LinearLayout) bindings[8];
        this.llOpinion = (LinearLayout) bindings[4];
        this.llPrivacyPolicy = (LinearLayout) bindings[7];
        this.llQandA = (LinearLayout) bindings[1];
        this.llRegulatory = (LinearLayout) bindings[9];
        this.llTerms = (LinearLayout) bindings[5];
        // Slot 0 is the root view passed in, not an entry of sViewsWithIds, so it is kept in a
        // private field.
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clearing the plain tag drops the layout marker string that bind checks, so handing this
        // same root to bind again throws.
        this.mboundView0.setTag(null);
        this.textView12 = (TextView) bindings[6];
        setRootTag(root);
        // Marks the new binding dirty and schedules a pass. That pass reaches executeBindings,
        // which only clears the flag because nothing is bound.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The flag is assigned, not OR-ed in, because one bit stands for the whole
                // binding.
                mDirtyFlags = 0x1L;
        }
        // Requests the pass under the lock-free path after the flag is set, so a pass that starts
        // afterwards sees the dirty state.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending, including the starting -1.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        // Zeroing under the lock makes hasPendingBindings false until the next invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @NonNull
    public static FragmentAppAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentAppAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentAppAboutBinding>inflate(inflater, R.layout.fragment_app_about, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentAppAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentAppAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_app_about, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentAppAboutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentAppAboutBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // For example, a view whose tag is null fails this test because equals returns false, and
        // the message then ends in "null".
        if (!"layout/fragment_app_about_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentAppAboutBinding(bindingComponent, view);
    }
}
