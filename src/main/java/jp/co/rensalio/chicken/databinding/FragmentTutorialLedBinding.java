/*
 * Keeps typed references to the views of the LED tutorial layout. A binding comes either from
 * inflate, which passes the layout id to DataBindingUtil, or from bind on an existing view, which
 * first checks the root's layout tag. Both paths reach the constructor, which fills the fields
 * from mapBindings and marks the binding dirty. mDirtyFlags, guarded by the object's lock, is the
 * only mutable state; executeBindings only clears it, since nothing is bound to the views.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentTutorialLedBinding extends ViewDataBinding {

    /**
     * Null because this layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..4 go to the video container, the start layer and the two buttons. The root fills
     * slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.llContent, 1);
        sViewsWithIds.put(R.id.startLayer, 2);
        sViewsWithIds.put(R.id.tvNext, 3);
        sViewsWithIds.put(R.id.tvLedError, 4);
    }
    // views
    @NonNull
    public final LinearLayout llContent;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final LinearLayout startLayer;
    @NonNull
    public final TextView tvLedError;
    @NonNull
    public final TextView tvNext;

    /**
     * All bits set until invalidateAll in the constructor sets it to 0x1.
     */
    private long mDirtyFlags = -1;
    public FragmentTutorialLedBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 5 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.llContent = (LinearLayout) bindings[1];
        this.mboundView0 = (FrameLayout) bindings[0];
        // The root's layout tag is dropped here, and setRootTag then stores this binding on the
        // root instead.
        this.mboundView0.setTag(null);
        this.startLayer = (LinearLayout) bindings[2];
        // tvLedError reads slot 4 and tvNext slot 3, the reverse of their declaration order,
        // following the put calls above.
        this.tvLedError = (TextView) bindings[4];
        this.tvNext = (TextView) bindings[3];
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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Any variable id is reported as handled and its value is ignored.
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
    public static FragmentTutorialLedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The inflated root must carry the tag that bind checks, otherwise building the binding
        // fails.
        return DataBindingUtil.<FragmentTutorialLedBinding>inflate(inflater, R.layout.fragment_tutorial_led, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentTutorialLedBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // On a mismatch, the exception message includes the tag that was actually found, or "null"
        // when there is none.
        if (!"layout/fragment_tutorial_led_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentTutorialLedBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // Always false: with zero observed fields, no change can mark the binding dirty.
      return false;
    }

}
