package jp.co.rensalio.chicken.service;

import android.app.Activity;

import jp.co.rensalio.chicken.presentation.activity.dfu.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        /*
         * It needs to return the Activity class that should be open when the DFU progress notification is pressed.
		 */
        return NotificationActivity.class;
    }
}
