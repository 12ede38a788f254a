// Stand-in for tv.danmaku.ijk.media.player.IjkTimedText of ijkplayer (not served here).
package tv.danmaku.ijk.media.player;

/**
 * A subtitle cue handed to VideoListener.onTimedText. Callers only receive it.
 */
public class IjkTimedText {
}
