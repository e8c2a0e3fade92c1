/*
 * Runs the LED-blinking step of the tutorial. A start layer covers a TutorialVideoView playing
 * R.raw.step01. When the fragment was built with animate set to true, the layer hides after 2500
 * ms and the tutorial begin event is sent; otherwise the layer hides at once, and hiding it starts
 * the video from the top. Tapping tvNext reports OK and asks the host TutorialActivity for the
 * next step. Tapping tvLedError reports NG and opens the LED blinking help. onStart replays the
 * video only once the layer is invisible, and onStop pauses it and drops the animate flag.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentTutorialLedBinding;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialHelpActivity;
import jp.co.rensalio.chicken.presentation.ui.TutorialVideoView;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.subscriptions.CompositeSubscription;

/**
 * チュートリアル LED 点滅 Fragment
 */
public class TutorialLedBlinkingFragment extends Fragment {

    public static final String TAG = "TutorialLedBlinkingFragment";

    /**
     * Created once in the constructor and only cleared, never unsubscribed, so the same container
     * can hold the click subscriptions of each new view.
     */
    private final CompositeSubscription mSubscription;
    /**
     * Set in onAttach only when the host is a TutorialActivity and nulled in onDetach; used as the
     * context for the video view, analytics and step changes.
     */
    private TutorialActivity mTutorialActivity;
    private FragmentTutorialLedBinding mBinding;
    private TutorialVideoView mVideoView;
    /**
     * Created in each onViewCreated; hideStartView and onDetach null it, so a non-null value means
     * a delayed hide may still be queued.
     */
    private Handler mHandler;
    /**
     * Chooses between the delayed and the immediate hide; it is turned off by hideStartView or
     * onStop.
     */
    private boolean mAnimate;

    @NonNull
    public static TutorialLedBlinkingFragment newInstance(boolean animate) {
        TutorialLedBlinkingFragment self = new TutorialLedBlinkingFragment();
        self.mAnimate = animate;
        return self;
    }

    // コンストラクタ
    public TutorialLedBlinkingFragment() {
        this.mSubscription = new CompositeSubscription();
        this.mTutorialActivity = null;
        this.mVideoView = null;
        this.mAnimate = false;
    }

    // Fragmentメッセージ: onAttach()
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (this.getActivity() instanceof TutorialActivity) {
            this.mTutorialActivity = (TutorialActivity) this.getActivity();
        }
    }

    // Fragmentメッセージ: onCreateView()
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // フラグメントレイアウトの設定
        this.mBinding = FragmentTutorialLedBinding.inflate(inflater, container, false);
        // VideoViewの設定
        this.mVideoView = new TutorialVideoView(this.mTutorialActivity, R.raw.step01);
        // VideoViewをViewTreeに設定
        this.mBinding.llContent.addView(this.mVideoView);

        return this.mBinding.getRoot();
    }

    // Fragmentメッセージ: onCreateView()完了
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created on the UI thread, so the delayed hideStartView also runs there and may touch the
        // views.
        this.mHandler = new Handler();

        // Example: newInstance(true) shows the start layer for 2500 ms and sends the begin event.
        // If the view is rebuilt after onStop, the flag is false, so the layer hides at once and
        // no second begin event is sent.
        if (this.mAnimate) {
            Analytics.sendTutorialBeginEvent(this.mTutorialActivity);
            // 一定時間後に開始画面を隠す
            this.mHandler.postDelayed(this::hideStartView, 2500);
        } else {
            this.hideStartView();
        }

        // Both click subscriptions go into mSubscription so that onDestroyView can drop them
        // together with the view they listen to.
        this.mSubscription.addAll(
                // ボタンリスナーの設定
                RxView.clicks(this.mBinding.tvNext)
                        .subscribe(aVoid -> {
                            Analytics.sendTutorialLedBlinkingOkEvent(this.mTutorialActivity);
                            // Devices on API 23 and above go on to the location permission step;
                            // older ones go to the connecting step.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                this.mTutorialActivity.nextStep(TutorialActivity.STEP_LOCATION_PERMISSION);
                            } else {
                                this.mTutorialActivity.nextStep(TutorialActivity.STEP_CONNECTING);
                            }
                        }),
                RxView.clicks(this.mBinding.tvLedError)
                        .subscribe(aVoid -> {
                            Analytics.sendTutorialLedBlinkingNgEvent(this.mTutorialActivity);
                            // Starts a separate help activity; this fragment stays in place
                            // underneath it.
                            TutorialHelpActivity.startLedBlinkingHelp(this.mTutorialActivity);
                        })
        );
    }

    // Fragmentメッセージ: onActivityCreated()
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Fragmentメッセージ: onStart()
    @Override
    public void onStart() {
        super.onStart();

        // 開始画面が非表示なら動画を先頭から再生
        if ((this.mVideoView != null) && !this.mVideoView.isPlaying()) {
            // Example: if onStart runs while the 2500 ms delay is still pending, the layer is
            // visible and nothing plays yet, because hideStartView starts the video later. After
            // returning from the help screen the layer is invisible and onStop has paused the
            // video, so it restarts from the top.
            if (this.mBinding.startLayer.getVisibility() == View.INVISIBLE) {
                this.mVideoView.startFromTop();
            }
        }
    }

    // Fragmentメッセージ: onResume()
    @Override
    public void onResume() {
        super.onResume();
    }

    // Fragmentメッセージ: onPause()
    @Override
    public void onPause() {
        super.onPause();
    }

    // Fragmentメッセージ: onStop()
    @Override
    public void onStop() {
        super.onStop();

        // VideoViewの一時停止
        if (this.mVideoView != null) {
            // Pairs with the restart in onStart, so the video plays only while the fragment is
            // started.
            this.mVideoView.pause();
        }

        // animateの解除
        this.mAnimate = false;
    }

    // Fragmentメッセージ: onDestroyView()
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The clicks and the video belong to this view; onCreateView and onViewCreated make new
        // ones for the next view.
        this.mSubscription.clear();
        this.mVideoView.clear();
    }

    // Fragmentメッセージ: onDestroy()
    @Override
    public void onDestroy() {
        super.onDestroy();

        // クリーンアップ
        this.mSubscription.clear();
        // The null check covers a fragment that is destroyed without ever having created its view.
        if (this.mVideoView != null) {
            this.mVideoView.clear();
        }
    }

    // Fragmentメッセージ: onDetach()
    @Override
    public void onDetach() {
        super.onDetach();

        // ハンドラのクリーンアップ
        if (this.mHandler != null) {
            // Dropping the queued hideStartView keeps it from running after detach, when it would
            // touch the binding and the video view.
            this.mHandler.removeCallbacksAndMessages(null);
            this.mHandler = null;
        }

        // メンバの初期化
        this.mTutorialActivity = null;
    }

    // 開始画面を隠して動画を先頭から再生
    private void hideStartView() {
        // Reached either from the delayed post or directly. Clearing the handler here means a
        // queued copy cannot run a second time, and onDetach finds nothing left to remove.
        if (this.mHandler != null) {
            this.mHandler.removeCallbacksAndMessages(null);
            this.mHandler = null;
        }

        // Clearing the flag means that a view rebuilt later skips the delay and the begin event.
        this.mAnimate = false;
        this.mBinding.startLayer.setVisibility(View.INVISIBLE);
        this.mVideoView.startFromTop();
    }
}
