/*
 * A LinearLayout that wraps a VideoView and plays a raw video resource, picked by the ID given to
 * the constructor, in a loop. The video stays fully transparent until the player reports that
 * rendering has started, so nothing shows before the first frame. startFromTop, pause and clear
 * control playback. clear hides the view again and sets a flag, so the next startFromTop resumes
 * the player before starting.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import jp.co.rensalio.chicken.R;

public class TutorialVideoView extends LinearLayout {
    private static final String TAG = "TutorialVideoView";
    private VideoView mVideView = null;
    private boolean mCanAppear = false;
    private boolean mIsCleared = false;

    public TutorialVideoView(Context tcContext, int resourceID) {
        this(tcContext, null, resourceID);
    }

    public TutorialVideoView(Context tcContext, AttributeSet attrs, int resourceID){
        this(tcContext, attrs, R.attr.actionBarStyle, resourceID);
    }

    /**
     * The two shorter constructors chain down to this one, passing null attributes and then
     * R.attr.actionBarStyle as the default style.
     */
    public TutorialVideoView(Context tcContext, AttributeSet attrs, int defStyleAttr, int resourceID) {
        super(tcContext, attrs, defStyleAttr);
        View view = LayoutInflater.from(tcContext).inflate(R.layout.view_tutorial_video_view, this);
        mVideView = (VideoView)view.findViewById(R.id.videoView);
        // Builds an android.resource URI from the package name and the numeric resource ID.
        mVideView.setVideoURI(Uri.parse("android.resource://" + tcContext.getPackageName() + "/" + resourceID));

        // 見えないようにしておく
        mVideView.setAlpha(0);

        // The info listener is attached only when the player is prepared, because it belongs to
        // the MediaPlayer handed over at that point. Returning true marks the rendering-start
        // event as handled.
        mVideView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                // 描画が始まったら不透明にする
                mCanAppear = true;
                mVideView.setAlpha(1);
                return true;
            }
            return false;
        }));

        // ループ再生
        mVideView.setOnCompletionListener(mp -> {
            // Rewinding and starting again on each completion is what makes the video loop.
            mVideView.seekTo(0);
            mVideView.start();
        });
    }

    public boolean isPlaying(){
        return mVideView.isPlaying();
    }

    // 最初から再生
    public void startFromTop(){
        // clear() released the player, so the video is opened again first.
        if (mIsCleared) {
            mIsCleared = false;
            mVideView.resume();
        }
        mVideView.seekTo(0);
        mVideView.start();

        // 再生準備できたら不透明にする
        if( mCanAppear ){
            mVideView.setAlpha(1);
        }
    }

    // 一時停止
    public void pause(){
        mVideView.pause();
    }

    public void clear(){
        mVideView.stopPlayback();
        mIsCleared = true;
        // After stopPlayback the flag is reset and the view hidden again, so the next start waits
        // for rendering again.
        mCanAppear = false;
        mVideView.setAlpha(0);
    }
}
