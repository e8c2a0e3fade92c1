/*
 * Checks that the tutorial video stays fully transparent after being cleared and started again,
 * and turns opaque only once a frame starts rendering.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.rensalio.chicken.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialVideoViewTest {

    @Test
    public void aClearedVideoShownAgainStaysHiddenUntilItDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialVideoView tutorial = new TutorialVideoView(activity, R.raw.step01);
        VideoView video = tutorial.findViewById(R.id.videoView);
        tutorial.startFromTop();
        rendersItsFirstFrame(video);
        assertEquals(1f, video.getAlpha(), 0f);

        tutorial.clear();
        tutorial.startFromTop();
        // This is checked before any new frame: alpha must have dropped back to 0, although the
        // first run left it at 1.
        assertEquals(0f, video.getAlpha(), 0f);
        rendersItsFirstFrame(video);
        assertEquals(1f, video.getAlpha(), 0f);
    }

    /**
     * Fires the two player events in order: preparation, then the start of video rendering. The
     * rendering event is fired on the same player passed to onPrepared, so it reaches the view
     * only through a listener set on that player.
     */
    private static void rendersItsFirstFrame(VideoView video) {
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }
}
