/*
 * Exposes the views of the activity_chicken_firmware layout as typed fields: title and message
 * TextViews, an image, a progress bar, and three LinearLayouts named bt*, each listed with a
 * TextView. The static inflate and bind methods create the binding; bind checks the root's tag,
 * and the constructor maps the tree into 11 slots and casts each one into its field. No variables
 * are bound, so the dirty flag only tracks whether a rebind was requested since the last
 * executeBindings.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

public class ActivityChickenFirmwareBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Each view id maps to the slot the constructor reads; the root takes slot 0, so the ids here
     * run from 1 to 10.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // These ten entries plus the root make the 11 slots passed to mapBindings; a new id needs
        // its own index and a matching field assignment.
        sViewsWithIds.put(R.id.tvTitle, 1);
        sViewsWithIds.put(R.id.tvMessage, 2);
        sViewsWithIds.put(R.id.ivMorninImage, 3);
        sViewsWithIds.put(R.id.pbProgress, 4);
        sViewsWithIds.put(R.id.btFinish, 5);
        sViewsWithIds.put(R.id.tvFinishBtn, 6);
        sViewsWithIds.put(R.id.btCancel, 7);
        sViewsWithIds.put(R.id.tvCancelBtn, 8);
        sViewsWithIds.put(R.id.btStartDfu, 9);
        sViewsWithIds.put(R.id.tvStartDfu, 10);
    }
    // views
    @NonNull
    public final LinearLayout btCancel;
    @NonNull
    public final LinearLayout btFinish;
    @NonNull
    public final LinearLayout btStartDfu;
    @NonNull
    public final ImageView ivMorninImage;
    @NonNull
    public final ProgressBar pbProgress;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView tvCancelBtn;
    @NonNull
    public final TextView tvFinishBtn;
    @NonNull
    public final TextView tvMessage;
    @NonNull
    public final TextView tvStartDfu;
    @NonNull
    public final TextView tvTitle;

    /**
     * The -1 start marks the binding as pending from the start; the constructor's invalidateAll
     * replaces it with 1.
     */
    private long mDirtyFlags = -1;
    public ActivityChickenFirmwareBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Returns the root at 0 and each listed view at its index. Every cast below must match the
        // type the layout declares for that view, or it throws ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.btCancel = (LinearLayout) bindings[7];
        this.btFinish = (LinearLayout) bindings[5];
        this.btStartDfu = (LinearLayout) bindings[9];
        this.ivMorninImage = (ImageView) bindings[3];
        this.pbProgress = (ProgressBar) bindings[4];
        this.rootView = (LinearLayout) bindings[0];
        // Clears the plain tag that bind compared with the layout marker.
        this.rootView.setTag(null);
        this.tvCancelBtn = (TextView) bindings[8];
        this.tvFinishBtn = (TextView) bindings[6];
        this.tvMessage = (TextView) bindings[2];
        this.tvStartDfu = (TextView) bindings[10];
        this.tvTitle = (TextView) bindings[1];
        // Stores this binding on the root so DataBindingUtil can return it for that view.
        setRootTag(root);
        // Requests the first rebind, which clears the flag without changing any view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock publishes the flag to hasPendingBindings on other threads before requestRebind
        // schedules executeBindings.
        synchronized (this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work from construction, or from any invalidateAll, until executeBindings
        // runs.
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No layout variables exist, so any id and value is ignored and true is returned.
        return true;
    }

    @Override
    protected void executeBindings() {
        // Clears the flags under the lock, so hasPendingBindings turns false until the next
        // invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityChickenFirmwareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component and hands the parent and attachToRoot to DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenFirmwareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.<ActivityChickenFirmwareBinding>inflate(inflater, R.layout.activity_chicken_firmware, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityChickenFirmwareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenFirmwareBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with a null parent and no attachment, so the root gets no parent's layout
        // parameters, and then wraps the view through bind.
        return bind(inflater.inflate(R.layout.activity_chicken_firmware, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityChickenFirmwareBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityChickenFirmwareBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a view tagged with this layout's marker is accepted; any other tag, null included,
        // throws RuntimeException with the tag it found.
        if (!"layout/activity_chicken_firmware_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityChickenFirmwareBinding(bindingComponent, view);
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      // No observable fields are tracked, so a change is never handled.
      return false;
    }

}
