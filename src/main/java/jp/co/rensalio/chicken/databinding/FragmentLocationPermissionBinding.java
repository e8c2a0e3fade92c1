/*
 * Binds the fragment_location_permission layout, giving fields for the root LinearLayout, an
 * ImageView, the infoText TextView and the settingBtn TextView. inflate builds it from the layout
 * resource through DataBindingUtil, while bind wraps a view that is already inflated, after
 * checking its tag. No data flows into the views; mDirtyFlags only records whether a pass is
 * pending between invalidateAll and executeBindings.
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
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentLocationPermissionBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..3 go to the image, the info text and the settings button. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 1 to 3 are read back by the same numbers in the constructor.
        sViewsWithIds.put(R.id.imageView, 1);
        sViewsWithIds.put(R.id.infoText, 2);
        sViewsWithIds.put(R.id.settingBtn, 3);
    }
    // views
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final TextView infoText;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final TextView settingBtn;

    /**
     * Begins at -1 so the binding reads as pending before its first pass.
     */
    private long mDirtyFlags = -1;
    public FragmentLocationPermissionBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array size 4 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        // Each cast fails with ClassCastException if the layout puts another widget class at that
        // id.
        this.imageView = (ImageView) bindings[1];
        this.infoText = (TextView) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's plain tag, the layout string bind matched.
        this.mboundView0.setTag(null);
        this.settingBtn = (TextView) bindings[3];
        setRootTag(root);
        // Last step: the flag is set to 1 and a pass requested, after every field is assigned.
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
        return true;
    }

    @Override
    protected void executeBindings() {
        // Sets the flags to zero under the lock, ending the pending state that hasPendingBindings
        // reports.
        synchronized(this) {
            // Zero is the only value hasPendingBindings treats as settled.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentLocationPermissionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Takes no component argument and passes the default one; root and attachToRoot go
        // unchanged to DataBindingUtil.
        return DataBindingUtil.<FragmentLocationPermissionBinding>inflate(inflater, R.layout.fragment_location_permission, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentLocationPermissionBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/fragment_location_permission_0".equals(view.getTag())) {
            // A missing or foreign tag throws rather than returning a binding.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentLocationPermissionBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
    }

}
