/*
 * Holds direct references to the views of the timer list layout, looked up once by id when the
 * binding is built. bind checks the root view's layout tag and then calls the constructor. The
 * constructor walks the view tree with mapBindings, stores each view by its slot and marks the
 * binding dirty. The only state is mDirtyFlags, read and written under the object's lock:
 * invalidateAll sets it, executeBindings clears it, and hasPendingBindings reports whether it is
 * non-zero. No variables or observed fields are bound, so a rebind touches no view.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import jp.co.rensalio.chicken.R;

public class FragmentTimerListBinding extends ViewDataBinding {

    /**
     * Null because the layout includes no other layouts, so mapBindings has none to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Slots 1..5 go to the coordinator layout, the refresh layout with its list, the empty message
     * and the add button. The root fills slot 0.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.first_coordinator_layout, 1);
        sViewsWithIds.put(R.id.refresh, 2);
        sViewsWithIds.put(R.id.list_timer, 3);
        sViewsWithIds.put(R.id.ivNoTimerMessage, 4);
        sViewsWithIds.put(R.id.first_fab, 5);
    }
    // views
    @NonNull
    public final CoordinatorLayout firstCoordinatorLayout;
    @NonNull
    public final AddFloatingActionButton firstFab;
    @NonNull
    public final TextView ivNoTimerMessage;
    @NonNull
    public final RecyclerView listTimer;
    @NonNull
    private final FrameLayout mboundView0;
    @NonNull
    public final SwipeRefreshLayout refresh;

    /**
     * Starts with every bit set, and the constructor's invalidateAll then replaces it with 0x1, so
     * a new binding always reports pending work.
     */
    private long mDirtyFlags = -1;
    public FragmentTimerListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 is the number of observed local fields, which matches onFieldChange never handling
        // a change.
        super(bindingComponent, root, 0);
        // The array size 6 must exceed the highest slot in sViewsWithIds by one.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.firstCoordinatorLayout = (CoordinatorLayout) bindings[1];
        this.firstFab = (AddFloatingActionButton) bindings[5];
        this.ivNoTimerMessage = (TextView) bindings[4];
        this.listTimer = (RecyclerView) bindings[3];
        this.mboundView0 = (FrameLayout) bindings[0];
        // Clears the layout tag that bind checked, before setRootTag attaches this binding to the
        // root.
        this.mboundView0.setTag(null);
        this.refresh = (SwipeRefreshLayout) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        // Called after the lock is released. It asks the base class to schedule executeBindings
        // rather than running it here.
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
        // Accepts any id and any value without storing it, and always reports true.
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
    public static FragmentTimerListBinding bind(@NonNull View view) {
        // Uses the process-wide default component, which is null unless one has been set through
        // DataBindingUtil.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static FragmentTimerListBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view with no tag fails too, because equals(null) is false, and the message then ends
        // in "null".
        if (!"layout/fragment_timer_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentTimerListBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // No field is observed, so no change ever asks for a rebind.
      return false;
    }

}
