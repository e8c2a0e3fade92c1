package jp.co.rensalio.chicken.presentation.fragment.share;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The camera view of ShareReceiverQRScanActivity. The first code read becomes the activity's
 * result, and the activity finishes.
 */
public class ShareReceiverQRScanFragment extends Fragment {

    private CaptureManager mCaptureManager = null;

    public static ShareReceiverQRScanFragment newInstance() {
        return new ShareReceiverQRScanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DecoratedBarcodeView barcodeView = new DecoratedBarcodeView(getActivity());
        // The manager takes the formats from the activity's intent, and on a read sets the
        // activity's result (RESULT_OK, the text under Intents.Scan.RESULT) and finishes it.
        mCaptureManager = new CaptureManager(getActivity(), barcodeView);
        mCaptureManager.initializeFromIntent(getActivity().getIntent(), savedInstanceState);
        mCaptureManager.decode();
        return barcodeView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the camera. Its permission was granted before this screen was started.
        mCaptureManager.onResume();
    }

    @Override
    public void onPause() {
        mCaptureManager.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        mCaptureManager.onDestroy();
        super.onDestroy();
    }
}
