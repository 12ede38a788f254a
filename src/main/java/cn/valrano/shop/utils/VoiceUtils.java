/*
 * Speaks a money amount by playing recorded clips one after another. clips turns the text into a
 * list of raw resource ids, and Play starts the chain. playClip starts one clip, and that clip's
 * completion callback moves on to the next, so only one MediaPlayer plays at a time. isPlay is
 * true from the start of a chain until the list runs out.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.media.MediaPlayer;

import cn.valrano.shop.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音播报金额：由数字、单位的录音片段拼出，如 36.50 读作「收款 三十六点五 元」
 */
public class VoiceUtils {

    private static VoiceUtils mInstance;

    private static final int[] DIGITS = {R.raw.voice_0, R.raw.voice_1, R.raw.voice_2, R.raw.voice_3,
            R.raw.voice_4, R.raw.voice_5, R.raw.voice_6, R.raw.voice_7, R.raw.voice_8, R.raw.voice_9};
    /** units of the places in a four-digit group: 千 百 十 and none */
    private static final int[] UNITS = {R.raw.voice_thousand, R.raw.voice_hundred, R.raw.voice_ten, 0};

    private final Context mContext;
    private boolean isPlay = false;

    private VoiceUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized VoiceUtils with(Context context) {
        if (mInstance == null) {
            mInstance = new VoiceUtils(context);
        }
        return mInstance;
    }

    /**
     * Whether an amount is being spoken now.
     */
    public synchronized boolean GetIsPlay() {
        return isPlay;
    }

    /**
     * Speaks the amount, after 「收款」 when received is true. Text that is not a number is not
     * spoken.
     */
    public synchronized void Play(String money, boolean received) {
        List<Integer> clips = clips(money, received);
        if (clips.isEmpty()) {
            return;
        }
        isPlay = true;
        playClip(clips, 0);
    }

    private synchronized void playClip(final List<Integer> clips, final int index) {
        // Starts at index and skips clips that MediaPlayer.create cannot open, so a clip that
        // fails is left out instead of ending the speech.
        for (int i = index; i < clips.size(); i++) {
            MediaPlayer player = MediaPlayer.create(mContext, clips.get(i));
            if (player == null) {
                continue;
            }
            final int next = i + 1;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player is released before the next clip's player is created.
                    mp.release();
                    playClip(clips, next);
                }
            });
            player.start();
            return;
        }
        // Reached when no clip is left to start, including when every remaining clip failed to
        // open.
        isPlay = false;
    }

    /**
     * The clips that speak the amount: 「收款」 when received, the number in Chinese reading (up to
     * 9999 9999, fraction digits one by one, trailing zeros dropped) and 「元」.
     */
    static List<Integer> clips(String money, boolean received) {
        List<Integer> clips = new ArrayList<>();
        BigDecimal amount;
        try {
            // abs drops the sign, so "-36.5" is spoken like "36.5". Text that is null or not a
            // number lands in the catch and returns the empty list, before 「收款」 is added.
            amount = new BigDecimal(money.trim()).abs();
        } catch (Exception e) {
            return clips;
        }
        if (received) {
            clips.add(R.raw.voice_received);
        }
        long whole = amount.longValue();
        if (whole == 0) {
            clips.add(DIGITS[0]);
        } else {
            // high is the 万 group (digits five to eight) and low the last four: 10015 gives high 1
            // and low 15.
            long high = whole / 10000 % 10000;
            int low = (int) (whole % 10000);
            if (high > 0) {
                group(clips, (int) high, true);
                clips.add(R.raw.voice_wan);
                // A zero is spoken between the groups when low has fewer than four digits: 10015
                // becomes 一万零一十五, while 20000 becomes just 二万.
                if (low > 0 && low < 1000) {
                    clips.add(DIGITS[0]);
                }
            }
            if (low > 0) {
                // Only a group with nothing spoken before it drops the 一 of 十, so 15 alone becomes
                // 十五 while the low group of 10015 keeps 一十五.
                group(clips, low, high == 0);
            }
        }
        // The subtraction is exact in BigDecimal: 36.50 leaves 0.50, which is stripped to "0.5"
        // and adds 点 五. A whole amount leaves "0", which adds nothing.
        String fraction = amount.subtract(new BigDecimal(whole)).stripTrailingZeros().toPlainString();
        if (fraction.startsWith("0.")) {
            clips.add(R.raw.voice_dot);
            for (char c : fraction.substring(2).toCharArray()) {
                clips.add(DIGITS[c - '0']);
            }
        }
        clips.add(R.raw.voice_yuan);
        return clips;
    }

    /**
     * One group of up to four digits: a zero inside is said once, zeros at the end are not said,
     * and a number that starts with 1 in the tens place says 「十」 rather than 「一十」.
     */
    private static void group(List<Integer> clips, int value, boolean first) {
        boolean started = false;
        boolean zero = false;
        int divisor = 1000;
        for (int place = 0; place < 4; place++, divisor /= 10) {
            int digit = value / divisor % 10;
            // A zero only marks a gap after a spoken digit. For 1050 the two inner zeros give one
            // 零 before 五 十, and the final zero sets the mark but the loop ends, giving 一千零五十.
            if (digit == 0) {
                zero = started;
                continue;
            }
            if (zero) {
                clips.add(DIGITS[0]);
                zero = false;
            }
            if (!(digit == 1 && place == 2 && !started && first)) {
                clips.add(DIGITS[digit]);
            }
            if (UNITS[place] != 0) {
                clips.add(UNITS[place]);
            }
            started = true;
        }
    }
}
