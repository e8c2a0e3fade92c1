package jp.co.rensalio.chicken.presentation.activity.dfu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on the firmware update notification. It shows nothing: it brings the app up
 * and closes at once.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Alone in its task, the app is not running yet, so it is started from its launcher entry.
        // Otherwise finishing uncovers the screen that was open, such as the firmware page.
        if (isTaskRoot()) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        finish();
    }
}
