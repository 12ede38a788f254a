/*
 * Keeps one process-wide SoundPool that holds the app's alert clips. The clips are loaded when the
 * singleton is made, and again on the first play after release. playSounds looks a clip up by its
 * place in SOUNDS, and release frees the pool until the next play. The instance methods are
 * synchronized, so load, play and release never interleave.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import cn.valrano.shop.R;

/**
 * 提示音播放：0 新订单，1 收款到账
 */
public class SoundMediaPlayer {

    private static SoundMediaPlayer mInstance;

    /**
     * The clips by number; a clip's place is the number playSounds takes.
     */
    private static final int[] SOUNDS = {R.raw.new_order, R.raw.money_received};

    private final Context mContext;
    SoundPool mSoundPool;
    private int[] mSoundIds;

    private SoundMediaPlayer(Context context) {
        // The application context lives as long as the process, so the singleton does not keep an
        // activity alive.
        mContext = context.getApplicationContext();
        load();
    }

    public static synchronized SoundMediaPlayer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SoundMediaPlayer(context);
        }
        return mInstance;
    }

    private void load() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The pool can play as many streams at once as there are clips.
            mSoundPool = new SoundPool.Builder().setMaxStreams(SOUNDS.length)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
        } else {
            mSoundPool = new SoundPool(SOUNDS.length, AudioManager.STREAM_MUSIC, 0);
        }
        mSoundIds = new int[SOUNDS.length];
        for (int i = 0; i < SOUNDS.length; i++) {
            // load returns an id at once while decoding goes on in the background. mSoundIds[i] is
            // the pool's id for SOUNDS[i].
            mSoundIds[i] = mSoundPool.load(mContext, SOUNDS[i], 1);
        }
    }

    /**
     * Plays clip number sound once, then loop more times (-1 without end). Clips are loaded again
     * after release.
     */
    public synchronized void playSounds(int sound, int loop) {
        if (sound < 0 || sound >= SOUNDS.length) {
            return;
        }
        if (mSoundPool == null) {
            load();
        }
        mSoundPool.play(mSoundIds[sound], 1f, 1f, 1, loop, 1f);
    }

    public synchronized void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }
}
