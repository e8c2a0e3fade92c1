/*
 * Binds the activity_timer_edit layout, mapping ten views below the root LinearLayout to slots 1
 * through 10 and exposing each, plus the root, as a public field. The rows and their text views
 * carry no bound data; the binding only tracks whether a pass is pending through mDirtyFlags,
 * which invalidateAll sets and executeBindings clears. bind refuses any view whose tag does not
 * name this layout.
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

public class ActivityTimerEditBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..10 go to the action, time, weekday and memo rows with their values, then the save
     * button. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Row containers and their text views alternate: llTime is 4 with tvTime 5, llYoubi 6 with
        // tvYoubi 7, llMemo 8 with tvMemo 9.
        sViewsWithIds.put(R.id.llActionBackground, 1);
        sViewsWithIds.put(R.id.llAction, 2);
        sViewsWithIds.put(R.id.ivAction, 3);
        sViewsWithIds.put(R.id.llTime, 4);
        sViewsWithIds.put(R.id.tvTime, 5);
        sViewsWithIds.put(R.id.llYoubi, 6);
        sViewsWithIds.put(R.id.tvYoubi, 7);
        sViewsWithIds.put(R.id.llMemo, 8);
        sViewsWithIds.put(R.id.tvMemo, 9);
        // tvSave holds the top slot, 10, which fixes the array size of 11 in the constructor.
        sViewsWithIds.put(R.id.tvSave, 10);
    }
    // views
    @NonNull
    public final ImageView ivAction;
    @NonNull
    public final LinearLayout llAction;
    @NonNull
    public final LinearLayout llActionBackground;
    @NonNull
    public final LinearLayout llMemo;
    @NonNull
    public final LinearLayout llTime;
    @NonNull
    public final LinearLayout llYoubi;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView tvMemo;
    @NonNull
    public final TextView tvSave;
    @NonNull
    public final TextView tvTime;
    @NonNull
    public final TextView tvYoubi;

    /**
     * -1 at construction keeps hasPendingBindings true until a pass has run.
     */
    private long mDirtyFlags = -1;
    public ActivityTimerEditBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 0 means no observed fields for the base class to track.
        super(bindingComponent, root, 0);
        // The array size 11 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        // Casts follow slot order in the map, not field order; ivAction is slot 3, between
        // llAction at 2 and llTime at 4.
        this.ivAction = (ImageView) bindings[3];
        this.llAction = (LinearLayout) bindings[2];
        this.llActionBackground = (LinearLayout) bindings[1];
        this.llMemo = (LinearLayout) bindings[8];
        this.llTime = (LinearLayout) bindings[4];
        this.llYoubi = (LinearLayout) bindings[6];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the root's plain tag, which held the layout string bind compares.
        this.rootView.setTag(null);
        this.tvMemo = (TextView) bindings[9];
        this.tvSave = (TextView) bindings[10];
        this.tvTime = (TextView) bindings[5];
        this.tvYoubi = (TextView) bindings[7];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                // 0x1L is the single flag bit; any nonzero value reads as pending.
                mDirtyFlags = 0x1L;
        }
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
        // Returns true for any id without storing the value.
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
    public static ActivityTimerEditBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/activity_timer_edit_0".equals(view.getTag())) {
            // The thrown message appends the tag found, null or otherwise.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityTimerEditBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // Nothing is observed, so every change report is ignored.
      return false;
    }

}
