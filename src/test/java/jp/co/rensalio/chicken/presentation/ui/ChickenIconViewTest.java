/*
 * Checks that a layout pass neither restarts nor clears the animation that the icon view starts
 * for the connecting state.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChickenIconViewTest {

    @Test
    public void layoutPassesLeaveTheConnectingAnimationRunning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChickenIconView icon = new ChickenIconView(activity);
        // Attaching the view to the activity's window lets requestLayout below schedule a real
        // layout pass.
        activity.setContentView(icon);
        icon.showIcon(ChickenIcon.NONE, false, false, ConnectionState.CONNECTING);
        Animation running = icon.findViewById(R.id.img_icon).getAnimation();
        assertNotNull(running);

        icon.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        // This uses assertSame rather than a null check. A layout that cleared the animation and
        // started a fresh one would still leave one set, but it would be a different object.
        assertSame(running, icon.findViewById(R.id.img_icon).getAnimation());
    }
}
