/*
 * Holds typed references to the ten views of the fragment_chicken_edit_movement layout, including
 * a Spinner and an ImageView, and binds no data expressions. Nine view ids are mapped to slots 1
 * to 9. The constructor casts each slot of the mapBindings array to its widget type, and the root
 * LinearLayout comes from slot 0 as rootView. Callers get an instance from the inflate overloads
 * or from bind on an already inflated view, and bind requires that view's layout tag. The dirty
 * flag starts set, is set again by invalidateAll and is cleared by executeBindings, all under a
 * lock on the binding.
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
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentChickenEditMovementBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // This layout includes no other layouts.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvTitle, 1);
        sViewsWithIds.put(R.id.textView11, 2);
        sViewsWithIds.put(R.id.textView18, 3);
        sViewsWithIds.put(R.id.imageView7, 4);
        sViewsWithIds.put(R.id.textView17, 5);
        sViewsWithIds.put(R.id.spinner, 6);
        sViewsWithIds.put(R.id.tvMoveTest, 7);
        sViewsWithIds.put(R.id.tvUnResolve, 8);
        // Each slot here is an index into the constructor's array. The widget type of the cast
        // there must match the view behind the id, or the cast throws ClassCastException.
        sViewsWithIds.put(R.id.tvDuration, 9);
    }
    // views
    @NonNull
    public final ImageView imageView7;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final Spinner spinner;
    @NonNull
    public final TextView textView11;
    @NonNull
    public final TextView textView17;
    @NonNull
    public final TextView textView18;
    @NonNull
    public final TextView tvDuration;
    @NonNull
    public final TextView tvMoveTest;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvUnResolve;
    /**
     * Nonzero from the start (-1), so hasPendingBindings is true until executeBindings clears it.
     */
    private long mDirtyFlags = -1L;

    public FragmentChickenEditMovementBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size of 10 covers slot 9, used for tvDuration, plus slot 0 for the root.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.imageView7 = (ImageView) bindings[4];
        this.rootView = (LinearLayout) bindings[0];
        // Drops the layout marker from the root's tag. Because of this, bind cannot be called a
        // second time on the same root view.
        this.rootView.setTag(null);
        // The Spinner is only referenced here. Its adapter and listeners are not set by this
        // binding.
        this.spinner = (Spinner) bindings[6];
        this.textView11 = (TextView) bindings[2];
        this.textView17 = (TextView) bindings[5];
        this.textView18 = (TextView) bindings[3];
        this.tvDuration = (TextView) bindings[9];
        this.tvMoveTest = (TextView) bindings[7];
        this.tvTitle = (TextView) bindings[1];
        this.tvUnResolve = (TextView) bindings[8];
        setRootTag(root);
        // Sets the flag and schedules a binding pass, which does nothing beyond clearing the flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The flag is assigned 0x1 because the binding tracks a single dirty bit.
                mDirtyFlags = 0x1L;
        }
        // Called after the lock is released, so a pass that runs in response reads the flag
        // already set.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag, including the starting -1, means a pass is still due.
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
        synchronized(this) {
            // Clearing under the lock keeps this write from interleaving with invalidateAll
            // setting the flag.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @NonNull
    public static FragmentChickenEditMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentChickenEditMovementBinding>inflate(inflater, R.layout.fragment_chicken_edit_movement, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentChickenEditMovementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditMovementBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_chicken_edit_movement, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentChickenEditMovementBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditMovementBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root whose tag equals this exact string is accepted. A null tag also fails and
        // the message shows "null".
        if (!"layout/fragment_chicken_edit_movement_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentChickenEditMovementBinding(bindingComponent, view);
    }
}
