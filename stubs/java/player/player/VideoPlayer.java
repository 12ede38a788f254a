// Stand-in for player.player.VideoPlayer of the ijkplayer-based video view library (not served here).
package player.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import player.listener.VideoListener;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that plays one file path with android.media.MediaPlayer on its surface and reports the
 * player's events to the listener. start() before the file is prepared plays it once prepared.
 */
public class VideoPlayer extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Every listener call gets this one empty object, which is not linked to the MediaPlayer,
     * whereas ijkplayer's listeners receive the player that raised the event.
     */
    private final IMediaPlayer handle = new IMediaPlayer() {
    };
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String path;
    private boolean looping;
    private VideoListener listener;
    private boolean prepared;
    private boolean startWhenPrepared;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setVideoListener(VideoListener listener) {
        this.listener = listener;
    }

    /** Opens the path and prepares it in the background; onPrepared follows. */
    public void load() throws IOException {
        release();
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            prepared = true;
            if (listener != null) {
                listener.onPrepared(handle);
            }
            if (startWhenPrepared) {
                start();
            }
        });
        mp.setOnCompletionListener(p -> {
            if (listener != null) {
                listener.onCompletion(handle);
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            prepared = false;
            return listener != null && listener.onError(handle, what, extra);
        });
        mp.setOnInfoListener((p, what, extra) -> listener != null && listener.onInfo(handle, what, extra));
        mp.setOnBufferingUpdateListener((p, percent) -> {
            if (listener != null) {
                listener.onBufferingUpdate(handle, percent);
            }
        });
        mp.setOnSeekCompleteListener(p -> {
            if (listener != null) {
                listener.onSeekComplete(handle);
            }
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            if (listener != null) {
                // android.media.MediaPlayer reports no sample aspect ratio, so 1:1 is always
                // passed here, where ijkplayer's size event carries the stream's own ratio.
                listener.onVideoSizeChanged(handle, width, height, 1, 1);
            }
        });
        mp.setDataSource(path);
        mp.setLooping(looping);
        if (surfaceHolder != null) {
            mp.setDisplay(surfaceHolder);
        }
        mp.prepareAsync();
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long msec) {
        if (prepared) {
            mediaPlayer.seekTo((int) msec);
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void stop() {
        startWhenPrepared = false;
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void release() {
        startWhenPrepared = false;
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
