/*
 * Plays two short lock-screen sounds through a SoundPool: a touch-down sound and an unlock sound.
 * The constructor loads both right away. The touch-down id is kept in this class, while the unlock
 * id goes to the base class, which reports whether that sound has loaded. A sound plays only when
 * the base class reports sound enabled, and at the volume taken from global settings.
 */
package com.obvalix.vector.render;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.obvalix.common.effect.BaseSoundPlayer;
import com.obvalix.vector.R;
import com.xlocker.core.sdk.GlobalSettings;

public class LockSoundPlayer extends BaseSoundPlayer
{
  private int[] soundIds = new int[1];

  public LockSoundPlayer(Context context)
  {
    super(context);
    loadSounds();
  }

  // 0 plays the touch-down sound, 1 the unlock sound.
  public void playSound(int sound)
  {
    if ((this.soundPool != null) && (isSoundEnabled()))
    {
      float volume = GlobalSettings.getSoundVolume(this.context.getApplicationContext());
      switch (sound)
      {
        case 0:
          this.soundPool.play(this.soundIds[0], volume, volume, 0, 0, 1.0F);
          break;
        case 1:
          // The unlock sound is skipped until the base class reports it loaded; the touch-down
          // sound has no such check.
          if (isUnlockSoundLoaded())
          {
            this.soundPool.play(getUnlockSoundId(), volume, volume, 0, 0, 1.0F);
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void loadSounds()
  {
    // A pool of one stream on the system stream, so at most one of the two sounds plays at a time.
    this.soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
    this.soundPool.setOnLoadCompleteListener(this);
    this.soundIds[0] = this.soundPool.load(this.context, R.raw.vector_touchdown, 1);
    setUnlockSoundId(this.soundPool.load(this.context, R.raw.vector_unlock, 1));
  }
}
