/*
 * A RelativeLayout that inflates the ic_chicken_add layout into itself when built and adds no
 * behaviour of its own. Each shorter constructor passes null attributes or zero styles down to the
 * four-argument one. View.inflate with this view as root returns that root, so mSelfView holds
 * this view itself.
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

import jp.co.rensalio.chicken.R;

public class ChickenAddIconView extends RelativeLayout {
    // ---------- Private Properties ----------
    // -------------------- UI --------------------
    private View mSelfView;

    // -------------------- Initialize --------------------
    public ChickenAddIconView(@NonNull Context context) {
        this(context, null);
    }

    public ChickenAddIconView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChickenAddIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from API 21 on, and every
     * constructor chains into it.
     */
    public ChickenAddIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflate
        mSelfView = View.inflate(context, R.layout.ic_chicken_add, this);
    }
}
