/*
 * Binds the root LinearLayout and the gvIcon GridView of the activity_chicken_edit_icon layout to
 * typed fields. The inflate methods end in DataBindingUtil or in bind; bind checks the root's tag
 * before the constructor maps the tree into two slots and casts them. The binding has no
 * variables, so invalidateAll and executeBindings only set and clear one dirty bit.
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
import android.widget.GridView;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;

public class ActivityChickenEditIconBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // gvIcon takes slot 1, after the root at slot 0, which matches the 2 slots the constructor
        // asks mapBindings for.
        sViewsWithIds.put(R.id.gvIcon, 1);
    }
    // views
    @NonNull
    public final GridView gvIcon;
    @NonNull
    public final LinearLayout rootView;

    /**
     * The -1 start keeps hasPendingBindings true until the first executeBindings; invalidateAll
     * then stores 1.
     */
    private long mDirtyFlags = -1;
    public ActivityChickenEditIconBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Collects the root and gvIcon in one pass. If gvIcon is not a GridView in the layout, the
        // cast below throws ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.gvIcon = (GridView) bindings[1];
        this.rootView = (LinearLayout) bindings[0];
        // Removes the plain tag that bind matched against the layout marker.
        this.rootView.setTag(null);
        // Records this binding on the root view, where DataBindingUtil can find it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The flag is written under the lock so that other threads calling hasPendingBindings see
        // it, and only then is the rebind scheduled.
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any non-zero flag, including the initial -1, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables are declared, so each call is ignored and returns true.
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
    public static ActivityChickenEditIconBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the parent and attachToRoot through to DataBindingUtil, using the default
        // component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditIconBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActivityChickenEditIconBinding>inflate(inflater, R.layout.activity_chicken_edit_icon, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditIconBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditIconBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent, so no parent's layout parameters apply, and then checks the
        // tag through bind.
        return bind(inflater.inflate(R.layout.activity_chicken_edit_icon, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditIconBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditIconBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view without this layout's marker tag, or with a null tag, throws RuntimeException
        // naming the tag it found.
        if (!"layout/activity_chicken_edit_icon_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityChickenEditIconBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // No observed fields are bound, so false is always returned.
      return false;
    }

}
