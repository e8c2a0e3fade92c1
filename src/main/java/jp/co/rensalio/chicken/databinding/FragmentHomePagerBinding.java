/*
 * Gives typed access to the three views of the fragment_home_pager layout: a TabLayout and a
 * ViewPager inside a root LinearLayout exposed as containerMain. No expressions are bound. The two
 * child ids take slots 1 and 2, slot 0 is the root, and the constructor casts the mapBindings
 * array into the fields. The inflate overloads and bind all end in the constructor, and bind first
 * checks the root's layout tag. A single dirty flag, guarded by the binding's own lock, connects
 * invalidateAll, hasPendingBindings and executeBindings.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;

public class FragmentHomePagerBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The layout includes no other layouts.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tab_layout, 1);
        // These slots are the indices read back in the constructor: tab_layout becomes bindings[1]
        // and view_pager becomes bindings[2].
        sViewsWithIds.put(R.id.view_pager, 2);
    }
    // views
    @NonNull
    public final LinearLayout containerMain;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final ViewPager viewPager;
    /**
     * The starting value -1 is nonzero, so the binding reads as pending right after construction.
     */
    private long mDirtyFlags = -1L;

    public FragmentHomePagerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 3 is slot 2 plus one. Raising the highest slot without raising this count
        // would leave it outside the array.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.containerMain = (LinearLayout) bindings[0];
        // The root is kept in a public field here, and its layout marker tag is cleared, so
        // binding the same root again fails in bind.
        this.containerMain.setTag(null);
        this.tabLayout = (TabLayout) bindings[1];
        this.viewPager = (ViewPager) bindings[2];
        setRootTag(root);
        // Marks the binding dirty and schedules a pass that only resets the flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit represents the whole binding, so the flag is simply assigned.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Both the initial -1 and 0x1 are nonzero and report a pending pass.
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
            // The reset takes the same lock as invalidateAll, so the two never interleave on the
            // flag.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @NonNull
    public static FragmentHomePagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomePagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentHomePagerBinding>inflate(inflater, R.layout.fragment_home_pager, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentHomePagerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomePagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // The view is inflated detached, with a null parent and no attach, and then checked by
        // bind.
        return bind(inflater.inflate(R.layout.fragment_home_pager, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentHomePagerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentHomePagerBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only this exact tag string is accepted. A different or null tag throws a
        // RuntimeException naming it.
        if (!"layout/fragment_home_pager_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentHomePagerBinding(bindingComponent, view);
    }
}
