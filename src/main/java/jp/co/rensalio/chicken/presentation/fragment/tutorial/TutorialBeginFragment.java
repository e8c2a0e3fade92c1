/*
 * First tutorial screen, with a device image, a logo, links to the terms and privacy texts, and
 * two buttons for new registration and existing use. Both buttons stay disabled until the agree
 * checkbox is ticked. When built with animate true, it runs a chain: the device image fades in,
 * then the logo and image slide up, then the button row fades in. Otherwise it places everything
 * at its final position at once. The animate flag is cleared on pause, so a view built again later
 * skips the animation.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoTextActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialAlreadyUseActivity;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.TextViewUtils;

public class TutorialBeginFragment extends Fragment {

    /* ========================= instances ========================= */
    // UI
    private View mSelfView = null;

    // ViewModel
    private TutorialViewModel mViewModel;

    // reference
    private TutorialActivity mTutorialActivity = null;

    // variable
    private boolean mAnimate = false;

    /* ========================= life cycle ========================= */
    @NonNull
    public static TutorialBeginFragment newInstance(boolean animate) {
        TutorialBeginFragment fragment = new TutorialBeginFragment();
        // Set on the instance rather than through an arguments Bundle, so a fragment the system
        // re-creates from saved state gets the default false.
        fragment.mAnimate = animate;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_begin, container, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(
            @Nullable
                    Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onAttach having stored a TutorialActivity.
        mViewModel = mTutorialActivity.getViewModel();

        TextViewUtils.underline((TextView) mSelfView.findViewById(R.id.tvTerms));
        TextViewUtils.underline((TextView) mSelfView.findViewById(R.id.tvPrivacyPoricy));

        // Both buttons start disabled; only the checkbox listener below enables them again.
        changeButtonEnabled(false);

        // Both paths end with the logo and image raised by the same offset and the button row
        // visible.
        if (mAnimate) {
            animateDeviceImageAppearance();
        } else {
            showWithoutAnimation();
        }

        ((CheckBox) mSelfView.findViewById(R.id.cbAgree))
                .setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                    // Ticking enables both buttons and unticking disables both.
                    changeButtonEnabled(checked);
                });

        mSelfView.findViewById(R.id.tvTerms).setOnClickListener(v -> {
            // Terms and privacy open the same activity and differ only in the mode passed.
            mTutorialActivity.startActivity(AppInfoTextActivity.createIntent(mTutorialActivity, AppInfoTextActivity.MODE_TERMS));
        });
        mSelfView.findViewById(R.id.tvPrivacyPoricy).setOnClickListener(v -> {
            mTutorialActivity.startActivity(AppInfoTextActivity.createIntent(mTutorialActivity, AppInfoTextActivity.MODE_PRIVACY));
        });

        mSelfView.findViewById(R.id.tvNewReg).setOnClickListener(v -> {
            // The analytics event is sent before the step change is requested.
            Analytics.sendTutorialSignUpFirstEvent(mTutorialActivity);
            mTutorialActivity.nextStep(TutorialActivity.STEP_LED);
        });
        mSelfView.findViewById(R.id.tvHave).setOnClickListener(v -> {
            Analytics.sendTutorialAlreadyUseEvent(mTutorialActivity);
            Intent intent = TutorialAlreadyUseActivity.createIntent(mTutorialActivity);
            // Started from the activity, so the result for REQUEST_CODE_RESET goes to the
            // activity's onActivityResult, not to this fragment.
            mTutorialActivity.startActivityForResult(intent, TutorialActivity.REQUEST_CODE_RESET);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // After the first pause, any later onActivityCreated takes the showWithoutAnimation path.
        mAnimate = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTutorialActivity = null;
    }

    /* ========================= private ANIMATION ========================= */
    private void animateDeviceImageAppearance() {

        // First link of the chain: a 1.5-second fade of ivMornin from alpha 0 to 1.
        ImageView imageView = (ImageView) mSelfView.findViewById(R.id.ivMornin);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(1500);
        imageView.startAnimation(animation);
        // The listener is attached right after startAnimation on the same thread, before any frame
        // runs, so onAnimationEnd still triggers animateLogo.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateLogo();
            }
        });
        // Made visible so the fading image is drawn; the animation starts it at alpha 0.
        imageView.setVisibility(View.VISIBLE);
    }

    private void animateLogo() {

        // Upward offset of about one eighth of the display height, using integer division. For a
        // height of 1920: 1920/4=480, 480/4=120, 120*2=240 px. For 1000: 250/4 gives 62, times 2
        // gives 124.
        int y_axis = mTutorialActivity.getWindowManager().getDefaultDisplay().getHeight() / 4 / 4 * 2;
        {
            ImageView imageView = (ImageView) mSelfView.findViewById(R.id.ivLogo);
            // Moves from 0 to -y_axis on the Y axis, which is upward, over one second. fillAfter
            // keeps the drawn end position; the layout position does not change.
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, y_axis * -1);
            translateAnimation.setDuration(1000);
            translateAnimation.setFillAfter(true);
            imageView.startAnimation(translateAnimation);
        }

        {
            ImageView imageView = (ImageView) mSelfView.findViewById(R.id.ivMornin);
            TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, y_axis * -1);
            translateAnimation.setDuration(1000);
            translateAnimation.setFillAfter(true);
            imageView.startAnimation(translateAnimation);

            // Both slides last the same time, and only the image's slide drives the next link of
            // the chain.
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The button row fades in only after the slide ends.
                    animateButtonsAppearance();
                }
            });

        }
    }

    /**
     * Last link: the button row fades in over 1.5 seconds, and its listener does nothing, so the
     * chain stops here.
     */
    private void animateButtonsAppearance() {
        LinearLayout linearLayout = (LinearLayout) mSelfView.findViewById(R.id.llSelectButtons);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(1500);
        linearLayout.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        linearLayout.setVisibility(View.VISIBLE);
    }

    private void changeButtonEnabled(boolean enabled) {
        // Only the existing-use text gets its colour switched here; the new-registration view
        // changes only its enabled state.
        TextView newRegTextView = (TextView) mSelfView.findViewById(R.id.tvNewReg);
        TextView haveTextView = (TextView) mSelfView.findViewById(R.id.tvHave);

        if (enabled) {
            haveTextView.setTextColor(ContextCompat.getColor(mTutorialActivity, R.color.action));
        } else {
            haveTextView.setTextColor(ContextCompat.getColor(mTutorialActivity, R.color.action_disable));
        }
        newRegTextView.setEnabled(enabled);
        haveTextView.setEnabled(enabled);
    }

    private void showWithoutAnimation() {
        // Uses the same offset formula as animateLogo, so the static layout matches where the
        // animated one ends.
        int y_axis = mTutorialActivity.getWindowManager().getDefaultDisplay().getHeight() / 4 / 4 * 2;
        ImageView ivLogo = (ImageView) mSelfView.findViewById(R.id.ivLogo);
        ImageView ivMornin = (ImageView) mSelfView.findViewById(R.id.ivMornin);

        // No duration is set, so the default of zero makes the move jump straight to its end, and
        // fillAfter holds it there.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, y_axis * -1);
        translateAnimation.setFillAfter(true);

        ivMornin.setVisibility(View.VISIBLE);
        // One animation object is shared by both views, so they rest at the same offset.
        ivLogo.setAnimation(translateAnimation);
        ivMornin.setAnimation(translateAnimation);

        LinearLayout linearLayout = (LinearLayout) mSelfView.findViewById(R.id.llSelectButtons);
        linearLayout.setVisibility(View.VISIBLE);
    }

}
