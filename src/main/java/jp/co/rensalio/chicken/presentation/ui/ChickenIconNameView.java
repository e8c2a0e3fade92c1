/*
 * Pairs a ChickenIconView with a name TextView, both taken from the ic_chicken_name layout
 * inflated into this RelativeLayout. showIcon hands the icon, selection, alert and connection
 * state to the inner icon view, then sets the name text. getIconView exposes the same inner view,
 * so callers can change its state directly without going through showIcon.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;

public class ChickenIconNameView extends RelativeLayout {
    // ---------- Private Properties ----------
    // -------------------- UI --------------------
    private ChickenIconView mIconView;
    private TextView mTvName;

    // -------------------- Initialize --------------------
    public ChickenIconNameView(@NonNull Context context) {
        this(context, null);
    }

    public ChickenIconNameView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChickenIconNameView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChickenIconNameView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflate
        View view = View.inflate(context, R.layout.ic_chicken_name, this);
        // The lookups happen once, so the layout must hold a ChickenIconView with id ic_chicken
        // and a TextView with id tv_name, or the cast fails or a field stays null.
        mIconView = (ChickenIconView) view.findViewById(R.id.ic_chicken);
        mTvName = (TextView) view.findViewById(R.id.tv_name);
    }

    // ********** Methods for Public **********
    public ChickenIconView getIconView() {
        // Setters called on the returned view repaint what this view shows, because it is the
        // instance held here, not a copy.
        return mIconView;
    }

    /**
     * Only the name colour changes; the icon view is left as it is.
     */
    public void setNameTextColor(int color) {
        mTvName.setTextColor(color);
    }

    /**
     * アイコンと名前を表示する
     * @param icon マスターアイコン
     * @param name マスター名
     * @param isSelected 選択状態かどうか
     * @param isAlerted アラートを表示するかどうか
     * @param state 接続状態
     */
    public void showIcon(@NonNull ChickenIcon icon, @NonNull String name, boolean isSelected, boolean isAlerted, @NonNull ConnectionState state) {
        // The icon view recomputes its overlays and animation before the name is set; neither step
        // reads the other's result.
        mIconView.showIcon(icon, isSelected, isAlerted, state);
        mTvName.setText(name);
    }
}
