/*
 * Exposes the views of the activity_chicken_edit layout as typed final fields, so callers reach
 * them without lookups. A binding comes from the static inflate methods or from bind on an
 * existing view. bind checks the root view's tag first, and the constructor then collects the tree
 * into an array of slots and casts each slot into its field. No variables or observed fields are
 * declared, so the dirty-flag cycle of invalidateAll, requestRebind and executeBindings sets and
 * clears one bit without touching any view.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class ActivityChickenEditBinding extends ViewDataBinding {

    /**
     * With no included layouts, mapBindings has no include slots to fill.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps each view id to the slot the constructor reads it from. Slot 0 holds the root, so the
     * listed ids start at 1.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // These 18 entries fill slots 1 to 18, which together with the root make the 19 slots
        // passed to mapBindings.
        sViewsWithIds.put(R.id.scrollView3, 1);
        sViewsWithIds.put(R.id.imageView4, 2);
        sViewsWithIds.put(R.id.tvMorninStatus, 3);
        sViewsWithIds.put(R.id.ivBatery, 4);
        sViewsWithIds.put(R.id.llMorninIcon, 5);
        sViewsWithIds.put(R.id.ivMorninIcon, 6);
        sViewsWithIds.put(R.id.llName, 7);
        sViewsWithIds.put(R.id.tvName, 8);
        sViewsWithIds.put(R.id.llPosition, 9);
        sViewsWithIds.put(R.id.textView9, 10);
        sViewsWithIds.put(R.id.tvPosition, 11);
        sViewsWithIds.put(R.id.llMoveTime, 12);
        sViewsWithIds.put(R.id.tvMoveTime, 13);
        sViewsWithIds.put(R.id.llPower, 14);
        sViewsWithIds.put(R.id.tvPower, 15);
        sViewsWithIds.put(R.id.llFarmware, 16);
        sViewsWithIds.put(R.id.tvFirmTitle, 17);
        sViewsWithIds.put(R.id.tvFarmware, 18);
    }
    // views
    @NonNull
    public final ImageView imageView4;
    @NonNull
    public final ImageView ivBatery;
    @NonNull
    public final ImageView ivMorninIcon;
    @NonNull
    public final LinearLayout llFarmware;
    @NonNull
    public final LinearLayout llMorninIcon;
    @NonNull
    public final LinearLayout llMoveTime;
    @NonNull
    public final LinearLayout llName;
    @NonNull
    public final LinearLayout llPosition;
    @NonNull
    public final LinearLayout llPower;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final ScrollView scrollView3;
    @NonNull
    public final TextView textView9;
    @NonNull
    public final TextView tvFarmware;
    @NonNull
    public final TextView tvFirmTitle;
    @NonNull
    public final TextView tvMorninStatus;
    @NonNull
    public final TextView tvMoveTime;
    @NonNull
    public final TextView tvName;
    @NonNull
    public final TextView tvPosition;
    @NonNull
    public final TextView tvPower;

    /**
     * Starts at -1 so the binding counts as pending before anything else runs. From the
     * constructor's invalidateAll onward, only the value 0x1 or 0 is stored.
     */
    private long mDirtyFlags = -1;
    /**
     * Builds the binding over a root view of this layout; the bind methods check the root's tag
     * before calling here.
     */
    public ActivityChickenEditBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Walks the tree under root once and returns 19 slots: the root at 0 and each listed view
        // at its mapped index. Each cast below must match the view's type in the layout, or it
        // throws ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds);
        this.imageView4 = (ImageView) bindings[2];
        this.ivBatery = (ImageView) bindings[4];
        this.ivMorninIcon = (ImageView) bindings[6];
        this.llFarmware = (LinearLayout) bindings[16];
        this.llMorninIcon = (LinearLayout) bindings[5];
        this.llMoveTime = (LinearLayout) bindings[12];
        this.llName = (LinearLayout) bindings[7];
        this.llPosition = (LinearLayout) bindings[9];
        this.llPower = (LinearLayout) bindings[14];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the plain tag on the root, which is the tag that bind compared with the layout's
        // marker.
        this.rootView.setTag(null);
        this.scrollView3 = (ScrollView) bindings[1];
        this.textView9 = (TextView) bindings[10];
        this.tvFarmware = (TextView) bindings[18];
        this.tvFirmTitle = (TextView) bindings[17];
        this.tvMorninStatus = (TextView) bindings[3];
        this.tvMoveTime = (TextView) bindings[13];
        this.tvName = (TextView) bindings[8];
        this.tvPosition = (TextView) bindings[11];
        this.tvPower = (TextView) bindings[15];
        // Links the root view to this binding, so DataBindingUtil can find the binding from the
        // view later.
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, which here only clears the flag again.
        invalidateAll();
    }

    /**
     * Writes the dirty bit under the lock, so hasPendingBindings on another thread sees it, and
     * then asks the base class to schedule executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Returns true from construction until executeBindings runs, and again after each
     * invalidateAll until the next rebind.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no layout variables, any id and value is ignored and true is returned.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        // Clears the flags under the lock, so hasPendingBindings stays false until the next
        // invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * Passes the parent and attachToRoot on to DataBindingUtil with this layout's resource and the
     * default component.
     */
    @NonNull
    public static ActivityChickenEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActivityChickenEditBinding>inflate(inflater, R.layout.activity_chicken_edit, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates with no parent and without attaching, then wraps the new view through bind, so no
     * parent's layout parameters apply to the root.
     */
    @NonNull
    public static ActivityChickenEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.activity_chicken_edit, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityChickenEditBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Accepts only a view whose tag equals this layout's marker string. Any other tag, null
     * included, throws RuntimeException with the tag it found.
     */
    @NonNull
    public static ActivityChickenEditBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/activity_chicken_edit_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityChickenEditBinding(bindingComponent, view);
    }


    /**
     * No observable fields are bound, so a change is never handled and false is returned.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
    }

}
