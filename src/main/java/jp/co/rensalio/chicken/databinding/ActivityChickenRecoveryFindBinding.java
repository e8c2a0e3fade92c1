/*
 * Binds the activity_chicken_recovery_find layout by collecting its root LinearLayout and five
 * child views into fields by slot number; there are no data variables. A dirty-flag word runs the
 * rebind cycle: -1 at creation, 1 after invalidateAll, 0 after executeBindings, and
 * hasPendingBindings reads it. bind accepts a view only when its tag names this layout.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class ActivityChickenRecoveryFindBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..5 go to the image, title, message and the two buttons. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The constructor reads these same slot numbers back, so a change here needs the matching
        // cast changed too.
        sViewsWithIds.put(R.id.ivMorninImage, 1);
        sViewsWithIds.put(R.id.tvTitle, 2);
        sViewsWithIds.put(R.id.tvMessage, 3);
        sViewsWithIds.put(R.id.tvOperationBtn, 4);
        sViewsWithIds.put(R.id.tvFistTenmetu, 5);
    }
    // views
    @NonNull
    public final ImageView ivMorninImage;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView tvFistTenmetu;
    @NonNull
    public final TextView tvMessage;
    @NonNull
    public final TextView tvOperationBtn;
    @NonNull
    public final TextView tvTitle;

    /**
     * -1 sets every bit, so hasPendingBindings is true from the start.
     */
    private long mDirtyFlags = -1;
    public ActivityChickenRecoveryFindBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Passing 0 registers no observed fields, which is why onFieldChange has nothing to
        // handle.
        super(bindingComponent, root, 0);
        // The array size 6 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        // A widget of another class at that id would throw ClassCastException here.
        this.ivMorninImage = (ImageView) bindings[1];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's plain tag, which held the layout string checked in bind.
        this.mboundView0.setTag(null);
        this.tvFistTenmetu = (TextView) bindings[5];
        this.tvMessage = (TextView) bindings[3];
        this.tvOperationBtn = (TextView) bindings[4];
        this.tvTitle = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value, -1 or 1, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variable field exists to store the value; any id is reported as accepted.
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
    public static ActivityChickenRecoveryFindBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/activity_chicken_recovery_find_0".equals(view.getTag())) {
            // A null tag also lands here, since equals on null is false.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityChickenRecoveryFindBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
    }

}
