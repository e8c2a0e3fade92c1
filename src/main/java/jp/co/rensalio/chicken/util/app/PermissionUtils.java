package jp.co.rensalio.chicken.util.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import com.annimon.stream.Stream;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.ui.CustomDialog;

public class PermissionUtils {
    private static final String ALERT_DIALOG_TAG = "permission_alert_dialog";

    public static boolean isGranted(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * False both before the first request and after "don't ask again"; true only after a plain
     * denial.
     */
    public static boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * The answer arrives at the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(@NonNull Activity activity, @NonNull String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Asks the user to grant the named permission in the app's settings, for when the system no
     * longer shows its own prompt. OK opens the app's details page there; Cancel only closes.
     */
    public static void showAlertDialog(@NonNull FragmentManager fragmentManager, @StringRes int permissionName) {
        // The callers are fragments held by this manager; CustomDialog needs their activity.
        Activity activity = Stream.of(fragmentManager.getFragments()).map(Fragment::getActivity).findFirst().get();
        CustomDialog dialog = new CustomDialog(activity);
        Bundle args = new Bundle();
        args.putString(CustomDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.permission_alert_title));
        args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, activity.getString(R.string.permission_alert_message_format, activity.getString(permissionName)));
        args.putString(CustomDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.settings));
        dialog.setArguments(args);
        dialog.setListner(new CustomDialog.DialogEventListener() {
            @Override
            public void onOK() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(fragmentManager, ALERT_DIALOG_TAG);
    }
}
