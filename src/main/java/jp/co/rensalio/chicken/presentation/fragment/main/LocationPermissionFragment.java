/*
 * Gates the host activity on coarse location permission. Whenever the permission is found granted,
 * the activity's onLocationRequestGranted runs: at view setup, on each start, on a button tap, or
 * in the request result. Until then the view shows an explanation and a button that requests the
 * permission. After a denial, a toast appears when the system says a rationale should be shown;
 * otherwise mIsNeverAskAgain is set, so the next onResume opens a dialog instead. The host
 * activity has to implement OnListener, or attaching throws.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentLocationPermissionBinding;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.util.app.PermissionUtils;

import rx.subscriptions.CompositeSubscription;

public class LocationPermissionFragment extends Fragment {
    private static final String TAG = LocationPermissionFragment.class.getSimpleName();

    private FragmentLocationPermissionBinding mBinding;

    private FragmentActivity mActivity = null;

    private CompositeSubscription mSubscription = new CompositeSubscription();


    /**
     * This request code is matched in onRequestPermissionsResult, and results under any other code
     * are ignored.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1111;
    private static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    public interface OnListener {
        void onLocationRequestGranted();

        void onLocationRequestCanceled();
    }

    @Nullable
    private OnListener mListener = null;

    /**
     * Set only by a denial without rationale and cleared once onResume has shown the dialog, so
     * the dialog appears once per such denial.
     */
    private boolean mIsNeverAskAgain = false;

    public LocationPermissionFragment() {

    }

    public static LocationPermissionFragment newInstance() {
        LocationPermissionFragment fragment = new LocationPermissionFragment();
        return fragment;
    }

    public static boolean isGranted(@NonNull Context context) {
        return PermissionUtils.isGranted(context, PERMISSION_LOCATION);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG, "onAttach -");
        mActivity = getActivity();
        // Failing here lets later code rely on mListener until onDetach clears it. finishThis
        // checks for null, so a call after detaching does nothing.
        if (mActivity instanceof OnListener) {
            mListener = (OnListener) mActivity;
        } else {
            throw new ProgramException("Implement LocationPermissionFragment.OnListener ");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mBinding = FragmentLocationPermissionBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the activity resumes after the system permission dialog closes, a denial flagged in
        // onRequestPermissionsResult is acted on here.
        if (mIsNeverAskAgain) {
            // 設定画面への誘導
            PermissionUtils.showAlertDialog(mActivity.getSupportFragmentManager(), R.string
                    .permission_name_location);
            mIsNeverAskAgain = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // 既に許可されている場合
        if (PermissionUtils.isGranted(mActivity, PERMISSION_LOCATION)) {
            finishThis();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
    }

    @Override
    public void onDestroy() {
        // Clearing unsubscribes the button click stream set up in initViews.
        mSubscription.clear();
        Log.v(TAG, "onDestroy --");
        super.onDestroy();

    }

    private void initViews() {
        if (isGranted(mActivity.getApplicationContext())) {
            finishThis();
        } else {
            mBinding.imageView.setImageResource(R.drawable.img_setup_03_blt_recheck);
            mBinding.infoText.setText(R.string.location_permission_info);
            mBinding.settingBtn.setText(R.string.permission_set_up);
            // Each tap rechecks the permission before asking, so a grant made in the meantime
            // skips the request.
            mSubscription.add(RxView.clicks(mBinding.settingBtn).subscribe(aVoid -> {
                checkPermission();
            }));
        }
    }

    private void checkPermission() {
        if (isGranted(mActivity.getApplicationContext())) {
            finishThis();
        } else {
            PermissionUtils.requestPermission(mActivity, PERMISSION_LOCATION,
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finishThis();
                } else {
                    if (PermissionUtils.shouldShowRequestPermissionRationale(mActivity, PERMISSION_LOCATION)) {
                        // "今後表示しない"が選ばれていない場合の対応
                        Toast.makeText(mActivity, R.string.location_denied_message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        mIsNeverAskAgain = true;
                    }
                }
            }
        }
    }


    /**
     * Only notifies the host; leaving this screen is up to the listener.
     */
    private void finishThis() {
        if (mListener != null) {
            mListener.onLocationRequestGranted();
        }
    }

}
