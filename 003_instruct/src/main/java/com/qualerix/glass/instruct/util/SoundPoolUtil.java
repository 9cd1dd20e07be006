/*
 * Loads one raw audio clip into a single-stream SoundPool when constructed, and plays it once per
 * startPlay at the music volume read at construction. A load-complete callback sets the loaded
 * flag, and startPlay does nothing until it fires. The playing flag blocks repeat starts until
 * stopPlay or clearPlayState resets it. release and onDestroy unload the clip and free the pool.
 */
package com.qualerix.glass.instruct.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.qualerix.glass.instruc.R;

public class SoundPoolUtil {
    private static final String TAG = SoundPoolUtil.class.getSimpleName();
    private SoundPool soundPool;
    private boolean playing = false;
    private boolean loaded = false;
    private int openSoundId; // 音频id
    private int openStreamId; // 音频流id，播放时会产生
    private AudioManager audioManager;
    /**
     * Music-stream level scaled to 0..1 and used for both channels; it is fixed at construction,
     * so later system volume changes are not picked up.
     */
    private float volume;
    private float actualVolume;
    private float maxVolume;

    public SoundPoolUtil(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 返回当前AudioManager对象的音乐音量
        actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 返回当前AudioManager对象能够获得的最大音乐音量
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 当前音量按最大值归一化
        volume = actualVolume / maxVolume;

        // One stream is enough, because the playing flag stops a second start while the first is
        // marked as playing.
        final int maxStreams = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).build();
        } else {
            //第一个参数是可以支持的声音数量，第三个参数是声音的质量
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
        //设置声音池的状态监听
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(final SoundPool soundPool, final int sampleId,
                        final int status) {
                    // This is the gate for startPlay: calls made before this callback fires play
                    // nothing and are not queued.
                    loaded = true;
                }
            });
        //1.上下文   2.音频资源id   3.音频的优先级1
        openSoundId = soundPool.load(context, R.raw.audio_instruct, 1);
    }

    /**
     * 开始播发对话音
     */
    public void startPlay() {
        if (loaded && !playing) {
            Log.d(TAG, "startPlay() call start " + volume);
            // Same volume on left and right, priority 1, loop 0 so the clip plays once, and rate
            // 1f for normal speed; the returned stream id is kept so stopPlay can stop this
            // playback.
            openStreamId = soundPool.play(openSoundId, volume, volume, 1, 0, 1f);
            playing = true;
            Log.d(TAG, "startPlay() call end ");
        }
    }

    /**
     * 停止播发对话音
     */
    public void stopPlay() {
        if (playing) {
            Log.d(TAG, "stopPlay() call start ");
            //stop(int streamID) 停止播放，参数为返回的播放id
            soundPool.stop(openStreamId);
            playing = false;
            Log.d(TAG, "stopPlay() call end ");
        }
    }

    /**
     * Resets the flag without touching the pool; the flag is not cleared when the clip ends by
     * itself, so a caller uses this to allow the next startPlay.
     */
    public void clearPlayState() {
        playing = false;
    }

    /**
     * 释放资源
     */
    public void release() {
        if (soundPool != null) {
            //unload  清除一个音频资源
            soundPool.unload(openSoundId);
            //release 释放所有的SoundPool资源
            soundPool.release();
            // Nulling the pool makes a second release or onDestroy a no-op.
            soundPool = null;
        }
    }

    public void onDestroy() {
        release();
        audioManager = null;
    }
}
