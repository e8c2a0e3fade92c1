/*
 * Guides the user through the tutorial as a sequence of fragments in content_frame, each
 * identified by a STEP_ constant. onCreate picks the starting step from saved state or from the
 * view model, then nextStep maps the step to a fragment. nextStep records the step in mCurrentStep
 * and replaces the content, pushing a back-stack entry except for the initial screen.
 * onBackStackChanged re-derives mCurrentStep from the visible fragment so back navigation keeps it
 * in step, and onSaveInstanceState persists it. Location-permission and reset results arrive in
 * onActivityResult and advance after a short delay. The view model's tutorialEnded stream closes
 * the tutorial by opening MainActivity in a fresh task.
 */
package jp.co.rensalio.chicken.presentation.activity.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.app.LocationRequestActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.fragment.main.LocationPermissionFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialActionTestCheckFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialAttachmentFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialAttentionFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialBeginFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialConnectedFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialConnectingFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialFinishFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialLedBlinkingFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialSettingsPositionFragment;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * チュートリアルを案内する Activity
 */

public class TutorialActivity extends AppCompatActivity implements
        LocationPermissionFragment.OnListener,
        FragmentManager.OnBackStackChangedListener {

    // Activity アイテム
    private TutorialViewModel mViewModel;
    /**
     * Returns the view model built in onCreate; it is null before onCreate.
     */
    public TutorialViewModel getViewModel() { return mViewModel; }

    public static final int STEP_LED = 1;
    public static final int STEP_CONNECTING = 2;
    public static final int STEP_CONNECTED = 3;
    public static final int STEP_ATTENTION = 4;
    public static final int STEP_POSITION = 5;
    public static final int STEP_ATTACHMENT = 6;
    public static final int STEP_ACTION_TEST = 7;
    public static final int STEP_FINISH = 8;
    public static final int STEP_LOCATION_PERMISSION = 9;
    /**
     * FIRST_BOOT is the initial value of mCurrentStep and shows TutorialBeginFragment. It is the
     * start step when no saved state or view-model condition in onCreate chooses another.
     */
    public static final int FIRST_BOOT = 0;
    /**
     * Both request codes are matched in onActivityResult. REQUEST_CODE_GRANT_LOCATION is the one
     * nextStep uses when it launches LocationRequestActivity.
     */
    public static final int REQUEST_CODE_RESET = 1121;
    public static final int REQUEST_CODE_GRANT_LOCATION = 1010;

    // extra data
    public static final String EXTRA_BEFORE_CHICKEN_NUM = "before_chicken_num";
    /**
     * Used as the saved-instance-state key for mCurrentStep, not as an intent extra.
     */
    public static final String EXTRA_STEP = "step";

    public static final String TAG = "TutorialActivity";

    private int mCurrentStep = FIRST_BOOT;
    /**
     * Assigned this in onCreate.
     */
    public Activity mActivity = null;
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    // Activity Initializer
    @NonNull
    public static Intent createIntent(@NonNull Context context, int beforeChickenNum) {
        Intent intent = new Intent(context, TutorialActivity.class);
        // Chicken count before the tutorial started. nextStep compares it with the current count
        // to skip straight to the connected step once a new chicken exists.
        intent.putExtra(EXTRA_BEFORE_CHICKEN_NUM, beforeChickenNum);
        return intent;
    }

    // ----------------------------------
    // Override
    // ----------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // View Model
        mViewModel = new TutorialViewModel(Container.getInstance(this).getAppModel(), Container.getInstance(this).getBleStateModel(), Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getChickenConnectionModel(), Container.getInstance(this).getRemoconModel(), Container.getInstance(this).getSharingModel());
        mActivity = this;

        // View
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.silver_light));
        // Lets onBackStackChanged keep mCurrentStep matched to the visible fragment; the listener
        // is removed in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // 開始ステップの決定
        if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STEP)) {
            mCurrentStep = savedInstanceState.getInt(EXTRA_STEP, FIRST_BOOT);
        } else if(mViewModel.isTutorialEnded()) {
            mCurrentStep = STEP_LED;
        } else if(mViewModel.isNeedToContinueTutorial()) {
            mCurrentStep = STEP_ATTENTION;
            // The continue notice is posted 100 ms after onCreate instead of being shown
            // immediately.
            new Handler().postDelayed(() -> DialogManager.showDialogOk(getString(R.string.tutorial_continue), null, this, null), 100);
        }

        // deleteStack is true, so the first screen gets no back-stack entry, and back from it ends
        // the activity.
        nextStep(mCurrentStep, true);

        // Subscribe
        mCompositeSubscription.add(
                mViewModel.tutorialEnded()
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(val -> finishTutorialActivity())
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Goes through the public nextStep, so a step at STEP_CONNECTING switches to
        // STEP_CONNECTED once a new chicken exists. Re-entering the same step does nothing,
        // because replaceFragment skips a fragment of the same class.
        nextStep(mCurrentStep);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity restarts at the same step.
        outState.putInt(EXTRA_STEP, mCurrentStep);
    }

    @Override
    protected void onDestroy() {
        Log.v(getClass().getSimpleName(), "---- On Destroy ----");
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely on the connected screen.
        if (mCurrentStep == STEP_CONNECTED) {
            return;
        }
        if(mCurrentStep == STEP_ACTION_TEST) {
            // The pop queued here is executed before the one done by super.onBackPressed, so back
            // from the action test step goes back two entries when two exist.
            getSupportFragmentManager().popBackStack();
        }
        super.onBackPressed();
        Log.d(TAG, "[back] Fragment Back Stack num: " + getSupportFragmentManager().getBackStackEntryCount());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_RESET && resultCode == Activity.RESULT_OK) {
            // リセット実行後の画面遷移
            new Handler().postDelayed(() -> nextStep(STEP_LOCATION_PERMISSION), 250);
        }

        if(requestCode == REQUEST_CODE_GRANT_LOCATION && resultCode == RESULT_OK) {
            // 位置情報が許可された場合の画面遷移
            new Handler().postDelayed(() -> nextStep(STEP_CONNECTING), 250);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackStackChanged() {
        // No fragment means nothing is displayed, so mCurrentStep is left as it is.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fragment == null) {
            return;
        }
        // At most one test matches, and an unlisted fragment keeps the current value.
        // STEP_LOCATION_PERMISSION has no fragment of its own: when it shows
        // TutorialConnectingFragment with a back-stack entry, this listener turns mCurrentStep
        // into STEP_CONNECTING.
        mCurrentStep = fragment instanceof TutorialBeginFragment ? FIRST_BOOT : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialLedBlinkingFragment ? STEP_LED : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialConnectingFragment ? STEP_CONNECTING : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialConnectedFragment ? STEP_CONNECTED : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialAttentionFragment ? STEP_ATTENTION : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialSettingsPositionFragment ? STEP_POSITION : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialAttachmentFragment ? STEP_ATTACHMENT : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialActionTestCheckFragment ? STEP_ACTION_TEST : mCurrentStep;
        mCurrentStep = fragment instanceof TutorialFinishFragment ? STEP_FINISH : mCurrentStep;
    }

    // --- LocationPermission Request フラグメント ---

    @Override
    public void onLocationRequestCanceled() {
        // do nothing
    }

    @Override
    public void onLocationRequestGranted() {
        // Posted so the transition runs after the current callback returns instead of inside it.
        new Handler().post(() -> nextStep(STEP_CONNECTING));
    }

    // --- 画面遷移 ---

    /**
     * 次の画面へ遷移する
     * @param step STEP_ 定数
     */
    public void nextStep(int step) {
        // Applies to STEP_CONNECTING, and to STEP_LOCATION_PERMISSION only when location is
        // already granted. If the chicken count now exceeds the count passed in at start, the flow
        // jumps to STEP_CONNECTED; starting with 2 and now having 3 shows the connected screen.
        if(step == STEP_CONNECTING || (step == STEP_LOCATION_PERMISSION && BleUtils.isLocationGranted(getApplicationContext()))) {
            // Defaults to 0 when the extra is absent, so any chicken at all counts as new.
            int beforeChickenNum = getIntent().getIntExtra(EXTRA_BEFORE_CHICKEN_NUM, 0);
            if(mViewModel.getAllChickensValue().size() > beforeChickenNum) {
                step = STEP_CONNECTED;
            }
        }
        // Transitions requested through this method always push a back-stack entry.
        nextStep(step, false);
    }

    private void nextStep(int step, boolean deleteStack) {
        Fragment nextFragment = null;
        // A step without a branch leaves nextFragment null, and then neither mCurrentStep nor the
        // screen changes.
        if(step == FIRST_BOOT) {
            nextFragment = TutorialBeginFragment.newInstance(true);
        } else if(step == STEP_LED){
            nextFragment = TutorialLedBlinkingFragment.newInstance(true);
        } else if (step == STEP_LOCATION_PERMISSION) {
            // Without permission, LocationRequestActivity is started and the method returns before
            // mCurrentStep is changed. The result comes back through onActivityResult as
            // nextStep(STEP_CONNECTING).
            if (!BleUtils.isLocationGranted(getApplicationContext())) {
                Intent intent = LocationRequestActivity.createIntent(this);
                startActivityForResult(intent, TutorialActivity.REQUEST_CODE_GRANT_LOCATION);
                return;
            } else {
                nextFragment = TutorialConnectingFragment.newInstance();
            }
        } else if(step == STEP_CONNECTING) {
            nextFragment = TutorialConnectingFragment.newInstance();
        } else if(step == STEP_CONNECTED) {
            nextFragment = TutorialConnectedFragment.newInstance();
        } else if(step == STEP_ATTENTION) {
            nextFragment = TutorialAttentionFragment.newInstance();
        } else if(step == STEP_POSITION) {
            nextFragment = TutorialSettingsPositionFragment.newInstance();
        } else if(step == STEP_ATTACHMENT) {
            nextFragment = TutorialAttachmentFragment.newInstance();
        } else if(step == STEP_ACTION_TEST) {
            nextFragment = TutorialActionTestCheckFragment.newInstance();
        } else if(step == STEP_FINISH) {
            nextFragment = TutorialFinishFragment.newInstance();
        }

        if(nextFragment != null) {
            // mCurrentStep is updated even when replaceFragment then skips because the same
            // fragment class is already shown.
            mCurrentStep = step;
            replaceFragment(nextFragment, deleteStack);
        }
    }

    private void replaceFragment(@NonNull Fragment nextFragment, boolean deleteStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
        // Comparing classes prevents stacking a duplicate screen, for example when onResume
        // requests the step already on screen.
        if(currentFragment != null && nextFragment.getClass() == currentFragment.getClass()) {
            Log.d(TAG, "Try to replace fragment, but current is same one: " + nextFragment.getClass().getSimpleName());
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Each fragment is tagged with its simple class name.
        transaction.replace(R.id.content_frame, nextFragment, nextFragment.getClass().getSimpleName());
        if(!deleteStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // commit only schedules the transaction, so the count logged here does not yet include the
        // entry just added.
        Log.d(TAG, "Fragment Back Stack num: " + fragmentManager.getBackStackEntryCount());
    }

    private void finishTutorialActivity() {
        Intent intent = MainActivity.createIntent(this, MainActivity.PAGE_REMOCON);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so MainActivity becomes its
        // root and back from it does not return to the tutorial.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
