/*
 * Binds the fragment_share_receiver_qr layout: the llQRRead LinearLayout and the tvShareQA
 * TextView become public fields, and the root LinearLayout a private one. No values are bound;
 * mDirtyFlags holds the pending state that invalidateAll sets, executeBindings clears and
 * hasPendingBindings reads. bind, with or without a component, only constructs after the root's
 * tag matches this layout.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentShareReceiverQrBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * llQRRead takes slot 1 and tvShareQA slot 2. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // llQRRead is slot 1 and tvShareQA slot 2, matching the casts in the constructor.
        sViewsWithIds.put(R.id.llQRRead, 1);
        sViewsWithIds.put(R.id.tvShareQA, 2);
    }
    // views
    @NonNull
    public final LinearLayout llQRRead;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView tvShareQA;

    /**
     * -1 is nonzero, so a new binding is pending until its first pass.
     */
    private long mDirtyFlags = -1;
    public FragmentShareReceiverQrBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 3 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        // llQRRead must be a LinearLayout and tvShareQA a TextView, or the casts throw.
        this.llQRRead = (LinearLayout) bindings[1];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the plain tag of the root, which held the layout string.
        this.mboundView0.setTag(null);
        this.tvShareQA = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        // Schedules a pass after the flag is set; the lock is not held here.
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
        // Returns true for every id while storing nothing.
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
    public static FragmentShareReceiverQrBinding bind(@NonNull View view) {
        // Uses the default component and defers to the overload below.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentShareReceiverQrBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/fragment_share_receiver_qr_0".equals(view.getTag())) {
            // The message carries whatever tag was found, null included.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentShareReceiverQrBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
    }

}
