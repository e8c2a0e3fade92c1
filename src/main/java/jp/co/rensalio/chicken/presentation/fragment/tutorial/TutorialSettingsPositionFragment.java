/*
 * Lets the user pick the chicken's position on a TutorialActivity step. Tapping the left or right
 * image sets a flag and writes the position to the activity's TutorialViewModel. While resumed,
 * the fragment subscribes to the view model's chicken and redraws both images and the enabled
 * state of tvRegText. Until the user has picked in this fragment, every chicken is drawn as not
 * configured; the flag is kept in the saved state. The calls must come in order: onAttach stores
 * the activity, onActivityCreated fetches the view model from it, and onResume subscribes to that
 * view model.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class TutorialSettingsPositionFragment extends Fragment {
    /**
     * Saved-state key for mIsSelectedPosition.
     */
    private static final String EXTRA_SELECTED_POSITION = "selected_position";

    /**
     * Taken from the host in onActivityCreated, so it is null before that, and onResume depends on
     * that order.
     */
    private TutorialViewModel mViewModel;
    /**
     * Filled in onResume and cleared in onPause, so at most one chicken subscription is active
     * while the fragment is resumed.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private TutorialActivity mTutorialActivity;
    private View mSelfView;
    /**
     * Becomes true on the first left or right tap. While it is false, updateChickenPosition
     * ignores the view model's position.
     */
    private boolean mIsSelectedPosition;

    // インスタンス生成
    public static TutorialSettingsPositionFragment newInstance() {
        TutorialSettingsPositionFragment fragment = new TutorialSettingsPositionFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof TutorialActivity) {
            this.mTutorialActivity = (TutorialActivity) getActivity();
        }
    }

    public TutorialSettingsPositionFragment() {
        this.mTutorialActivity = null;
        this.mSelfView = null;
        this.mIsSelectedPosition = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mSelfView = inflater.inflate(R.layout.fragment_position_change, container, false);
        // The |= keeps a true value this instance already holds, for example when the view is
        // rebuilt from the back stack with a null bundle. A recreated instance starts false and
        // takes the saved value instead.
        this.mIsSelectedPosition |= (savedInstanceState != null) && savedInstanceState.getBoolean(EXTRA_SELECTED_POSITION, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mViewModel = this.mTutorialActivity.getViewModel();
        // Draws both images inactive and disables tvRegText before the first chicken arrives in
        // onResume.
        this.updateChickenPosition(ChickenPosition.NOT_CONFIGURED);
        this.mSelfView.findViewById(R.id.tvReverise).setVisibility(View.INVISIBLE);
        this.mSelfView.findViewById(R.id.ivLeft).setOnClickListener(view -> {
            // The flag is set before the position is written, so the resulting update from the
            // view model is shown and not forced to NOT_CONFIGURED.
            this.mIsSelectedPosition = true;
            this.mViewModel.setPosition(ChickenPosition.LEFT);
        });
        this.mSelfView.findViewById(R.id.ivRight).setOnClickListener(view -> {
            this.mIsSelectedPosition = true;
            this.mViewModel.setPosition(ChickenPosition.RIGHT);
        });
        this.mSelfView.findViewById(R.id.tvRegText).setOnClickListener(view -> {
            Handler handler = new Handler();
            // Posted to the main looper, so nextStep(STEP_ATTACHMENT) runs after this click handler
            // has returned.
            handler.post(() -> this.mTutorialActivity.nextStep(TutorialActivity.STEP_ATTACHMENT));
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null chickens are filtered out because updateChickenPosition reads their position. The
        // results are moved to the main thread because the update changes views.
        this.mCompositeSubscription.add(this.mViewModel.getChicken()
                .filter(chicken -> chicken != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chicken -> this.updateChickenPosition(chicken.getPosition()))
        );
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that no update reaches the views once the fragment stops
        // being resumed.
        this.mCompositeSubscription.clear();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by the |= in onCreateView.
        outState.putBoolean(EXTRA_SELECTED_POSITION, mIsSelectedPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mTutorialActivity = null; // 解放
    }

    @Override
    public void onDestroy() {
        this.mCompositeSubscription.clear();
        super.onDestroy();
    }

    /**
     * ニワトリ向き変更
     *
     * @param position ニワトリ向き
     */
    private void updateChickenPosition(@NonNull ChickenPosition position) {
        // Example: if the view model already holds a RIGHT chicken but the user has not tapped,
        // both images stay inactive and tvRegText stays disabled. After a tap on ivRight, the
        // right image turns active and tvRegText is enabled.
        if (!this.mIsSelectedPosition) {
            // ユーザーがまだ選択していない場合、全て未選択とする。
            position = ChickenPosition.NOT_CONFIGURED;
        }

        // 右画像
        ((ImageView) this.mSelfView.findViewById(R.id.ivRight))
                .setImageResource(position == ChickenPosition.RIGHT
                        ? R.drawable.img_setup_05_right_active
                        : R.drawable.img_setup_05_right_inactive
                );
        // 左画像
        ((ImageView) this.mSelfView.findViewById(R.id.ivLeft))
                .setImageResource(position == ChickenPosition.LEFT
                        ? R.drawable.img_setup_05_left_active
                        : R.drawable.img_setup_05_left_inactive
                );
        // テキスト
        this.mSelfView.findViewById(R.id.tvRegText)
                .setEnabled(position != ChickenPosition.NOT_CONFIGURED);
    }
}
