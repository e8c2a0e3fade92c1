/*
 * Binds the fragment_remocon layout: a CoordinatorLayout and six ImageViews under a root
 * LinearLayout, all found by slot through mapBindings and kept as fields, with the root kept
 * private. No data is bound; the only state is mDirtyFlags, set by invalidateAll, cleared by
 * executeBindings and read by hasPendingBindings. Two bind overloads exist, one supplying the
 * default component, and both end in the tag check.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;

public class FragmentRemoconBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..7 go to the coordinator layout, the power mode and action buttons, and the two
     * action animations. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // first_coordinator_layout takes slot 1; the constructor casts bindings[1] to
        // CoordinatorLayout.
        sViewsWithIds.put(R.id.first_coordinator_layout, 1);
        sViewsWithIds.put(R.id.ivPowerMode, 2);
        sViewsWithIds.put(R.id.ivOpen, 3);
        sViewsWithIds.put(R.id.ivClose, 4);
        sViewsWithIds.put(R.id.ivStop, 5);
        sViewsWithIds.put(R.id.ivOpenAnim, 6);
        // ivCloseAnim at slot 7 is the highest, so the array needs 8 entries.
        sViewsWithIds.put(R.id.ivCloseAnim, 7);
    }
    // views
    @NonNull
    public final CoordinatorLayout firstCoordinatorLayout;
    @NonNull
    public final ImageView ivClose;
    @NonNull
    public final ImageView ivCloseAnim;
    @NonNull
    public final ImageView ivOpen;
    @NonNull
    public final ImageView ivOpenAnim;
    @NonNull
    public final ImageView ivPowerMode;
    @NonNull
    public final ImageView ivStop;
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * -1 keeps hasPendingBindings true until the first executeBindings.
     */
    private long mDirtyFlags = -1;
    public FragmentRemoconBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 8 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        // Casts go by slot: ivOpen 3, ivClose 4, ivStop 5, ivOpenAnim 6, ivCloseAnim 7; a wrong
        // widget class at any of them throws ClassCastException.
        this.firstCoordinatorLayout = (CoordinatorLayout) bindings[1];
        this.ivClose = (ImageView) bindings[4];
        this.ivCloseAnim = (ImageView) bindings[7];
        this.ivOpen = (ImageView) bindings[3];
        this.ivOpenAnim = (ImageView) bindings[6];
        this.ivPowerMode = (ImageView) bindings[2];
        this.ivStop = (ImageView) bindings[5];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the plain tag of the private root, the layout string bind tested.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        // The rebind request runs outside the synchronized block.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts every id and keeps nothing.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Sets the flags to zero under the lock, ending the pending state that hasPendingBindings
        // reports.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentRemoconBinding bind(@NonNull View view) {
        // Delegates with the default component, so it shares the tag check below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentRemoconBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/fragment_remocon_0".equals(view.getTag())) {
            // A null tag or any other layout's tag fails the equals test and throws.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentRemoconBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // With no observed fields, no change ever triggers a rebind.
      return false;
    }

}
