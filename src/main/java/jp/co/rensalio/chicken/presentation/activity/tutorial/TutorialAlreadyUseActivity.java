package jp.co.rensalio.chicken.presentation.activity.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialHelpActivity;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialAlreadyUseFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialNonQRFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialResetFragment;
import jp.co.rensalio.chicken.presentation.view_model.TutorialAlreadyUseViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The tutorial's branch for users who already own a chicken: receive it by QR code, or reset it
 * and connect it as a new one. TutorialActivity starts it for REQUEST_CODE_RESET and goes on to
 * connecting only on RESULT_OK.
 */
public class TutorialAlreadyUseActivity extends AppCompatActivity {

    private TutorialAlreadyUseViewModel mViewModel;
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        return new Intent(context, TutorialAlreadyUseActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        mViewModel = new TutorialAlreadyUseViewModel(Container.getInstance(this).getAppModel());

        // The first screen is not on the back stack, so Back from it leaves with RESULT_CANCELED.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, TutorialAlreadyUseFragment.newInstance())
                    .commit();
        }

        // A chicken received by QR code ends the tutorial, and TutorialActivity then opens the main
        // screen by itself; this one only closes, without RESULT_OK.
        mCompositeSubscription.add(
                mViewModel.tutorialEnded()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> finish())
        );
    }

    @Override
    protected void onDestroy() {
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    // --- 画面遷移 ---

    public void goToReceiveQRPage() {
        startActivity(ShareReceiverQRActivity.createIntent(this, true));
    }

    public void goToNonQRCodePage() {
        pushFragment(TutorialNonQRFragment.newInstance());
    }

    public void goToResetPage() {
        pushFragment(TutorialResetFragment.newInstance(false));
    }

    public void goToFaqPage() {
        startActivity(AppInfoWebActivity.createIntent(this, AppInfoWebActivity.PAGE_SUPPORT_FAQ));
    }

    /**
     * The chicken has been reset: TutorialActivity connects it as a new one.
     */
    public void goToConnectNewPage() {
        setResult(RESULT_OK);
        finish();
    }

    public void goToLedErrorHelpPage() {
        TutorialHelpActivity.startLedBlinkingHelp(this);
    }

    private void pushFragment(@NonNull Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
