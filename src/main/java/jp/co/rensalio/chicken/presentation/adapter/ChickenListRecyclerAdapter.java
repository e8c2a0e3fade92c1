/*
 * Binds a list of chickens into recycler rows showing name, state text and icon. The name turns
 * the notification colour when ChickenManager reports an alert, and a tapped row is reported to
 * OnListener. Data arrives through setValues and is read at bind and click time. Each bind
 * replaces its row's click subscription inside one shared CompositeSubscription, which is cleared
 * when the adapter detaches from its RecyclerView.
 */
package jp.co.rensalio.chicken.presentation.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.RowChickenListBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.ui.ChickenIconView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ChickenListRecyclerAdapter extends RecyclerView.Adapter<ChickenListRecyclerAdapter.BindingHolder> {
  /**
   * Holds the current click subscription of every bound holder. clear() on detach unsubscribes
   * them all but keeps the container usable if the adapter is attached again.
   */
  private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

  private Context mContext;
  private OnListener mListener;
  private List<Chicken> mChickens = new ArrayList<>(); // Empty to avoid null Exception

  public ChickenListRecyclerAdapter(@NonNull Context context, @NonNull OnListener listener) {
    mContext = context;
    mListener = listener;
  }

  @Override
  public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_chicken_list, parent, false);
    return new BindingHolder(view);
  }

  @Override
  public void onBindViewHolder(BindingHolder holder, final int position) {
    // A position outside the list is logged and the row is left with whatever it last showed.
    if (position >= mChickens.size() || position == -1) {
      Log.w(getClass().getSimpleName(), "Invalid chicken position: " + position);
      return;
    }

    RowChickenListBinding binding = holder.getBinding();
    Chicken chicken = mChickens.get(position);
    // Computed once and used for both the icon and the name colour.
    boolean hasAlert = ChickenManager.hasAlert(chicken);

    binding.tvMorninName.setText(chicken.getName());
    binding.tvStatus.setText(ChickenManager.getStateText(chicken, mContext));
    holder.getChickenIconView().showIcon(
        chicken.getIcon(),
        false,
        hasAlert,
        chicken.getState()
    );

    // Both branches set a colour because a recycled row would otherwise keep the colour of the
    // chicken it showed before.
    if (hasAlert) {
      binding.tvMorninName.setTextColor(ContextCompat.getColor(mContext, R.color.notification));
    } else {
      binding.tvMorninName.setTextColor(ContextCompat.getColor(mContext, R.color.blk_main));
    }

    // The position is read at click time, so a tap follows items that moved. NO_POSITION means the
    // row has no current item, and that click is dropped. The holder's earlier click stream is
    // removed first, so a rebound row keeps one.
    mCompositeSubscription.remove(holder.mClicks);
    holder.mClicks = RxView.clicks(holder.itemView)
        .map(v -> holder.getAdapterPosition())
        .filter(integer -> integer != RecyclerView.NO_POSITION)
        .subscribe(integer -> {
          if (mChickens.get(integer) != null) {
            mListener.onClicked(mChickens.get(integer));
          }
        });
    mCompositeSubscription.add(holder.mClicks);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // Unsubscribes every row's click stream before the adapter leaves the RecyclerView, so no
    // holder keeps delivering taps.
    mCompositeSubscription.clear();
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public int getItemCount() {
    return (mChickens != null) ? mChickens.size() : 0;
  }

  /**
   * Keeps the given list reference and does not notify, so the caller must signal the change for
   * rows to rebind.
   */
  public void setValues(List<Chicken> chickens) {
    mChickens = chickens;
  }

  static class BindingHolder extends RecyclerView.ViewHolder {
    private final RowChickenListBinding mBinding;
    private final ChickenIconView mChickenIcon;
    /**
     * The click subscription from this holder's latest bind, or null before the first bind.
     */
    private Subscription mClicks = null;

    BindingHolder(View view) {
      super(view);
      mBinding = RowChickenListBinding.bind(view);
      // The icon view is looked up by id on the row rather than taken from the binding.
      mChickenIcon = (ChickenIconView) view.findViewById(R.id.ic_chicken);
    }

    @NonNull
    RowChickenListBinding getBinding() {
      return mBinding;
    }

    @NonNull
    ChickenIconView getChickenIconView() {
      return mChickenIcon;
    }
  }

  public interface OnListener {
    void onClicked(@NonNull Chicken chicken);
  }
}
