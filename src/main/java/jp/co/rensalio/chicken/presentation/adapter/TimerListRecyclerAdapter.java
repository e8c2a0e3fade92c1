/*
 * Renders timers as recycler rows. Each row shows the time as HH:MM and the name followed by its
 * repeat days or a today/tomorrow label. Rows get open or close styling, which the disabled
 * styling overrides, along with an enable switch and up to four small icons for the chickens the
 * timer targets. setValues supplies both the chicken list and the timer list, and both are read at
 * bind time. Switch changes and row taps go to OnListener. Click subscriptions sit in a shared
 * CompositeSubscription that is cleared on detach.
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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.RowTimerListBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.presentation.ui.ChickenSmallIconView;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class TimerListRecyclerAdapter extends RecyclerView.Adapter<TimerListRecyclerAdapter.BindingHolder> {
  private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

  private Context mContext;
  private OnListener mListener;
  /**
   * The order of this list fixes which icon slot each chicken takes, the same in every row.
   */
  private List<Chicken> mChickens = new ArrayList<>(); // to prevent NPE
  private List<ChickenTimer> mTimers = new ArrayList<>(); // to prevent NPE

  public TimerListRecyclerAdapter(@NonNull Context context, @NonNull OnListener listener) {
    mContext = context;
    mListener = listener;
  }

  @Override
  public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_timer_list, parent, false);
    return new BindingHolder(view);
  }

  @Override
  public void onBindViewHolder(BindingHolder holder, final int position) {
    if (position >= mTimers.size()) {
      Log.w(getClass().getSimpleName(), "Invalid timer position: " + position);
      return;
    }
    ChickenTimer timer = mTimers.get(position);
    // Any action type other than OPEN is styled as a close timer.
    boolean isOpenTimer = (timer.getActionType() == ActionType.OPEN);
    // Only ACTIVE counts as enabled. Every other state gets the disabled look and an unchecked
    // switch.
    boolean isEnabled = (timer.getState() == TimerState.ACTIVE);

    RowTimerListBinding binding = holder.getBinding();

    // Locale.US keeps the digits ASCII. Hour 7 and minute 5 give "07:05".
    binding.tvTimerTime.setText(
        String.format(Locale.US, "%02d:%02d", timer.getHour(), timer.getMinute())
    );
    // daysString supplies its own separator, so the name and the days are simply joined here.
    binding.tvLabel.setText(
        String.format(Locale.US, "%s%s", timer.getName(), daysString(timer))
    );
    // タイマー行の色変更
    if (isOpenTimer) {
      binding.rlTimerList.setBackgroundResource(R.drawable.timer_card_bg_open);
      binding.rlChickenList.setBackgroundResource(R.drawable.bg_open_timer_list_mornin);
      if (isEnabled) {
        binding.ivTimerIcon.setImageResource(R.drawable.timer_tag_open);
      } else {
        binding.ivTimerIcon.setImageResource(R.drawable.timer_tag_open_inactive);
      }
    } else {
      binding.rlTimerList.setBackgroundResource(R.drawable.timer_card_bg_close);
      binding.rlChickenList.setBackgroundResource(R.drawable.bg_close_timer_list_mornin);
      if (isEnabled) {
        binding.ivTimerIcon.setImageResource(R.drawable.timer_tag_close);
      } else {
        binding.ivTimerIcon.setImageResource(R.drawable.timer_tag_close_inactive);
      }
    }
    // タイマー無効の場合色調整
    if (isEnabled) {
      binding.llTimeOffMask.setVisibility(View.INVISIBLE);
      binding.tvTimerTime.setTextColor(ContextCompat.getColor(mContext, R.color.wht_100));
      binding.tvLabel.setTextColor(ContextCompat.getColor(mContext, R.color.wht_100));
    } else {
      binding.llTimeOffMask.setVisibility(View.VISIBLE);
      binding.rlTimerList.setBackgroundResource(R.drawable.timer_card_bg_disable);
      binding.rlChickenList.setBackgroundResource(R.drawable.bg_inactive_timer_list_mornin);
      binding.tvTimerTime.setTextColor(ContextCompat.getColor(mContext, R.color.blk_disable));
      binding.tvLabel.setTextColor(ContextCompat.getColor(mContext, R.color.blk_disable));
    }
    // タイマーのスイッチ
    binding.swEnable.setOnCheckedChangeListener(null); // clear before updating the checked state
    binding.swEnable.setChecked(isEnabled);
    // The lambda captures this bind's timer. The listener is attached only after setChecked, so
    // setting the state during bind is not reported as a user change.
    binding.swEnable.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (mListener != null) {
        mListener.onSwitchChanged(timer, isChecked);
      }
    });
    // タイマーのタップ対応
    // The holder's earlier click stream is removed first, so a rebound row keeps one.
    mCompositeSubscription.remove(holder.mClicks);
    // Position is read at tap time. NO_POSITION is filtered out before the list is indexed.
    holder.mClicks = RxView.clicks(holder.itemView)
        .map(v -> holder.getAdapterPosition())
        .filter(integer -> integer != RecyclerView.NO_POSITION && mTimers.get(integer) != null)
        .subscribe(integer -> mListener.onClicked(mTimers.get(integer)));
    mCompositeSubscription.add(holder.mClicks);
    // タイマーに設定されたチキンのアイコン表示
    updateChickenIcons(timer, holder.getIconViews());
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    mCompositeSubscription.clear();
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @NonNull
  private String daysString(@NonNull ChickenTimer timer) {
    // With an empty name the days text is shown without the " / " separator.
    String prefix = timer.getName().isEmpty() ?
        "" :
        " / "; // タイマー名が空文字の場合はprefixをつけない
    // Any value other than NONE means repeat days are set. These are shown whatever the timer's
    // state.
    if (timer.getWeekDays() != WeekDay.NONE.getRawValue()) {
      return prefix + WeekDay.toString(timer.getWeekDays(), mContext);
    }
    // A one-shot timer that is not active shows no day label.
    if (timer.getState() != TimerState.ACTIVE) {
      return "";
    }
    // 曜日指定のない有効なタイマーの場合ExpireDateを元に今日または明日を表示
    Calendar date = Calendar.getInstance();
    date.setTime(timer.getExpireDate());
    Calendar today = Calendar.getInstance();
    Calendar tomorrow = Calendar.getInstance();
    // Adding to DAY_OF_YEAR rolls over the year end, so on Dec 31 tomorrow is Jan 1 of the next
    // year. isSameDay's YEAR check keeps that comparison right.
    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
    if (isSameDay(date, today)) {
      return prefix + mContext.getString(R.string.timer_today);
    } else if (isSameDay(date, tomorrow)) {
      return prefix + mContext.getString(R.string.timer_tomorrow);
    } else {
      return "";
    }
  }

  /**
   * Compares only year and day of year, ignoring the time of day.
   */
  private boolean isSameDay(@NonNull Calendar cal1, @NonNull Calendar cal2) {
    return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
            && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
  }

  private void updateChickenIcons(@NonNull ChickenTimer timer, @NonNull ChickenSmallIconView[] iconViews) {
    Log.v(getClass().getSimpleName(), "Update timer cell chicken icons for : " + timer);
    // チキンごとに、タイマー対象ならそのチキン、対象外ならnullを入れる
    List<Chicken> timerChickens = new ArrayList<>();
    for (Chicken chicken : mChickens) {
      Chicken resultChicken = null;
      for (ChickenTimerTarget target : timer.getTargets()) {
        if (target.getChickenUuid().equals(chicken.getUuid())) {
          resultChicken = chicken;
          break;
        }
      }
      timerChickens.add(resultChicken);
    }
    for (int i = 0; i < iconViews.length; i++) {
      // Slots past the number of chickens are hidden, and chickens past the fourth get no slot.
      if (i < timerChickens.size() && timerChickens.get(i) != null) {
        iconViews[i].showIcon(timerChickens.get(i).getIcon(), timerChickens.get(i).getState());
      } else {
        iconViews[i].hideIcon();
      }
    }
  }

  @Override
  public int getItemCount() {
    return (mTimers != null) ? mTimers.size() : 0;
  }

  /**
   * Replaces both list references without notifying, so the caller must signal the change for rows
   * to rebind.
   */
  public void setValues(List<Chicken> chickens, List<ChickenTimer> timers) {
    mChickens = chickens;
    mTimers = timers;
  }

  static class BindingHolder extends RecyclerView.ViewHolder {
    private final RowTimerListBinding mBinding;
    ChickenSmallIconView chickenIcon1;
    ChickenSmallIconView chickenIcon2;
    ChickenSmallIconView chickenIcon3;
    ChickenSmallIconView chickenIcon4;
    private Subscription mClicks = null;

    BindingHolder(View view) {
      super(view);
      mBinding = RowTimerListBinding.bind(view);
      chickenIcon1 = (ChickenSmallIconView) view.findViewById(R.id.ic_chicken_small1);
      chickenIcon2 = (ChickenSmallIconView) view.findViewById(R.id.ic_chicken_small2);
      chickenIcon3 = (ChickenSmallIconView) view.findViewById(R.id.ic_chicken_small3);
      chickenIcon4 = (ChickenSmallIconView) view.findViewById(R.id.ic_chicken_small4);
    }

    @NonNull
    RowTimerListBinding getBinding() {
      return mBinding;
    }

    @NonNull
    ChickenSmallIconView[] getIconViews() {
      // Fixed order: slot 1 to 4 pairs with index 0 to 3 of the chicken list in
      // updateChickenIcons.
      return new ChickenSmallIconView[]{chickenIcon1, chickenIcon2, chickenIcon3, chickenIcon4};
    }
  }

  public interface OnListener {
    void onClicked(@NonNull ChickenTimer timer);

    void onSwitchChanged(@NonNull ChickenTimer timer, boolean isChecked);
  }
}
