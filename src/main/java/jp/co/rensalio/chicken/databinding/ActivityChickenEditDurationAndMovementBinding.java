/*
 * Gives typed access to the root and content LinearLayouts of the
 * activity_chicken_edit_duration_and_movement layout. The inflate and bind methods create the
 * binding: bind checks the root's tag, and the constructor maps the tree into two slots and casts
 * them into the fields. Because no variables are bound, the dirty flag only records that a rebind
 * was asked for, and executeBindings clears it.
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

import jp.co.rensalio.chicken.R;

public class ActivityChickenEditDurationAndMovementBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Puts content_view in slot 1; slot 0 is the root, which gives the 2 slots requested in
        // the constructor.
        sViewsWithIds.put(R.id.content_view, 1);
    }
    // views
    @NonNull
    public final LinearLayout contentView;
    @NonNull
    public final LinearLayout rootView;

    /**
     * Starts at -1 so the binding counts as pending until the first executeBindings; invalidateAll
     * then narrows it to 1.
     */
    private long mDirtyFlags = -1;
    public ActivityChickenEditDurationAndMovementBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Returns the root at index 0 and content_view at index 1. A view of another type under
        // either id makes the cast below throw.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.contentView = (LinearLayout) bindings[1];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the root's plain tag, which bind compared with the layout marker.
        this.rootView.setTag(null);
        // Links the root to this binding so DataBindingUtil can look the binding up from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock makes the new flag visible to hasPendingBindings on other threads before the
        // rebind is requested.
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Stays true from construction, or from any invalidateAll, until executeBindings clears
        // the flag.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Nothing is bound by variable, so every id is ignored and true is returned.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Zeroes the flags under the lock, so a later hasPendingBindings returns false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component; the parent and attachToRoot go on to
        // DataBindingUtil unchanged.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActivityChickenEditDurationAndMovementBinding>inflate(inflater, R.layout.activity_chicken_edit_duration_and_movement, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The view is inflated with no parent, so no parent's layout parameters apply; bind then
        // checks its tag.
        return bind(inflater.inflate(R.layout.activity_chicken_edit_duration_and_movement, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditDurationAndMovementBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Any tag other than the layout marker, null included, ends in RuntimeException naming the
        // tag found.
        if (!"layout/activity_chicken_edit_duration_and_movement_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityChickenEditDurationAndMovementBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // No observed fields exist, so a change is never handled.
      return false;
    }

}
