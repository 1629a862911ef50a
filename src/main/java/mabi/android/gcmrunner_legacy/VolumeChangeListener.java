/*
 * Callback that receives one stream volume change as its old and new value.
 */
package mabi.android.gcmrunner_legacy;

public interface VolumeChangeListener {
    void onVolumeChanged(int oldVolume, int newVolume);
}
