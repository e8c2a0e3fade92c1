/*
 * Shows a tutorial step whose next button stays disabled until Bluetooth is on, location
 * permission is granted and no location setting is needed, checked again each time the fragment
 * resumes. onCreateView builds the view and wraps an indefinite snackbar in a SnackBarManager.
 * onResume runs the check and unpauses the manager, and onPause pauses it again. Pressing next
 * asks the hosting TutorialActivity to move to STEP_POSITION.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.util.app.BleUtils;

public class TutorialAttentionFragment extends Fragment {

    /* ========================= instances ========================= */
    // UI
    private SnackBarManager mSnackBarManager;
    /**
     * Kept so that checkBleState can look up tvNext again on every resume.
     */
    private View mSelfView = null;

    // reference
    private TutorialActivity mTutorialActivity = null;

    /* ========================= life cycle ========================= */
    public static TutorialAttentionFragment newInstance() {
        return new TutorialAttentionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a TutorialActivity host is stored; with any other host the field stays null.
        if (getActivity() instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_attention, container, false);
        mSelfView.findViewById(R.id.tvNext).setOnClickListener(v -> {
            mTutorialActivity.nextStep(TutorialActivity.STEP_POSITION);
        });

        // The snackbar starts with empty text and indefinite duration, so it does not dismiss
        // itself. It is made once per view and shared with the manager.
        Snackbar snackbar = Snackbar.make(mSelfView.findViewById(R.id.root_view), "", Snackbar.LENGTH_INDEFINITE);
        mSnackBarManager = new SnackBarManager(mTutorialActivity, snackbar);
        return mSelfView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, a change made on another screen, such as turning
        // Bluetooth on, updates the bar and the button on return.
        checkBleState();
        mSnackBarManager.setPaused(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSnackBarManager.setPaused(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTutorialActivity = null;
    }

    /* ========================= private ========================= */

    private void checkBleState() {
        // The button starts out disabled and only the final branch enables it. The checks run in
        // order and only the first failing one shows a bar. For example, with Bluetooth off and
        // permission missing, only the Bluetooth-off bar appears.
        boolean proceedEnabled = false;
        if (!BleUtils.isBlePoweredOn(mTutorialActivity.getApplicationContext())) {
            mSnackBarManager.showBluetoothOff(mTutorialActivity);
        } else if (!BleUtils.isLocationGranted(mTutorialActivity.getApplicationContext())) {
            mSnackBarManager.showLocationNotGranted(mTutorialActivity);
        } else if (BleUtils.needLocationOn(mTutorialActivity)) {
            mSnackBarManager.showLocationOff(mTutorialActivity);
        } else {
            mSnackBarManager.hideBar();
            proceedEnabled = true;
        }
        // Applied in every case, so a button enabled on an earlier resume is disabled again if a
        // condition later fails.
        mSelfView.findViewById(R.id.tvNext).setEnabled(proceedEnabled);
    }


}
