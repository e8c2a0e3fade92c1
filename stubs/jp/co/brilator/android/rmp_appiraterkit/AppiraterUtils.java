// Stand-in for the app-rating kit's AppiraterUtils: opens the app's page in the store app.
package jp.co.brilator.android.rmp_appiraterkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class AppiraterUtils {

    public static void launchStore(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
