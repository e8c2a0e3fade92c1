/*
 * Runs the receive side of chicken sharing by scanning a QR code. onCreate builds a
 * ShareReceiverQRViewModel from Container models, puts ShareReceiverQRFragment into content_frame,
 * and subscribes on the main thread to the view model's applied and error streams. goToQrScanPage
 * starts ShareReceiverQRScanActivity under IntentIntegrator.REQUEST_CODE. onActivityResult parses
 * that result and hands any non-null scanned string to applyReceivedQRString. A successful apply
 * comes back through getApplied to showSharedDialog, and a failure comes back through getError to
 * the sharing error dialog. Both subscriptions are cleared in onDestroy.
 */
package jp.co.rensalio.chicken.presentation.activity.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.SharingValue;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.fragment.share.ShareReceiverQRFragment;
import jp.co.rensalio.chicken.presentation.fragment.share.ShareReceiverQRScanFragment;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.ShareReceiverQRViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * チキンの共有QR コードをカメラから取り込むアクティビティクラス
 */

public class ShareReceiverQRActivity extends AppCompatActivity {
    /** Extra-Data キー: チュートリアルモードかどうか */
    public static final String EXTRA_IS_TUTORIAL_MODE = "extra_is_tutorial_mode";

    // View Model
    private ShareReceiverQRViewModel mViewModel;
    /**
     * Returns the view model built in onCreate; it is null until onCreate has run.
     */
    public ShareReceiverQRViewModel getViewModel() { return mViewModel; }

    // Rx-Subscriptions
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    // -----------------------------------
    // Activity Creator
    // -----------------------------------
    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        // Delegates with tutorial mode off, so the result dialog is shown instead of a toast
        // followed by finish.
        return createIntent(context, false);
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, boolean isTutorialMode) {
        Intent intent = new Intent(context, ShareReceiverQRActivity.class);
        // Read back in onCreate; showSharedDialog checks it through the view model to choose
        // between a toast and a dialog.
        intent.putExtra(EXTRA_IS_TUTORIAL_MODE, isTutorialMode);
        return intent;
    }

    // -----------------------------------
    // Overrides
    // -----------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receiver_qr);

        // Models
        mViewModel = new ShareReceiverQRViewModel(Container.getInstance(this).getChickenConnectionModel(), Container.getInstance(this).getSharingModel());
        // Defaults to false when the extra is absent, for example when the intent was not built by
        // createIntent.
        boolean isTutorialMode = getIntent().getBooleanExtra(EXTRA_IS_TUTORIAL_MODE, false);
        mViewModel.setTutorialMode(isTutorialMode);

        // UI
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null depending on the theme. The up arrow enabled here is
        // handled by the android.R.id.home case in onOptionsItemSelected.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.share_receive_it);
        }

        ShareReceiverQRFragment menuFragment = ShareReceiverQRFragment.newInstance();
        // Runs on every onCreate, including recreation, so a fresh fragment replaces whatever
        // content_frame held. It is not added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, menuFragment).commit();

        // Rx
        mCompositeSubscription.addAll(
                mViewModel.getApplied()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showSharedDialog),
                mViewModel.getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(e -> DialogManager.showSharingError(e, this, null))
        );
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes both view-model streams so no dialog is shown on a destroyed activity.
        // clear() leaves the composite usable.
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The toolbar up arrow simply finishes this activity and returns to whatever screen is
            // below it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                // QR コード処理
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    String qrStr = result.getContents();
                    if (qrStr != null) {
                        Log.d(getClass().getSimpleName(), "Received code: " + qrStr);
                        // The outcome comes back asynchronously through the view model's applied
                        // or error stream subscribed in onCreate, not as a return value.
                        mViewModel.applyReceivedQRString(qrStr);
                    }
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------
    // Methods
    // ---------------------------------
    private boolean backFromScanPage() {
        // Pops one back-stack entry only when content_frame currently shows a
        // ShareReceiverQRScanFragment, and reports whether it did.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment scannerFrag = fragmentManager.findFragmentById(R.id.content_frame);
        if (scannerFrag instanceof ShareReceiverQRScanFragment) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    // ---------------------------------
    // Transition
    // ---------------------------------
    public void goToQrScanPage() {
        Intent intent = ShareReceiverQRScanActivity.createIntent(this);
        // Uses IntentIntegrator.REQUEST_CODE so the result reaches the matching case in
        // onActivityResult and can be parsed by IntentIntegrator.
        startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
    }

    // ---------------------------------
    // WebView へ遷移
    // ---------------------------------
    public void goToFaqPage() {
        Intent webViewIntent = AppInfoWebActivity.createIntent(this, AppInfoWebActivity.PAGE_SUPPORT_FAQ);
        startActivity(webViewIntent);
    }

    // ---------------------------------------
    // Rx
    // ---------------------------------------
    private void showSharedDialog(@NonNull SharingValue value) {
        // The count placed in the title is the number of chickens in the received SharingValue;
        // three chickens give 3 as the format argument.
        String title = String.format(getString(R.string.share_succeeded_title_format), value.getChickens().size());
        String desc = getString(R.string.share_succeeded_desc);
        // In tutorial mode the title is shown as a long toast and the activity finishes, returning
        // to the caller. Otherwise a non-cancelable OK dialog keeps the user on this screen.
        if(mViewModel.isTutorialMode()) {
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
            finish();
        } else {
            DialogManager.showDialogOk(title, desc, this, false, null);
        }
    }

}
