/*
 * Plays the phone-side alerts: an alert sound from res/raw repeated a number of times on the normal
 * or the force stream, the short reconnect tone, vibration and, for find my phone, the default
 * sound looping until stop. The normal stream follows the ringer mode; the force stream is the
 * alarm stream, which sounds even when the phone is silent. While a headset is plugged in, alerts
 * go to the force stream so they are heard through the speaker as well. When a sound has played
 * all its times, play.alert.completion is broadcast to the service.
 */
package com.wellelio.nutapp.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;

import timber.log.Timber;

public class AlertManager {

    public static final int STREAM_NORMAL = AudioManager.STREAM_RING;
    public static final int STREAM_FORCE = AudioManager.STREAM_ALARM;

    /**
     * Set by the service's headset-plug receiver.
     */
    public static volatile boolean headsetPlugged = false;

    public final Context context;
    public final AudioManager audioManager;
    public MediaPlayer mediaPlayer;
    /**
     * Plays left for the current sound; -1 loops until stop.
     */
    public int playsLeft;
    public int streamType = STREAM_NORMAL;
    public boolean paused = false;

    public AlertManager(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean playDefault(int times, int streamType) {
        return play(times, R.raw.alert_defualt_1s, streamType);
    }

    /**
     * Plays the sound resource the given number of times (-1: until stop), replacing any sound
     * still playing. Returns false when playback could not start.
     */
    public synchronized boolean play(int times, int soundResId, int streamType) {
        stop();
        if (headsetPlugged) {
            streamType = STREAM_FORCE;
        }
        this.streamType = streamType;
        this.playsLeft = times;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onPlayCompleted(mp);
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.w(e, "play alert failed");
            player.release();
            return false;
        }
        mediaPlayer = player;
        return true;
    }

    public synchronized void onPlayCompleted(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        if (playsLeft < 0 || --playsLeft > 0) {
            mp.start();
            return;
        }
        mp.release();
        mediaPlayer = null;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.wellelio.action.play.alert.completion"));
    }

    /**
     * The alert has started. When no sound is playing (find my phone), the default sound rings on
     * the force stream until stop.
     */
    public synchronized void onAlertStarted() {
        if (mediaPlayer == null) {
            playDefault(-1, STREAM_FORCE);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null;
    }

    public boolean isStreamActive(int streamType) {
        return mediaPlayer != null && this.streamType == streamType;
    }

    /**
     * Raises the volume of the stream now playing to its maximum.
     */
    public void maximizeVolume() {
        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
            } catch (Exception e) {
                Timber.w(e, "maximize volume failed");
            }
        }
    }

    public void playReconnectTone() {
        try {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 400);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, 1000);
        } catch (Exception e) {
            Timber.w(e, "reconnect tone failed");
        }
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        long[] pattern = {0L, 800L, 400L, 800L, 400L, 800L};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    public synchronized void stop() {
        paused = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Timber.w(e, "stop alert failed");
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    public synchronized void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    public synchronized void resume() {
        if (mediaPlayer != null && paused) {
            mediaPlayer.start();
        }
        paused = false;
    }
}
