/*
 * Feeds a list view with one row per icon that ChickenManager serves by index. Each row shows the
 * icon image and its localized name, plus a check mark when the icon is the one passed to
 * setSelectedIcon. Row views are recycled: each carries a BindingHolder in its tag, so binding
 * happens once per inflated view and later calls only refill it.
 */
package jp.co.rensalio.chicken.presentation.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.RowChickenIconListBinding;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;

public class ChickenIconListAdapter extends BaseAdapter {
  private final Context mContext;
  private final LayoutInflater mLayoutInflater;
  /**
   * May be null, in which case no row shows the check mark.
   */
  private ChickenIcon mSelectedIcon;

  public ChickenIconListAdapter(@NonNull Context context) {
    mContext = context;
    mLayoutInflater = LayoutInflater.from(mContext);
  }

  /**
   * アイコンリストの現在の選択アイコンを指定する.
   *
   * @param selectedIcon 選択するアイコン
   */
  public void setSelectedIcon(ChickenIcon selectedIcon) {
    // Does not notify the list, so the caller must refresh the adapter for visible rows to redraw
    // with the new check.
    mSelectedIcon = selectedIcon;
  }

  @Override
  public Object getItem(int i) {
    return ChickenManager.getIconFromIndex(i);
  }

  @Override
  public long getItemId(int i) {
    // The position itself is the stable id.
    return i;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {
    BindingHolder holder;
    if (convertView == null) {
      convertView = mLayoutInflater.inflate(R.layout.row_chicken_icon_list, null);
      holder = new BindingHolder(convertView);
      // The holder is stored as the view's tag so a recycled view is refilled without binding
      // again.
      convertView.setTag(holder);
    } else {
      holder = (BindingHolder) convertView.getTag();
    }
    ChickenIcon icon = ChickenManager.getIconFromIndex(i);
    if (icon != null) {
      // The icon is compared by reference, so the selection must be the same instance that
      // ChickenManager.getIconFromIndex returns.
      boolean isSelected = (icon == mSelectedIcon);
      holder.layoutIcon(mContext, icon, isSelected);
    }
    return convertView;
  }

  @Override
  public int getCount() {
    // One row per icon, so getIconFromIndex is asked for indices 0 to 23.
    return ChickenManager.MORNIN_ICON_COUNT;
  }

  private static class BindingHolder {
    private final RowChickenIconListBinding mBinding;

    BindingHolder(@NonNull View view) {
      mBinding = RowChickenIconListBinding.bind(view);
    }

    void layoutIcon(
        @NonNull Context context,
        @NonNull ChickenIcon icon,
        boolean isSelected
    ) {
      mBinding.ivIcon.setImageResource(ChickenManager.getIconResource(icon));
      // GONE rather than INVISIBLE, so unselected rows keep no space for the check.
      mBinding.ivIconCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);
      mBinding.tvIconName.setText(icon.toLocalizedString(context));
    }

    @NonNull
    RowChickenIconListBinding getBinding() {
      return mBinding;
    }
  }
}
