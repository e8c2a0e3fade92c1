/*
 * Shows the help screen inside TutorialHelpActivity for when the LED does not blink, with five
 * buttons. tvNext finishes the host activity. tvUnResolve reports an analytics event and opens the
 * support FAQ page. tvReset asks the host to swap in its recovery fragment. tvRecovery and
 * tvSharing start the recovery-find and share-receiver QR activities. Each listener reads the host
 * reference at click time, and that reference is only set between onAttach and onDetach.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenRecoveryFindActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialHelpActivity;
import jp.co.rensalio.chicken.util.app.Analytics;

/**
 * チュートリアル LED Help Fragment
 */
public class TutorialLedBlinkingHelpFragment extends Fragment {

    /**
     * Set in onAttach only when the host is a TutorialHelpActivity. It serves as the context for
     * intents and analytics and receives the finish and fragment-swap calls.
     */
    private TutorialHelpActivity mActivity;
    private View mSelfView;

    @NonNull
    public static TutorialLedBlinkingHelpFragment newInstance() {
        return new TutorialLedBlinkingHelpFragment();
    }

    // コンストラクタ
    public TutorialLedBlinkingHelpFragment() {
        this.mSelfView = null;
        this.mActivity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (this.getActivity() instanceof TutorialHelpActivity) {
            this.mActivity = (TutorialHelpActivity) this.getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mSelfView = inflater.inflate(R.layout.fragment_tutorial_led_blinking_help, container, false);
        // リスナー設定
        this.mSelfView.findViewById(R.id.tvNext).setOnClickListener(view -> this.mActivity.finish());
        this.mSelfView.findViewById(R.id.tvUnResolve).setOnClickListener(view -> {
            Analytics.sendTutorialLedHelpUnResolveEvent(this.mActivity);
            Intent intent = AppInfoWebActivity.createIntent(this.mActivity, AppInfoWebActivity.PAGE_SUPPORT_FAQ);
            this.mActivity.startActivity(intent);
        });
        // The host replaces this fragment itself; nothing here adds to the back stack.
        this.mSelfView.findViewById(R.id.tvReset).setOnClickListener(view -> this.mActivity.replaceRecoveryFragment());
        this.mSelfView.findViewById(R.id.tvRecovery).setOnClickListener(view -> {
            Intent intent = ChickenRecoveryFindActivity.createIntent(this.mActivity);
            this.mActivity.startActivity(intent);
        });
        this.mSelfView.findViewById(R.id.tvSharing).setOnClickListener(view -> {
            Intent intent = ShareReceiverQRActivity.createIntent(this.mActivity, true);
            this.mActivity.startActivity(intent);
        });
        return this.mSelfView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // メンバの初期化
        this.mActivity = null;
    }
}
