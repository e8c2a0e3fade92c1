/*
 * Gives typed access to the views of the row_timer_list layout, with one final field for each view
 * that has an id. The binding comes either from inflating through DataBindingUtil or from binding
 * an existing root, and bind only accepts a root whose tag names this layout. The constructor
 * finds all views in one pass of mapBindings, using the id-to-slot table built in the static
 * block. The layout has no variables or observed fields, so the binding cycle only moves a dirty
 * flag: invalidateAll sets it and requests a rebind, executeBindings clears it, and
 * hasPendingBindings reports it.
 */
package jp.co.rensalio.chicken.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.ui.ChickenSmallIconView;

public class RowTimerListBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns; slot 0 is kept for the
     * root, which has no entry here.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Nonzero while bindings are pending: -1 after the constructor's first write, 1 after
     * invalidateAll, 0 after executeBindings. Every later read and write happens under
     * synchronized (this).
     */
    private long mDirtyFlags;
    @NonNull
    public final ChickenSmallIconView icChickenSmall1;
    @NonNull
    public final ChickenSmallIconView icChickenSmall2;
    @NonNull
    public final ChickenSmallIconView icChickenSmall3;
    @NonNull
    public final ChickenSmallIconView icChickenSmall4;
    @NonNull
    public final ImageView ivTimerIcon;
    @NonNull
    public final LinearLayout llTimeOffMask;
    @NonNull
    public final LinearLayout llTimerLayout;
    @NonNull
    public final LinearLayout llTimerList;
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    public final LinearLayout rlChickenList;
    @NonNull
    public final RelativeLayout rlTimerList;
    @NonNull
    public final SwitchCompat swEnable;
    @NonNull
    public final TextView tvLabel;
    @NonNull
    public final TextView tvTimerTime;
    
    static {
        // Slots 1 to 13 plus root slot 0 give the array size of 14 that the constructor passes to
        // mapBindings.
        sViewsWithIds = new SparseIntArray();
        RowTimerListBinding.sViewsWithIds.put(R.id.rlTimerList, 1);
        RowTimerListBinding.sViewsWithIds.put(R.id.llTimerList, 2);
        RowTimerListBinding.sViewsWithIds.put(R.id.ivTimerIcon, 3);
        RowTimerListBinding.sViewsWithIds.put(R.id.llTimerLayout, 4);
        RowTimerListBinding.sViewsWithIds.put(R.id.tvTimerTime, 5);
        RowTimerListBinding.sViewsWithIds.put(R.id.swEnable, 6);
        RowTimerListBinding.sViewsWithIds.put(R.id.tvLabel, 7);
        RowTimerListBinding.sViewsWithIds.put(R.id.rlChickenList, 8);
        RowTimerListBinding.sViewsWithIds.put(R.id.ic_chicken_small1, 9);
        RowTimerListBinding.sViewsWithIds.put(R.id.ic_chicken_small2, 10);
        RowTimerListBinding.sViewsWithIds.put(R.id.ic_chicken_small3, 11);
        RowTimerListBinding.sViewsWithIds.put(R.id.ic_chicken_small4, 12);
        RowTimerListBinding.sViewsWithIds.put(R.id.llTimeOffMask, 13);
    }
    
    public RowTimerListBinding(@NonNull final DataBindingComponent bindingComponent, @NonNull final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1;
        // Walks the view tree under root once. Each cast below must match the view type of its
        // slot in the layout, or a ClassCastException is thrown here.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 14, RowTimerListBinding.sIncludes, RowTimerListBinding.sViewsWithIds);
        this.icChickenSmall1 = (ChickenSmallIconView)bindings[9];
        this.icChickenSmall2 = (ChickenSmallIconView)bindings[10];
        this.icChickenSmall3 = (ChickenSmallIconView)bindings[11];
        this.icChickenSmall4 = (ChickenSmallIconView)bindings[12];
        this.ivTimerIcon = (ImageView)bindings[3];
        this.llTimeOffMask = (LinearLayout)bindings[13];
        this.llTimerLayout = (LinearLayout)bindings[4];
        this.llTimerList = (LinearLayout)bindings[2];
        this.mboundView0 = (LinearLayout)bindings[0];
        // Clears the layout tag that bind checked; setRootTag afterwards ties this binding object
        // to the root view.
        this.mboundView0.setTag(null);
        this.rlChickenList = (LinearLayout)bindings[8];
        this.rlTimerList = (RelativeLayout)bindings[1];
        this.swEnable = (SwitchCompat)bindings[6];
        this.tvLabel = (TextView)bindings[7];
        this.tvTimerTime = (TextView)bindings[5];
        this.setRootTag(root);
        // Marks everything pending and schedules a rebind, so hasPendingBindings is already true
        // when the constructor returns.
        this.invalidateAll();
    }
    
    @NonNull
    public static RowTimerListBinding bind(@NonNull final View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    public static RowTimerListBinding bind(@NonNull final View view, @Nullable final DataBindingComponent dataBindingComponent) {
        // The root of this layout carries the tag layout/row_timer_list_0. Any other view,
        // including one with a null tag, reaches the throw.
        if ("layout/row_timer_list_0".equals(view.getTag())) {
            return new RowTimerListBinding(dataBindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    
    @NonNull
    public static RowTimerListBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    public static RowTimerListBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final DataBindingComponent dataBindingComponent) {
        // Inflates with no parent and without attaching, then sends the new root through the tag
        // check in bind.
        return bind(layoutInflater.inflate(R.layout.row_timer_list, null, false), dataBindingComponent);
    }
    
    @NonNull
    public static RowTimerListBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean attachToRoot) {
        return inflate(layoutInflater, viewGroup, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    public static RowTimerListBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean attachToRoot, @Nullable final DataBindingComponent dataBindingComponent) {
        // Leaves inflating and binding to DataBindingUtil, which also attaches the root to
        // viewGroup when attachToRoot is true.
        return DataBindingUtil.<RowTimerListBinding>inflate(layoutInflater, R.layout.row_timer_list, viewGroup, attachToRoot, dataBindingComponent);
    }
    
    @Override
    protected void executeBindings() {
        // Only resets the dirty flags. The reset runs under the same lock as invalidateAll, so
        // the two never interleave.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        // Runs after the lock is released, so the rebind request is not made while this object's
        // monitor is held.
        this.requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // No observable objects are registered, so no field change ever calls for a rebind.
        return false;
    }
    
    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        // The layout declares no variables: every id is reported as accepted and the value is
        // dropped.
        return true;
    }
}
