/*
 * Tracks an effect's SoundPool and whether its unlock sound can be played, using the pool's
 * load-complete callback to set the flag. Subclasses make the pool and register sounds in
 * loadSounds(); release() drops the pool, and resume() rebuilds it only when none is held.
 */
package com.obvalix.common.effect;

import android.content.Context;
import android.media.SoundPool;
import android.provider.Settings;

/**
 * Holds the sound pool of an effect. The unlock sound counts as loaded only once the pool reports
 * it, since SoundPool loads asynchronously.
 */
public abstract class BaseSoundPlayer implements SoundPool.OnLoadCompleteListener {
    /** Settings.System.LOCKSCREEN_SOUNDS_ENABLED, which the SDK hides. */
    private static final String LOCKSCREEN_SOUNDS_ENABLED = "lockscreen_sounds_enabled";

    protected Context context;
    protected SoundPool soundPool = null;
    private int unlockSoundId = 0;
    private boolean unlockSoundLoaded = false;

    public BaseSoundPlayer(Context context) {
        this.context = context;
    }

    /** Makes soundPool and loads the sounds into it. */
    protected abstract void loadSounds();

    /** The system's lock screen sounds setting; on unless turned off. */
    protected boolean isSoundEnabled() {
        // Defaults to 1 when the setting has never been written, so sounds are on.
        return Settings.System.getInt(context.getContentResolver(), LOCKSCREEN_SOUNDS_ENABLED, 1) != 0;
    }

    protected int getUnlockSoundId() {
        return unlockSoundId;
    }

    protected void setUnlockSoundId(int soundId) {
        // A new id waits for its own load report, so the flag is cleared.
        unlockSoundId = soundId;
        unlockSoundLoaded = false;
    }

    protected boolean isUnlockSoundLoaded() {
        return unlockSoundLoaded;
    }

    @Override
    public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        // Status 0 is SoundPool's success; reports for other samples or failed loads leave the
        // flag as it is.
        if (sampleId == unlockSoundId && status == 0) {
            unlockSoundLoaded = true;
        }
    }

    public void release() {
        if (soundPool != null) {
            soundPool.release();
            // Nulling the pool is what lets resume() load again.
            soundPool = null;
        }
        unlockSoundLoaded = false;
    }

    /** Loads the sounds again after a release. */
    public void resume() {
        if (soundPool == null) {
            loadSounds();
        }
    }
}
