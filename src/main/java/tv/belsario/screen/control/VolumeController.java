package tv.belsario.screen.control;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

/**
 * This class manages volume in the SDK.
 */
public class VolumeController {

    private static final String TAG = VolumeController.class.getName();

    private AudioManager audioManager = null;

    /**
     * Upper bound of the platform music stream volume, read once at construction.
     */
    private int maxStreamVolume;
    // Number of steps on the clasp volume scale, used to convert to and from
    // the Android volume scale.
    private int volumeSteps = 20;
    // Lowest level on the clasp volume scale.
    private int minLevel = 0;
    private boolean muted = false;
    public boolean enabled = true;

    public VolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxStreamVolume= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumeLevel() {

        Logger.d(TAG,"getvolume ="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Maps the platform volume to 0 to 20; with a maximum of 15, platform volume 7 gives 140 /
        // 15 = 9.
        return (volumeSteps * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / maxStreamVolume;
    }

    /**
     * The level is a relative step on the 0 to 20 scale, clamped to that range before mapping
     * back.
     */
    public void adjustVolume(int level) {

        //adjust volume based on clasp volume scale  vs actual volume scale
        int volToSet = Math.min(volumeSteps, getVolumeLevel() + level);
        int claspVol = Math.max(minLevel, volToSet );
        // The level read back was rounded down, so a step up rounds up: with a maximum of 15,
        // volume 7 reads as 9, and level 10 gives (150 + 19) / 20 = 8. Other steps round down.
        volToSet = (claspVol * maxStreamVolume + (level > 0 ? volumeSteps - 1 : 0))/ volumeSteps;
        Logger.v(TAG, "Adjusted Volume: " + volToSet + "| claspvol= "+claspVol +"| maxvol=" +maxStreamVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volToSet, AudioManager.FLAG_SHOW_UI);
        Logger.v(TAG, "Adjusted Volume: change = " + level + " | current volume =" + getVolumeLevel());
    }

    public void setMuted(boolean mute) {
        // The muted flag skips calls that would not change state.
        if (mute && !muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            muted = true;
        }
        else if (!mute && muted) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            muted = false;
        }
    }
}
