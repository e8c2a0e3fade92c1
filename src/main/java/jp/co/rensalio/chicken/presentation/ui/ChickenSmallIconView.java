/*
 * A smaller icon view with only a disconnected mark and the connecting animation, plus a
 * shown/hidden mode. showIcon sets the image, marks the view shown and repaints, while hideIcon
 * hides both images and stops the animation. While hidden, layoutSubviews only stops the animation
 * and leaves visibilities alone. onLayout does not repaint, so visibilities change only through
 * showIcon, hideIcon and setState.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.manager.ImageManager;

public class ChickenSmallIconView extends FrameLayout {
    // ---------- Constant ----------
    private static final String TAG_ANIMATING = "animating";

    // ---------- Getter Setter ----------
    // -------------------- Icon --------------------
    // Icon
    private ChickenIcon mIcon = ChickenIcon.NONE;
    @NonNull
    public ChickenIcon getIcon() {
        return this.mIcon;
    }
    /**
     * This only stores the value; the image is set from the icon only in showIcon.
     */
    public void setIcon(@NonNull ChickenIcon icon) {
        this.mIcon = icon;
    }

    // State
    private ConnectionState mState = ConnectionState.DISCONNECTED;
    @NonNull
    public ConnectionState getState() {
        return this.mState;
    }
    /**
     * The state has a visible effect only after showIcon. While hidden, this stores the state and
     * stops any animation.
     */
    public void setState(@NonNull ConnectionState state) {
        this.mState = state;
        layoutSubviews();
    }

    // ---------- Private Properties ----------
    // -------------------- UI --------------------
    private Context mContext;
    private ImageView mIvIcon;
    private ImageView mIvDisconnected;
    private ImageView mIvIconBg;

    // ---------- State Properties ----------
    private boolean mIsAnimating = false;
    /**
     * False until showIcon first runs, and false again after hideIcon; layoutSubviews tests it
     * before anything else.
     */
    private boolean mIsShown = false;

    // -------------------- Initialize --------------------
    public ChickenSmallIconView(@NonNull Context context) {
        this(context, null);
    }

    public ChickenSmallIconView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChickenSmallIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChickenSmallIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mContext = context;

        // Inflate
        View view = View.inflate(mContext, R.layout.ic_chicken_small, this);
        mIvIcon = (ImageView)view.findViewById(R.id.img_icon);
        mIvDisconnected = (ImageView)view.findViewById(R.id.img_disconnected);
        mIvIconBg = (ImageView)view.findViewById(R.id.img_icon_bg);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // On an unchanged layout nothing more happens. A changed one is only logged at verbose
        // level; layoutSubviews is not called from here.
        if (!changed) { return; }
        // ---------- After Layout Done ----------
        Log.v(this.getClass().getSimpleName(), "Layout Subviews from onLayout");
    }

    /**
     * IconView全体を表示する
     * 不要な表示だった場合は非表示、接続ステートに応じたアニメーションを表示する
     */
    private void layoutSubviews() {

        // While hidden, the images keep the visibilities hideIcon gave them.
        if (!mIsShown) {
            // 表示されていない場合（Iconがない）
            animateConnection(false);
            return;
        }

        // Disconnected
        if (mState == ConnectionState.CONNECTING || mState == ConnectionState.CONNECTED) {
            // Only CONNECTING and CONNECTED hide the mark; any other state shows it.
            mIvDisconnected.setVisibility(View.INVISIBLE);
        } else {
            mIvDisconnected.setVisibility(View.VISIBLE);
        }

        // Animation
        animateConnection(mState == ConnectionState.CONNECTING);
    }

    // ********** Methods for Public **********
    /**
     * アイコンを表示する
     * @param icon マスターアイコン
     * @param state 接続状態
     */
    public void showIcon(@NonNull ChickenIcon icon, @NonNull ConnectionState state) {
        // Must be set before layoutSubviews below, which otherwise returns early.
        mIsShown = true;
        mIcon = icon;
        mState = state;

        mIvIcon.setImageResource(ImageManager.getChickenIconImage(mIcon));
        mIvIcon.setVisibility(View.VISIBLE);
        // The mark is shown first, and layoutSubviews hides it again for CONNECTING or CONNECTED.
        // For example, showIcon(icon, CONNECTED) ends with the mark INVISIBLE and no animation.
        mIvDisconnected.setVisibility(View.VISIBLE);
        layoutSubviews();
    }

    /**
     * アイコンを非表示にする
     */
    public void hideIcon() {
        // mIcon and mState keep their values, but the next showIcon replaces both anyway.
        mIsShown = false;
        mIvIcon.setVisibility(View.INVISIBLE);
        mIvDisconnected.setVisibility(View.INVISIBLE);
        stopAnimation();
    }

    /**
     * アニメーションを止める
     */
    public void stopAnimation() {
        animateConnection(false);
    }

    /**
     * アニメーションを開始・停止する
     * @param isAnimate アニメーションするかどうか
     */
    private void animateConnection(boolean isAnimate) {
        // Keeps an animation that is still attached to the image; every other case clears it and
        // then restarts it only if asked.
        if (mIsAnimating && isAnimate && mIvIcon.getAnimation() != null) {
            // 既にアニメーションしていて、次にもアニメーションに設定している場合、アニメーションを継続する
            return;
        }
        // Resets the tag to an empty string, which lets startAnimation pass its tag check on a
        // restart.
        stopAnimation(mIvIcon);
        if (!isAnimate) {
            // アニメーションしない場合
            mIsAnimating = false;
            return;
        }

        mIsAnimating = true;
        startAnimation(mIvIcon);
    }

    /**
     * ImageViewにアニメーションをセットする
     * @param targetImage 対象画像
     */
    private void startAnimation(ImageView targetImage) {
        // Null before the first start and an empty string after a stop both count as not
        // animating.
        if (targetImage.getTag() == null || !targetImage.getTag().equals(TAG_ANIMATING)) {
            // 現在アニメーションしていない場合
            targetImage.setVisibility(View.VISIBLE);
            targetImage.setTag(TAG_ANIMATING);

            // Start Animation
            Animation anis = AnimationUtils.loadAnimation(mContext, R.anim.device_connecting_anim);
            targetImage.startAnimation(anis);
        }
    }

    /**
     * 現在のアニメーションを終了する
     * @param targetImage 対象画像
     */
    private void stopAnimation(ImageView targetImage) {
        targetImage.setAlpha(1.f);
        // An empty string rather than null marks "not animating".
        targetImage.setTag("");
        targetImage.clearAnimation();
    }
}
