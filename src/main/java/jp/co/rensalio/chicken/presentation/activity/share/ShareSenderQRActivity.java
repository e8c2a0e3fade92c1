/*
 * Builds a sharing QR code for chickens the user selects and shows it on screen. Each onResume
 * opens the chicken selection dialog. A selection is stored in the ShareSenderQRViewModel, and
 * generateQR is then requested on it. The resulting string arrives on getGeneratedQR and is
 * observed on the main thread. showQRCode turns it into a bitmap sized from the root view's width.
 * Cancelling the dialog finishes the activity. The screen is held on from onCreate until
 * onDestroy.
 */
package jp.co.rensalio.chicken.presentation.activity.share;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityShareSenderQrBinding;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.SelectionChickenDialog;
import jp.co.rensalio.chicken.presentation.view_model.ShareSenderQRViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 共有 QR コードを生成して表示する Activity
 */

public class ShareSenderQRActivity extends AppCompatActivity {
    // View Model
    private ShareSenderQRViewModel mViewModel;

    // View Object
    private ActivityShareSenderQrBinding mBinding;

    // Subscription
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    // --------------------------------------
    // Activity Creator
    // --------------------------------------
    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, ShareSenderQRActivity.class);
        return intent;
    }

    // -----------------------------------------
    // Override
    // -----------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout and returns its binding, which gives typed access to rootView and
        // ivQRCode used by showQRCode.
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_share_sender_qr);

        // VM
        mViewModel = new ShareSenderQRViewModel(Container.getInstance(this).getChickenModel(), Container.getInstance(this).getSharingModel());

        // View
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        // Keeps the display awake while this activity is shown; the flag is removed again in
        // onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.share_create_code);
        }

        // Rx
        mCompositeSubscription.addAll(
                mViewModel.getGeneratedQR()
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showQRCode)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the background reopens the selection dialog,
        // pre-filled from getChickenSelectsVal.
        DialogManager.showChickenSelectionDialog(this, mViewModel.getChickenSelectsVal(), new SelectionChickenDialog.OnListener() {
            @Override
            public void onSelected(List<ChickenSelect> chickenSelects) {
                mViewModel.setTargetChickens(chickenSelects);
                // The targets must be set before generateQR, since the generated code is built
                // from the chickens currently stored in the view model.
                mViewModel.generateQR();
            }

            @Override
            public void onCancel() {
                // Cancelling leaves the screen without producing any code.
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // --------------------------------------
    // Private Methods
    // --------------------------------------
    private void showQRCode(@NonNull String qrString) {
        try {
            // The requested side is the root view width minus 100 px; a 1080 px wide root gives a
            // 980×980 request. generateQR can return null, and setImageBitmap then receives null.
            Bitmap qrBitmap = generateQR(qrString, mBinding.rootView.getWidth() - 100);
            mBinding.ivQRCode.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            // Encoding failures are only logged, and the image view keeps its previous content.
            e.printStackTrace();
        }
    }

    @Nullable
    private static Bitmap generateQR(@NonNull String esaString, int size) throws WriterException {
        BitMatrix result;
        try {
            // Null hints select the encoder defaults. An IllegalArgumentException from encode, for
            // example for a negative size, is turned into a null result.
            result = new MultiFormatWriter().encode(esaString, BarcodeFormat.QR_CODE, size, size, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        // The size is taken from the matrix rather than from the argument, because the QR encoder
        // can return a matrix larger than requested when the requested size is too small for the
        // code.
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are row-major, with (x, y) stored at y*width + x; in a 980-wide matrix, (5, 2)
        // lands at index 1965. Set modules become black and unset ones white.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride of width matches the row-major layout of the pixels array, so each matrix row
        // fills one bitmap row.
        qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return qrBitmap;
    }
}
