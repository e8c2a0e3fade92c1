/*
 * Wires the six views of the fragment_chicken_list layout into typed fields: a RecyclerView, a
 * CoordinatorLayout, and a floating actions menu with two buttons from the getbase library. No
 * expressions are bound. Five ids take slots 1 to 5, slot 0 is the root LinearLayout exposed as
 * rootView, and the constructor casts each entry of the mapBindings array. All the static
 * factories reach the constructor, and bind first checks that the root carries this layout's tag.
 * The dirty flag is read and written only inside blocks synchronized on the binding.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import jp.co.rensalio.chicken.R;

public class FragmentChickenListBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because no other layout is included.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.first_coordinator_layout, 1);
        sViewsWithIds.put(R.id.list_bluetooth_device, 2);
        sViewsWithIds.put(R.id.multiple_actions, 3);
        sViewsWithIds.put(R.id.action_new, 4);
        // Slots 4 and 5 are the two buttons. Their cast type in the constructor must match the
        // class declared for these ids in the layout.
        sViewsWithIds.put(R.id.action_share, 5);
    }
    // views
    @NonNull
    public final FloatingActionButton actionNew;
    @NonNull
    public final FloatingActionButton actionShare;
    @NonNull
    public final CoordinatorLayout firstCoordinatorLayout;
    @NonNull
    public final RecyclerView listBluetoothDevice;
    @NonNull
    public final FloatingActionsMenu multipleActions;
    @NonNull
    public final LinearLayout rootView;
    /**
     * Begins nonzero (-1), so the binding counts as pending until its first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentChickenListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The size 6 is the highest slot, 5 for actionShare, plus one.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.actionNew = (FloatingActionButton) bindings[4];
        this.actionShare = (FloatingActionButton) bindings[5];
        this.firstCoordinatorLayout = (CoordinatorLayout) bindings[1];
        // Only the RecyclerView reference is stored. Its adapter and layout manager are not set in
        // this class.
        this.listBluetoothDevice = (RecyclerView) bindings[2];
        this.multipleActions = (FloatingActionsMenu) bindings[3];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the root's layout marker tag, which makes a repeated bind on the same view throw.
        this.rootView.setTag(null);
        setRootTag(root);
        // Sets the single dirty bit and asks for a pass that only clears it again.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigned rather than OR-ed because one bit stands for the whole binding.
                mDirtyFlags = 0x1L;
        }
        // Scheduling happens outside the lock, after the flag has been stored.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero means pending, so the initial -1 and the value 0x1 both report true.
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
    public static FragmentChickenListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentChickenListBinding>inflate(inflater, R.layout.fragment_chicken_list, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static FragmentChickenListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenListBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.fragment_chicken_list, null, false), bindingComponent);
    }
    @NonNull
    public static FragmentChickenListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentChickenListBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Requires this exact tag string. Any other value, including null, throws, and the message
        // shows that tag.
        if (!"layout/fragment_chicken_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentChickenListBinding(bindingComponent, view);
    }
}
