/*
 * Binds the fragment_position_change layout, exposing the root LinearLayout, the ivLeft and
 * ivRight images and the tvReverise and tvRegText text views as fields filled by slot from
 * mapBindings. Nothing is bound into them; mDirtyFlags moves from -1 to 1 on invalidateAll and to
 * 0 on executeBindings, and hasPendingBindings reports whether it is nonzero. bind guards
 * construction with a tag check.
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

public class FragmentPositionChangeBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..4 go to the two position images and the two buttons. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.ivLeft, 1);
        sViewsWithIds.put(R.id.ivRight, 2);
        // tvReverise is slot 3 and tvRegText slot 4, the reverse of their field order.
        sViewsWithIds.put(R.id.tvReverise, 3);
        sViewsWithIds.put(R.id.tvRegText, 4);
    }
    // views
    @NonNull
    public final ImageView ivLeft;
    @NonNull
    public final ImageView ivRight;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView tvRegText;
    @NonNull
    public final TextView tvReverise;

    /**
     * Nonzero from the start, so a fresh binding counts as pending.
     */
    private long mDirtyFlags = -1;
    public FragmentPositionChangeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 5 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        // Both images are read by slot, 1 and 2, and must be ImageView or the cast throws.
        this.ivLeft = (ImageView) bindings[1];
        this.ivRight = (ImageView) bindings[2];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the root's plain tag, which carried the layout string.
        this.rootView.setTag(null);
        this.tvRegText = (TextView) bindings[4];
        this.tvReverise = (TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        // Called after the lock is released; the base class schedules the binding pass.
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
        // No variable is kept, so the value is dropped and true returned for any id.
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
    public static FragmentPositionChangeBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/fragment_position_change_0".equals(view.getTag())) {
            // A null or mismatched tag throws, naming the tag found.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentPositionChangeBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
    }

}
