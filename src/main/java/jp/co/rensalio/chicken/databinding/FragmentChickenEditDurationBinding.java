/*
 * Gives typed access to the seven views of the fragment_chicken_edit_duration layout, without any
 * bound expressions. The static table assigns tvTitle, textView11, etSecond, textView23, tvNext
 * and tvPower the slots 1 to 6. The constructor turns the array from mapBindings into fields, and
 * slot 0 is the root LinearLayout exposed as rootView. The inflate overloads either go through
 * DataBindingUtil or inflate detached and pass the result to bind, which rejects a root without
 * the matching layout tag. mDirtyFlags is the only mutable state, and every method that touches it
 * locks on the binding.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class FragmentChickenEditDurationBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included layouts, so nothing nested is bound.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvTitle, 1);
        sViewsWithIds.put(R.id.textView11, 2);
        sViewsWithIds.put(R.id.etSecond, 3);
        sViewsWithIds.put(R.id.textView23, 4);
        sViewsWithIds.put(R.id.tvNext, 5);
        // Slot numbers must stay in step with the casts in the constructor. For example, etSecond
        // is slot 3 here and is read from bindings[3] as an EditText.
        sViewsWithIds.put(R.id.tvPower, 6);
    }
    // views
    @NonNull
    public final EditText etSecond;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView textView11;
    @NonNull
    public final TextView textView23;
    @NonNull
    public final TextView tvNext;
    @NonNull
    public final TextView tvPower;
    @NonNull
    public final TextView tvTitle;
    /**
     * The initial -1 is nonzero, so the binding counts as pending from construction until the
     * first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentChickenEditDurationBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 7 is the highest slot, 6 for tvPower, plus one for the root in slot 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.etSecond = (EditText) bindings[3];
        this.rootView = (LinearLayout) bindings[0];
        // Removes the layout marker from the root's plain tag after mapBindings has read the tree.
        // A later bind on this same view therefore fails its tag check.
        this.rootView.setTag(null);
        this.textView11 = (TextView) bindings[2];
        this.textView23 = (TextView) bindings[4];
        this.tvNext = (TextView) bindings[5];
        this.tvPower = (TextView) bindings[6];
        this.tvTitle = (TextView) bindings[1];
        setRootTag(root);
        // Leaves the flag at 0x1 and schedules a pass that only resets it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit covers the whole binding, so the flag is assigned rather than combined.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads the flag under the same lock the writers take, so a half-finished update is
            // never observed.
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
            // The flags are zeroed under the same lock that invalidateAll takes.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @NonNull
    public static FragmentChickenEditDurationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditDurationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentChickenEditDurationBinding>inflate(inflater, R.layout.fragment_chicken_edit_duration, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentChickenEditDurationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditDurationBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_chicken_edit_duration, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentChickenEditDurationBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenEditDurationBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The tag must match this exact string. A view inflated from another layout carries a
        // different string and causes a RuntimeException naming that tag.
        if (!"layout/fragment_chicken_edit_duration_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentChickenEditDurationBinding(bindingComponent, view);
    }
}
