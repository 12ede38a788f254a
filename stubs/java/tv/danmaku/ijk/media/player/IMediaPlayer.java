// Stand-in for tv.danmaku.ijk.media.player.IMediaPlayer of ijkplayer (not served here).
package tv.danmaku.ijk.media.player;

/**
 * The player a video callback comes from. Callers only receive it.
 */
public interface IMediaPlayer {
}
