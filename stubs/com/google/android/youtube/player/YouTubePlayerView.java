// Stand-in for the YouTube Android Player API's player view
// (com.google.android.youtube.player.YouTubePlayerView), which is not served here and cannot
// reach YouTube. initialize() hands the listener a player on the main thread's next turn (like
// the real view, not during the call). That player plays nothing: asked to load a video id it
// keeps the id and reports it loading, loaded and started to its state listener; play() reports
// a start only when a loaded video is not already playing.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is never checked; the real view reports an initialization failure for
        // a bad key.
        final StandInPlayer player = new StandInPlayer();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, player, false));
    }

    private static final class StandInPlayer implements YouTubePlayer {
        private PlayerStateChangeListener listener;
        private PlayerStyle style = PlayerStyle.DEFAULT;
        private String videoId;
        private boolean playing;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void loadVideo(String videoId) {
            // The loading, loaded and started callbacks all run inside loadVideo before it
            // returns, where the real player reports them later as the video loads; onAdStarted,
            // onVideoEnded and onError are never called.
            cue(videoId);
            play();
        }

        @Override
        public void play() {
            if (videoId == null || playing)
                return;
            playing = true;
            if (listener != null)
                listener.onVideoStarted();
        }

        private void cue(String id) {
            videoId = id;
            playing = false;
            if (listener != null) {
                listener.onLoading();
                listener.onLoaded(id);
            }
        }
    }
}
