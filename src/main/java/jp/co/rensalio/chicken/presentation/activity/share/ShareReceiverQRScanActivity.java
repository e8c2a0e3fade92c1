package jp.co.rensalio.chicken.presentation.activity.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.client.android.Intents;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.share.ShareReceiverQRScanFragment;

/**
 * The camera screen that reads a sharing QR code. It ends with RESULT_OK and the code's text under
 * Intents.Scan.RESULT, as IntentIntegrator.parseActivityResult reads it, or with RESULT_CANCELED
 * on Back.
 */
public class ShareReceiverQRScanActivity extends AppCompatActivity {

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, ShareReceiverQRScanActivity.class);
        // Read by the scanner: only QR codes are decoded.
        intent.putExtra(Intents.Scan.MODE, Intents.Scan.QR_CODE_MODE);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_receiver_qr);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, ShareReceiverQRScanFragment.newInstance())
                    .commit();
        }
    }
}
