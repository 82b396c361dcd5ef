/*
 * Stand-in for the lock screen app's SDK (com.xlocker.core.sdk). The app hosts this effect and is
 * not part of this project; this file holds only the call the effect makes.
 */
package com.xlocker.core.sdk;

import android.content.Context;
import android.media.AudioManager;

public class GlobalSettings {
    /** The system sound stream's volume, from 0 to 1. */
    public static float getSoundVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        return max > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) / max : 0.0f;
    }
}
