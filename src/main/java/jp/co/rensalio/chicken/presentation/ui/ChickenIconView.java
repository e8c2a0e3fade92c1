/*
 * Draws a device icon with a disconnected mark, an alert mark and a check mark laid over it, and a
 * repeating connecting animation on the icon image. The setters for state, selection,
 * selectability and alert, and every layout pass, call layoutSubviews. That method recomputes all
 * three overlay visibilities from the fields, then calls animateConnection. The animation state is
 * kept both in mIsAnimating and in the icon image's tag. animateConnection and the two private
 * helpers keep these in step: a start sets both, and a stop clears both.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.manager.ImageManager;

public class ChickenIconView extends FrameLayout {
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
     * This only stores the value. The picture is loaded from the icon only in showIcon, so calling
     * this alone neither changes the image nor runs layoutSubviews.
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
     * Repaints at once. CONNECTING starts the animation and any other state stops it.
     */
    public void setState(@NonNull ConnectionState state) {
        this.mState = state;
        layoutSubviews();
    }

    // Selected
    private boolean mIsSelected = false;
    @Override
    public boolean isSelected() {
        return this.mIsSelected;
    }
    /**
     * super is not called, so the framework's own selected flag for this view is left unchanged;
     * only the check mark follows this field.
     */
    @Override
    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
        layoutSubviews();
    }

    // Selectable
    private boolean mIsSelectable = true;  // Default True
    public boolean isSelectable() {
        return this.mIsSelectable;
    }
    /**
     * With selectable false, the check stays hidden even while selected is true; the selected flag
     * itself is kept.
     */
    public void setSelectable(boolean selectable) {
        this.mIsSelectable = selectable;
        layoutSubviews();
    }

    // Alerted
    private boolean mIsAlerted = false;
    public boolean isAlerted() {
        return this.mIsAlerted;
    }
    public void setAlerted(boolean alerted) {
        this.mIsAlerted = alerted;
        layoutSubviews();
    }

    // ---------- Private Properties ----------
    // -------------------- UI --------------------
    private Context mContext;
    /**
     * Carries the animation. Its tag holds TAG_ANIMATING while animating and an empty string after
     * a stop.
     */
    private ImageView mIvIcon;
    private ImageView mIvDisconnected;
    private ImageView mIvAlert;
    private ImageView mIvCheck;

    // ---------- State Properties ----------
    private boolean mIsAnimating = false;

    // -------------------- Initialize --------------------
    public ChickenIconView(@NonNull Context context) {
        this(context, null);
    }

    public ChickenIconView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChickenIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChickenIconView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Kept for loading the animation resource in startAnimation.
        mContext = context;

        // Inflate
        View view = View.inflate(mContext, R.layout.ic_chicken, this);
        mIvIcon = (ImageView)view.findViewById(R.id.img_icon);
        mIvDisconnected = (ImageView)view.findViewById(R.id.img_disconnected);
        mIvAlert = (ImageView)view.findViewById(R.id.img_alert);
        mIvCheck = (ImageView)view.findViewById(R.id.img_check);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, not only when bounds change. A repeat pass while
        // CONNECTING keeps the running animation through the early return in animateConnection.
        layoutSubviews();
    }

    /**
     * IconView全体を表示する
     * 不要な表示だった場合は非表示、接続ステートに応じたアニメーションを表示する
     */
    private void layoutSubviews() {

        // Disconnected
        if (mState == ConnectionState.CONNECTING || mState == ConnectionState.CONNECTED) {
            // Only CONNECTING and CONNECTED hide the mark; DISCONNECTED and any other state show
            // it.
            mIvDisconnected.setVisibility(View.INVISIBLE);
        } else {
            mIvDisconnected.setVisibility(View.VISIBLE);
        }

        // Alerted
        mIvAlert.setVisibility(mIsAlerted ? View.VISIBLE : View.INVISIBLE);

        // Selected
        mIvCheck.setVisibility(mIsSelectable && mIsSelected ? View.VISIBLE : View.INVISIBLE);

        // Animation
        animateConnection(mState == ConnectionState.CONNECTING);
    }

    // ********** Methods for Public **********
    /**
     * アイコンを表示する
     * @param icon マスターアイコン
     * @param isSelected 選択状態
     * @param isAlerted アラートを表示するかどうか
     * @param state 接続状態
     */
    public void showIcon(@NonNull ChickenIcon icon, boolean isSelected, boolean isAlerted, @NonNull ConnectionState state) {

        // The fields are written directly, not through the setters, so that layoutSubviews runs
        // once, after the image is set. mIsSelectable is not touched here.
        mIcon = icon;
        mIsSelected = isSelected;
        mIsAlerted = isAlerted;
        mState = state;

        mIvIcon.setImageResource(ImageManager.getChickenIconImage(mIcon));
        layoutSubviews();
    }

    /**
     * アニメーションを止める
     */
    public void stopAnimation() {
        // mState is left as it is. The next layout pass or setter call therefore starts the
        // animation again if the state is still CONNECTING.
        animateConnection(false);
    }

    /**
     * アニメーションを開始・停止する
     * @param isAnimate アニメーションするかどうか
     */
    private void animateConnection(boolean isAnimate) {
        // Returns early only when already animating, asked to animate again, and the animation is
        // still set on the image; otherwise the current animation is cleared first. (The
        // animation fades the drawing, not the alpha property, which stays 1.)
        if (mIsAnimating && isAnimate && mIvIcon.getAnimation() != null) {
            // 既にアニメーションしていて、次にもアニメーションに設定している場合、アニメーションを継続する
            return;
        }
        // Clearing also sets the tag to an empty string, which is what lets startAnimation pass
        // its tag check. For example, if mIsAnimating is true but the animation was lost, the
        // clear is what allows the restart.
        stopAnimation(mIvIcon);
        if (!isAnimate) {
            // アニメーションしない場合
            mIsAnimating = false;
            return;
        }

        // Set before starting so that the flag and the tag agree.
        mIsAnimating = true;
        startAnimation(mIvIcon);
    }

    /**
     * ImageViewにアニメーションをセットする
     * @param targetImage 対象画像
     */
    private void startAnimation(ImageView targetImage) {
        // The tag is null before the first start and an empty string after a stop; only
        // TAG_ANIMATING skips. The sole caller clears the tag just before, so from here the check
        // passes.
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
        // An empty string rather than null marks "not animating"; startAnimation treats both the
        // same.
        targetImage.setTag("");
        targetImage.clearAnimation();
    }
}
