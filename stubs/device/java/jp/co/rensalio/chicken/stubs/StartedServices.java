package jp.co.rensalio.chicken.stubs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the part of Android that runs the services the app starts (the DFU library's
 * DfuService): Robolectric only records a started service. Called on the main thread, it creates
 * each service the app started since the last call and hands it its intent; an IntentService then
 * works it off on its own thread, as on a phone. A service that stopped itself is destroyed.
 */
public class StartedServices {

    private static final List<ServiceController<? extends Service>> sRunning = new ArrayList<>();
    private static int sStartId = 0;

    public static void run(Application app) throws ClassNotFoundException {
        for (ServiceController<? extends Service> running : new ArrayList<>(sRunning)) {
            // One of another application's run (an earlier test) is just forgotten.
            if (running.get().getApplication() != app || shadowOf(running.get()).isStoppedBySelf()) {
                sRunning.remove(running);
                if (running.get().getApplication() == app) running.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            sRunning.add(Robolectric.buildService(type, intent).create().startCommand(0, ++sStartId));
        }
    }
}
