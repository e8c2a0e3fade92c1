/*
 * Drives LocationRequestActivity through the coarse-location prompt and checks that the user's
 * answer becomes the activity's result. A denial keeps the screen open, shows a dialog after it
 * resumes, and ends in RESULT_CANCELED once the user backs out. A grant finishes the screen at
 * once with RESULT_OK. answer() does the tap and the reply, so both cases share the same steps.
 */
package jp.co.rensalio.chicken.presentation.activity.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.rensalio.chicken.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationRequestActivityTest {

    @Test
    public void theAnswerToTheLocationPromptIsTheScreensResult() {
        // Denied for good: back from the prompt the screen stays and points to the settings, and
        // leaving it reports the refusal.
        ActivityController<LocationRequestActivity> denied = answer(PackageManager.PERMISSION_DENIED);
        // After a denial the activity must not finish by itself; it waits for the user.
        assertFalse(denied.get().isFinishing());
        // Pausing and resuming is how the return from the system prompt is played out; the dialog
        // is checked only after that resume.
        denied.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        denied.get().onBackPressed();
        assertTrue(denied.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied.get()).getResultCode());

        ActivityController<LocationRequestActivity> granted = answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(granted.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted.get()).getResultCode());
    }

    /** Taps the set-up button and answers the system's prompt as the user would. */
    private static ActivityController<LocationRequestActivity> answer(int grantResult) {
        ActivityController<LocationRequestActivity> controller = Robolectric.buildActivity(LocationRequestActivity.class,
                LocationRequestActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        LocationRequestActivity activity = controller.get();
        // Drains work posted during setup so the tap acts on a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.settingBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // Robolectric's permission checks read the application's grants, so a granted answer
            // is also recorded there; without it the activity would still find the permission
            // missing.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Calls the activity's callback directly, with the request code and permissions
        // Robolectric recorded, as the system would after its dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grantResult});
        return controller;
    }
}
