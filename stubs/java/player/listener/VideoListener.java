// Stand-in for player.listener.VideoListener of the ijkplayer-based video view library (not served here).
package player.listener;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * Events of a VideoPlayer.
 */
public interface VideoListener {

    void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent);

    void onCompletion(IMediaPlayer iMediaPlayer);

    boolean onError(IMediaPlayer iMediaPlayer, int what, int extra);

    boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra);

    void onPrepared(IMediaPlayer iMediaPlayer);

    void onSeekComplete(IMediaPlayer iMediaPlayer);

    void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen);

    void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText);
}
