/*
 * Checks sharing chickens by QR code from both sides through the app's SharingModel. The sender
 * test stores two chickens and leaves only one chosen in ShareSenderQRActivity. It decodes the
 * drawn image with ZXing and applies the code to an empty store, expecting just that chicken back.
 * The receiver test makes a code as another install would and clears the store. It then drives
 * ShareReceiverQRActivity through the camera prompt and a scan result until the chicken is stored.
 * store and forgetAll work on Realm directly, so the model is refreshed after them.
 */
package jp.co.rensalio.chicken.presentation.activity.share;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.SharingModel;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareQRTest {

    @Test(timeout = 60000)
    public void theChosenChickenIsDrawnAsAQRCodeThatBringsItBack() throws Exception {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        store(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false));
        store(new Chicken(new byte[]{2, 2, 2, 2}, "Kitchen", 0, new byte[16], false));
        // Realm was written directly, so the model is refreshed before the sender screen reads it.
        container.getChickenModel().refreshAll();
        ShareSenderQRActivity activity = Robolectric.buildActivity(ShareSenderQRActivity.class).setup().get();
        // Drains the main looper so the chicken-choosing dialog is up before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // Both start chosen; a tap on Hall leaves only Kitchen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.llMorninList)).getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImageView qr = activity.findViewById(R.id.ivQRCode);
        // The image is polled rather than read at once, since it is set after the confirm returns.
        TestPhone.await(() -> qr.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies the bitmap into one ARGB int per pixel, row by row with a stride of the width,
        // the layout RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The image is a generated code with nothing around it; read it as such, or small modules
        // fail to decode now and then.
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // Emptying the store first means any chicken seen afterwards can only have come from the
        // decoded code.
        forgetAll(container.getChickenModel());
        container.getSharingModel().applyEncryptedString(code);
        List<Chicken> received = container.getChickenModel().getChickens().getValue();
        // Exactly one chicken, Kitchen, comes back, so the tap on Hall removed it from the shared
        // set.
        assertEquals(1, received.size());
        assertEquals("Kitchen", received.get(0).getName());
    }

    @Test(timeout = 60000)
    public void aScannedCodeAfterTheCameraIsAllowedStoresTheChickenAndEndsTheTutorialStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChickenModel chickens = Container.getInstance(app).getChickenModel();
        // The code's chicken is already deleted before the receiver screen opens, so finding it
        // stored later must come from the scan.
        String code = codeFromAnotherInstall(Container.getInstance(app).getSharingModel(), chickens);
        ShareReceiverQRActivity activity = Robolectric.buildActivity(ShareReceiverQRActivity.class,
                ShareReceiverQRActivity.createIntent(app, true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);

        // Without the camera the tap asks for it; the user allows it and the scanner opens.
        activity.findViewById(R.id.llQRRead).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action;
        // taking it here means the next call returns the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        // Granting on the shadow before the callback means the activity's own permission check
        // also finds the camera allowed.
        shadow.grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(ShareReceiverQRScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner must be started with IntentIntegrator's request code, which the result below
        // carries back.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        // Delivers the code in ZXing's scan-result extra, as the scanner would.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        TestPhone.await(activity::isFinishing);
        // The stored name must be the one from the code's chicken.
        assertEquals("Theirs", chickens.getChickens().getValue().get(0).getName());
    }

    /**
     * Makes a code as a sender would: it stores a chicken, generates the string for its uuid, then
     * deletes it so the receiver starts empty. Reading codes.get(0) right after
     * generateEncryptedString relies on the string being emitted before that call returns.
     */
    private static String codeFromAnotherInstall(SharingModel sharing, ChickenModel chickens) {
        Chicken theirs = new Chicken(new byte[]{3, 3, 3, 3}, "Theirs", 0, new byte[16], false);
        store(theirs);
        chickens.refreshAll();
        List<String> codes = new ArrayList<>();
        sharing.getGenerated().subscribe(codes::add);
        sharing.generateEncryptedString(Collections.singletonList(theirs.getUuid()));
        forgetAll(chickens);
        return codes.get(0);
    }

    /**
     * Deletes every chicken in Realm, refreshes the model, and asserts its list is now empty.
     */
    private static void forgetAll(ChickenModel chickens) {
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().deleteAll(realm);
        }
        chickens.refreshAll();
        assertTrue(chickens.getChickens().getValue().isEmpty());
    }

    /**
     * Writes to Realm only; callers refresh the model themselves when they need it.
     */
    private static void store(Chicken chicken) {
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(chicken, realm);
        }
    }
}
